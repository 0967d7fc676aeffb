/*
 * Callback that is handed a MessageEvent through notifyMessage.
 */
package com.fs.dev.jms;

public interface ReceiveMessageListener {

	public void notifyMessage(MessageEvent event);
	
}
