package com.fs.dev.jms;

import java.util.EventObject;

import javax.jms.Message;

/**
 * event of a received message, handed to ReceiveMessageListener.
 */
public class MessageEvent extends EventObject {
	private transient Message message;

	public MessageEvent(Object source, Message message) {
		super(source);
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
