/*
 * Contract for a topic handle as TopicSubscribe uses it: accessors for the JMS parts, the context
 * used for reconnects, close and clear, and send and receive in text, Message and bytes forms.
 */
package com.fs.dev.jms;

import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * topic definition of @see QueueInterface
 */
public interface TopicsInterface {

   public void clear() throws Throwable;

   public void close() throws Exception;

   public QueueContextInterface getContext();

   public Topic getTopics();

   public TopicPublisher getPublisher();

   public TopicSubscriber getSubscriber();
   
   public TopicConnection getConnection();

   public TopicSession getSession();

   public String receive() throws Exception;

   public Message receiveMessage() throws Exception;

   /**
    * In Topics, this sends the text and then waits for the next message on the subscriber.
    */
   public String request(String text) throws Exception;

   public void send(Message msg) throws Exception;

   public void send(String text) throws Exception;

   public void sendMessage(String text) throws Exception;

}
