/*
 * Listener that does nothing: notifyMessage discards the message text.
 */
package com.fs.dev.jms;

public class QueueMessageAdapter implements QueueMessageListener {
    @Override
    public void notifyMessage(String message) {
    }
}
