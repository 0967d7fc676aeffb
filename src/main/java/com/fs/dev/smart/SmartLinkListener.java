package com.fs.dev.smart;

import java.util.EventListener;

/**
 * listener of the messages of a smart link.
 */
public interface SmartLinkListener extends EventListener {
}
