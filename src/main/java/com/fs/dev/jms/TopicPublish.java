/*
 * Publishes messages through a TopicsInterface that is either passed in or looked up by name in a
 * new QueueContext during construction. With a service name, the name comes from QueueConfig.
 * Otherwise it is the given lookup name, and if that is null, the default lookup name. Lookup
 * failures are only printed, leaving topics null. Every send then throws NullPointerException.
 * Each send prints its elapsed time to standard output.
 */
package com.fs.dev.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;

public class TopicPublish implements Serializable {

	/**
	 * Null until set by a constructor or a successful lookup; close and all sends depend on it.
	 */
	protected TopicsInterface topics;
	private String lookupName;
	private String serviceName;
	
	public TopicPublish(){
	}

	public TopicPublish(TopicsInterface topics){
		this.topics = topics;
	}
	
	public TopicPublish(String lookupName) {
		this.lookupName = lookupName;
		
		initialize();
	}

	public TopicPublish(String lookupName, String serviceName) {
		this.lookupName = lookupName;
		this.serviceName = serviceName;
		
		initialize();
	}	

	private void initialize() {
		try{
			long st1 = System.currentTimeMillis();
			
			QueueContext ctx=new QueueContext();
			
			if(serviceName != null)
			{
				// A service name replaces any lookup name given to the constructor. If the mapping
				// yields null, the default name below is used.
				lookupName = getQueueMapper(serviceName);
			}
			if(lookupName == null)
			{
				lookupName = QueueContext.getDefaultLookupName();
			}
			
			System.out.println("send to service "+serviceName+", lookup name "+lookupName);
			
			this.topics = (TopicsInterface)ctx.lookup(lookupName);
			long st2 = System.currentTimeMillis();
			
			System.out.println("queue initialize response time "+(st2-st1));
			
		} catch (JMSException ex) {
			// For JMS errors, prints the error code and the linked provider exception as well as
			// the stack trace.
			ex.printStackTrace();
			System.out.println("ERROR CODE : "+ex.getErrorCode() + ", MESSAGE : " + ex.getLocalizedMessage());
			if(ex.getLinkedException() != null)
			{
				ex.getLinkedException().printStackTrace();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} catch(Throwable ex) {	
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try{this.close();}catch(Exception ex){}
	}
	
	/**
	 * Reads the configured entry for the service and casts it to String.
	 */
	protected String getQueueMapper(String serviceName)
	{
		if( serviceName != null )
		{
			return (String) QueueConfig.getConfig( serviceName );
		}
		
		return null;
	}
	
	/**
	 * Closes the underlying topics object when present; a null topics object is simply skipped.
	 */
	public void close() throws Exception{
		if(topics !=null) topics.close();
	}

	public String getLookupName()
	{
		return lookupName;
	}
	
	public void send(Message msg) throws Exception {
		// Fails fast when no topics object exists, so a failed lookup during construction surfaces
		// here at send time.
		if(topics == null)
		{
			throw new NullPointerException("Queue sender null");
		}

		long st1 = System.currentTimeMillis();

		if(topics != null)
		{
			topics.send(msg);	
		}
		
		long st2 = System.currentTimeMillis();
		System.out.println("send message response time "+(st2-st1));		
	}	
	
	public void send(String msg) throws Exception {
		if(topics == null)
		{
			throw new NullPointerException("Queue sender null");
		}
		
		long st1 = System.currentTimeMillis();

		if(topics != null)
		{
			topics.send(msg);

			long st2 = System.currentTimeMillis();
			System.out.println("send message response time "+(st2-st1));
		} else {
			System.out.println("queue context : "+topics);
		}
	}

	/**
	 * Variant that forwards to sendMessage on the topics object; the elapsed time is printed with
	 * a byte-message label.
	 */
	public void sendMessage(String msg) throws Exception {
		if(topics == null)
		{
			throw new NullPointerException("Queue sender null");
		}
		
		long st1 = System.currentTimeMillis();

		if(topics != null)
		{
			topics.sendMessage(msg);

			long st2 = System.currentTimeMillis();
			System.out.println("send byte message response time "+(st2-st1));
		} else {
			System.out.println("queue context : "+topics);
		}
	}
	
}
