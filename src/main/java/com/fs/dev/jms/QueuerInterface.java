/*
 * Contract for a queue wrapper. It covers lifecycle (clear, close), access to the underlying JMS
 * queue objects, blocking receive and fire-and-forget send. It also offers request/response, both
 * as a synchronous text round trip and through an asynchronous listener. Overloads that take an
 * incoming message reply to that message's reply-to destination instead of the default queue.
 */
package com.fs.dev.jms;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

public interface QueuerInterface {
	
	/**
	 * Declared to throw Throwable, so callers through this interface must catch Throwable, not
	 * only Exception.
	 */
	public void clear()throws Throwable;
	
	public void close()throws Exception;
		
	public QueueContextInterface getContext();
	
	public Queue getQueue();
	
	public QueueBrowser getQueueBrowser();
	
	public QueueConnection getQueueConnection();
	
	public QueueReceiver getQueueReceiver();

	public QueueSender getQueueSender();
	
	public QueueSession getQueueSession();
	
	public MessageProducer getRequestProducer();
	
	public MessageProducer getResponseProducer();
	
	public String receive() throws Exception;

	public Message receiveMessage() throws Exception;
	
	public void request(Message outgoingMessage, MessageListener listener) throws Exception;

	public String request(String text) throws Exception;

	public void request(String text, String correlationId, MessageListener listener) throws Exception;

	public void response(Message incomingMessage, Message outgoingMessage) throws Exception;

	public void response(Message incomingMessage, String outgoingText) throws Exception;
	
	public void send(Message message) throws Exception;

	public void send(Message incomingMessage,Message outgoingMessage) throws Exception;
	
	public void send(Message incomingMessage,String outgoingText) throws Exception;

	public void send(String text) throws Exception;

	public void sendMessage(String text) throws Exception;
}
