/*
 * Wraps a single JMS queue session and adds send, receive and request/reply on top of it, using
 * its sender, receiver, browser and two extra producers. Every collaborator is injected through a
 * setter, so an instance does little until the ones an operation needs are set. Each operation
 * checks only the collaborators it uses. When one is missing, the operation silently does nothing
 * or returns null. Request and response messages are linked by a temporary reply-to queue and by
 * copying the correlation ID from the request onto the reply.
 */
package com.fs.dev.jms;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

public class Queuer implements QueuerInterface, Serializable {
	
	private Queue queue;
	private QueueReceiver receiver;
	private QueueSender sender;
	private QueueConnection connection;
	private QueueSession session;
	private QueueBrowser browser;
	/**
	 * Producer used by request(Message, MessageListener) to send requests that carry a temporary
	 * reply-to queue.
	 */
	private MessageProducer requester;
	/**
	 * Producer used by response(...), which always sends to an explicit destination: the reply-to
	 * of the incoming message.
	 */
	private MessageProducer responser;
	private String queueManager;
	/**
	 * Only stored and returned here; no operation in this class reads it.
	 */
	private QueueContextInterface context=null;
		
	protected Queuer(){
		super();
	}
	protected Queuer(String name) {
		super();
		setQueueManagerName(name);
	}
	
	/**
	 * Runs close() at garbage collection and swallows any exception so finalization itself never
	 * fails.
	 */
	@Override
	protected void finalize() throws Throwable {
		try{
			this.close();}catch(Exception ex){}
	}
	
	protected void setQueue(Queue queue){
		this.queue=queue;
	}
	protected void setQueueConnection(QueueConnection con){
		this.connection=con;
	}
	
	protected void setQueueReceiver(QueueReceiver receiver){
		this.receiver=receiver;
	}
	
	protected void setQueueSender(QueueSender sender){
		this.sender=sender;
	}
	
	protected void setQueueSession(QueueSession session){
		this.session=session;
	}
	
	/**
	 * Drains the queue by calling receiveNoWait until no message is immediately available, so
	 * pending messages are consumed and discarded. A receiver must be set first, since it is
	 * dereferenced without a null check.
	 */
	public void clear()throws Throwable{
		Message message;
		while(true){
			message=this.getQueueReceiver().receiveNoWait();
			if(message==null)break;
		}
	}
	
	/**
	 * Closes sender, receiver, connection and session, each in its own try block. A failure or a
	 * null part therefore does not stop the remaining steps from running.
	 */
	public void close(){
		try{this.getQueueSender().close();}catch(Throwable ex){}
		try{this.getQueueReceiver().close();}catch(Throwable ex){}
		try{this.getQueueConnection().close();}catch(Throwable ex){}
		try{this.getQueueConnection().stop();}catch(Throwable ex){}
		try{this.getQueueSession().close();}catch(Throwable ex){}
	}
	
	public QueueContextInterface getContext(){
		return this.context;
	}
	
	public Queue getQueue(){
		return queue;
	}
	
	public QueueBrowser getQueueBrowser(){
		return browser;
	}
	
	public QueueConnection getQueueConnection(){
		return this.connection;
	}
	
	public String getQueueManagerName(){
		return queueManager;
	}
	
	public QueueReceiver getQueueReceiver(){
		return receiver;
	}

	public QueueSender getQueueSender(){
		return sender;
	}
	
	public QueueSession getQueueSession(){
		return session;
	}
	
	public MessageProducer getRequestProducer(){
		return requester;
	}
	
	public MessageProducer getResponseProducer(){
		return responser;
	}
	
	/**
	 * Blocks until a message arrives and returns its text. Returns null when no receiver is set or
	 * when receive yields null, as JMS does for a closed consumer. A message that is not a
	 * TextMessage makes the cast throw ClassCastException.
	 */
	public String receive() throws Exception{
		
		if(this.getQueueReceiver()!=null)
		{
			TextMessage txt=(TextMessage)this.getQueueReceiver().receive();
			if(txt!=null){
				return txt.getText();
			}
		}
		
		return null;
	}

	/**
	 * Same blocking receive, but returns the message as is, whatever its type.
	 */
	public Message receiveMessage() throws Exception{
		
		if(this.getQueueReceiver()!=null)
		{
			return this.getQueueReceiver().receive();
		}
		
		return null;
	}

