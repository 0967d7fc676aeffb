/*
 * Callback interface that receives a message as text through notifyMessage.
 */
package com.fs.dev.jms;

public interface QueueMessageListener {

    public void notifyMessage(String message);

}
