package com.fs.dev.jms;

import javax.jms.MessageProducer;

/**
 * <p><u>JMS Messager.</u></p>
 * 
 * <p>Gives access to queue and topic connections of the current context.</p>
 */
public class QueueAdapter extends QueueContext implements QueueInterface
{
	/**
	 * Both are created on first request and then reused; every wrapper returned by this adapter
	 * shares the same instance.
	 */
	private QueuerInterface queuer = null;
	private TopicsInterface topics = null;

	/**
	 * The queuer is closed first; if its close throws, the topics are not closed.
	 */
	public void close() throws Exception {
		if(queuer!=null)
			queuer.close();
		if(topics!=null)
			topics.close();
	}

	/**
	 * create a requester and replyer.
	 * 
	 * @return	created requester and replyer
	 * 
	 * @throws Throwable
	 */
	public QueuerInterface createQueuer() throws Throwable {
		// Queue name and browser flag are read only once, at creation; later changes do not reach
		// an existing queuer.
		return QueueManager.createQueuer(this, getQueueName(), isBrowser());
	}
	
	/**
	 * create a topic connection.
	 * 
	 * @return	topic connection
	 * 
	 * @throws Throwable
	 */
	public TopicsInterface createTopic() throws Throwable {
		return TopicManager.createTopic(this, getQueueName(), isBrowser());
	}

	/**
	 * returns a current queue browser.
	 * 
	 * @return	a queue browser
	 * 
	 * @throws Throwable
	 */
	public QueueBrowse getBrowser() throws Throwable {
		// Each call makes a new wrapper around the shared queuer, so closing one wrapper closes
		// the connection used by all of them.
		return new QueueBrowse(getQueuer());
	}
	
	/**
	 * returns a current queue receiver.
	 * 
	 * @return	a queue receiver
	 * 
	 * @throws Throwable
	 */
	public QueueReceive getReceiver() throws Throwable {
		return new QueueReceive(getQueuer());
	}

	/**
	 * returns current queue requester model
	 * 
	 * @return	a queue request
	 * 
	 * @throws Throwable
	 */
	public QueueRequest getRequester() throws Throwable {
		return new QueueRequest(getQueuer());
	}
	
	/**
	 * returns current queue requester
	 * 
	 * @return	a request message producer
	 */
	public MessageProducer getRequestProducer() {
		// Any failure while creating the queuer is printed and null is returned, so callers must
		// check for null.
		try {
			return this.getQueuer().getRequestProducer();
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * returns current queue replyer
	 * 
	 * @return	a response message producer
	 */
	public MessageProducer getResponseProducer() {
		try {
			return this.getQueuer().getResponseProducer();
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * returns a current queue responser
	 * 
	 * @return	queue responser
	 * 
	 * @throws Throwable
	 */
	public QueueResponse getResponser() throws Throwable {
		return new QueueResponse(getQueuer());
	}

	/**
	 * returns current queue sender.
	 * 
	 * @return	a queue sender
	 * 
	 * @throws Throwable
	 */
	public QueueSend getSender() throws Throwable {
		return new QueueSend(getQueuer());
	}
	
	/**
	 * returns current info for topic publish
	 * 
	 * @return	topic publish
	 * 
	 * @throws Throwable
	 */
	public TopicPublish getTopicPublish() throws Throwable {
		return new TopicPublish(getTopics());
	}
	
	/**
	 * returns a basic topic connection.
	 * 
	 * @return	topic connection
	 * 
	 * @throws Throwable
	 */
	public TopicsInterface getTopics() throws Throwable {
		if (topics == null) {
			topics = createTopic();
		}
		return topics;
	}
	
	/**
	 * returns current info for topic subscribe
	 * 
	 * @return	topic subscribe
	 * 
	 * @throws Throwable
	 */
	public TopicSubscribe getTopicSubscriber() throws Throwable {
		return new TopicSubscribe(getTopics());
	}
	
	/**
	 * returns a basic queue connection with queue sender and receiver.
	 * 
	 * @return	basic queue connection
	 * 
	 * @throws Throwable
	 */
	public QueuerInterface getQueuer() throws Throwable {
		if (queuer == null) {
			queuer = createQueuer();
		}
		return queuer;
	}
}