	/**
	 * Sends without waiting for the reply. It creates a temporary queue and a consumer on it, and
	 * marks that queue as JMSReplyTo. The reply is then delivered asynchronously to the listener.
	 * Nothing happens if the request producer, the session or the listener is null.
	 */
	public void request(Message outgoingMessage, MessageListener listener) throws Exception {
		
		if(this.getRequestProducer()!=null&&this.getQueueSession()!=null&&listener!=null)
		{
			
			// prepare TemporaryQueue
			QueueSession session = this.getQueueSession();
			final TemporaryQueue tempDestination = session.createTemporaryQueue();
			final MessageConsumer responseConsumer = session.createConsumer(tempDestination);
			
			responseConsumer.setMessageListener(new MessageListener() {
				
				public void onMessage(Message message) {
					try{
						listener.onMessage(message);
					}finally{
						// After the listener handles the first reply, even if it throws, the
						// consumer is closed and the temporary queue deleted. So each request gets
						// at most one reply; cleanup errors are ignored.
						try{responseConsumer.close(); tempDestination.delete(); }catch(Exception ex2){} // close
					}
					
				}});
			// The reply-to must be set before send, because the message goes out as it stands at
			// that moment.
			outgoingMessage.setJMSReplyTo(tempDestination);
			this.getRequestProducer().send(outgoingMessage);
		}
		
	}

	/**
	 * Synchronous round trip: sends the text to the sender's queue, then blocks in receive() for
	 * the next message on the receiver.
	 */
	public String request(String text) throws Exception {
		
		this.send(text);
		return this.receive();
	}

	/**
	 * Builds a TextMessage carrying the caller's correlation ID and passes it to the asynchronous
	 * request. Skipped when there is no session.
	 */
	public void request(String text, String correlationId, MessageListener listener) throws Exception {
		
		if(this.getQueueSession()!=null){
			TextMessage message=this.getQueueSession().createTextMessage();
			message.setText(text);
			message.setJMSCorrelationID(correlationId);
			this.request(message, listener);
		}

	}

	/**
	 * Copies the incoming correlation ID onto the reply so the requester can match the two. It
	 * then sends to the incoming JMSReplyTo. Skipped if no response producer is set.
	 */
	public void response(Message incomingMessage, Message outgoingMessage) throws Exception {
		MessageProducer responsor=this.getResponseProducer();
		if(responsor!=null){
			outgoingMessage.setJMSCorrelationID(incomingMessage.getJMSCorrelationID());
			responsor.send(incomingMessage.getJMSReplyTo(), outgoingMessage);}
	}

	public void response(Message incomingMessage, String text) throws Exception {
		Session ses=this.getQueueSession();
		if(ses!=null){
			TextMessage txt=ses.createTextMessage();
			txt.setText(text);
			this.response(incomingMessage, txt);
		}
	}

	/**
	 * Sends to the sender's own queue, and only when both sender and session are set.
	 */
	public void send(Message message) throws Exception {
		
		if(this.getQueueSender()!=null&&this.getQueueSession()!=null)
		{
			this.getQueueSender().send(message);
		}
	}

	/**
	 * Like response(Message, Message), but uses the queue sender with an explicit destination: the
	 * incoming message's reply-to.
	 */
	public void send(Message incomingMessage, Message outgoingMessage) throws Exception {
		
		if(this.getQueueSender()!=null)
		{
			outgoingMessage.setJMSCorrelationID(incomingMessage.getJMSCorrelationID());
			this.getQueueSender().send(incomingMessage.getJMSReplyTo(), outgoingMessage);
		}
	}

	public void send(Message incomingMessage, String outgoingText) throws Exception {
		
		if(this.getQueueSession()!=null)
		{
			TextMessage txt=this.getQueueSession().createTextMessage();
			txt.setText(outgoingText);
			this.send(incomingMessage, txt);
		}
	}

	public void send(String text) throws Exception {
		
		if(this.getQueueSender()!=null&&this.getQueueSession()!=null)
		{
			TextMessage txt=this.getQueueSession().createTextMessage(text);
			this.getQueueSender().send(txt);
		}
	}
	
	/**
	 * Sends the text as a BytesMessage. getBytes uses the platform default charset, so the
	 * receiver must decode with the same charset.
	 */
	public void sendMessage(String text) throws Exception {
		
		if(this.getQueueSender()!=null&&this.getQueueSession()!=null)
		{
			BytesMessage txt=this.getQueueSession().createBytesMessage();
			txt.writeBytes(text.getBytes());
			this.getQueueSender().send(txt);
		}
	}	

	public void setContext(QueueContextInterface context){
		this.context=context;
	}
	
	public void setQueueBrowser(QueueBrowser browser){
		this.browser=browser;
	}
	
	public void setQueueManagerName(String name){
		this.queueManager=name;
	}
	
	public void setRequester(MessageProducer producer){
		this.requester=producer;
	}
	
	public void setResponser(MessageProducer producer){
		this.responser=producer;
	}

}
