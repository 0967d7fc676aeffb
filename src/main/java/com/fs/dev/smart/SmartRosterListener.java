package com.fs.dev.smart;

import java.util.EventListener;

/**
 * listener of the roster of a smart link.
 */
public interface SmartRosterListener extends EventListener {
}
