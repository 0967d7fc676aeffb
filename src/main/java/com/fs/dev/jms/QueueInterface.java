/*
 * Declares close plus accessors for a connection's browser, sender, receiver, requester,
 * responder, topic endpoints and the request and response message producers. Most of these methods
 * throw Throwable.
 */
package com.fs.dev.jms;

import javax.jms.MessageProducer;

public interface QueueInterface extends ContextInterface {

    public void close() throws Exception;

    public QueueBrowse getBrowser() throws Throwable;

    public QueuerInterface getQueuer() throws Throwable;

    public QueueReceive getReceiver() throws Throwable;

    public QueueRequest getRequester() throws Throwable;

    public MessageProducer getRequestProducer();

    public MessageProducer getResponseProducer();

    public QueueResponse getResponser() throws Throwable;

    public QueueSend getSender() throws Throwable;

    public TopicPublish getTopicPublish() throws Throwable;

    public TopicsInterface getTopics() throws Throwable;

    public TopicSubscribe getTopicSubscriber() throws Throwable;

}
