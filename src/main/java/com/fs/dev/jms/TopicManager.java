/*
 * Static factory for Topics objects. Every overload ends in AMQProvider.getProvider with a
 * QueueContext, a lookup name and a cache flag, and the result is cast to Topics.
 */
package com.fs.dev.jms;

import java.io.Serializable;

public class TopicManager implements Serializable{

	/**
	 * Private constructor, so only the static methods are used.
	 */
	private TopicManager(){
	}

	public static Topics createTopic(QueueContext context) throws Throwable{
		return createTopic(context , context.getQueueName());
	}

	public static Topics createTopic(QueueContext context ,String lookupName) throws Throwable{
		return createTopic(context, lookupName, false);
	}

	/**
	 * The cast throws ClassCastException if the provider returned for the name is not a Topics.
	 */
	public static Topics createTopic(QueueContext context ,String lookupName, boolean isCache) throws Throwable{
		return (Topics)AMQProvider.getProvider(context, lookupName , isCache);
	}

	/**
	 * Creates a QueueContext only to read its queue manager name, then delegates; the delegate
	 * builds a second context set to that name.
	 */
	public static Topics createTopic(String lookupName) throws Throwable {
		
		QueueContext context = new QueueContext();

		return createTopic(context.getQueueManagerName(), lookupName);
	}

	public static Topics createTopic(String queueManagerName ,String lookupName) throws Throwable {
		
		QueueContext context = new QueueContext();
		
		context.setQueueManagerName(queueManagerName);

		return createTopic(context, lookupName, false);
	}
}
