/*
 * Context that gives out a topic subscriber, a publisher and the Topics object. Each accessor may
 * throw Throwable.
 */
package com.fs.dev.jms;

public interface TopicInterface extends ContextInterface {
	
	/**
	 * Topic Subscriber
	 * */
	public TopicSubscribe getSubscriber() throws Throwable;

	/**
	 * Topic Publisher
	 * */	
	public TopicPublish getPublish() throws Throwable;

	/**
	 * get Topics
	 * */	
	public TopicsInterface getTopics() throws Throwable;
	
	public void close() throws Exception;
}
