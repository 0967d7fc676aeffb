/*
 * Holds one topic's JMS connection, session, publisher and subscriber, set through protected
 * setters, and runs the TopicsInterface send and receive calls on them. Send methods do nothing
 * unless both publisher and session are set, and receive methods return null without a subscriber.
 * close() shuts down each piece separately so that one failure doesn't skip the rest.
 */
package com.fs.dev.jms;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Opened class for queue-transfer SJAL specification
 */
public class Topics implements TopicsInterface, Serializable {

   //jms queue elements
   private Topic topic;
   private TopicConnection connection;
   private TopicPublisher publisher;
   private TopicSession session;
   private TopicSubscriber subscriber;

   /**
    * Name set by the String constructor; clear() prints it.
    */
   private String queueManager;
   /**
    * The context this handle was looked up from; TopicSubscribe reuses it when reconnecting.
    */
   private QueueContextInterface context = null;

	/**
	 * Protected, so instances come from this package or subclasses, which then fill in the JMS
	 * parts through the setters below.
	 */
	protected Topics() {}

   protected Topics(String queueManagerName) {
      setQueueManagerName(queueManagerName);
   }

   protected void finalize() throws Throwable {
      try {
         close();
      } catch (Exception e) {
      }
   }

   protected void setConnection(TopicConnection connection) {
      this.connection = connection;
   }

   protected void setPublisher(TopicPublisher publisher) {
      this.publisher = publisher;
   }

   protected void setSession(TopicSession session) {
      this.session = session;
   }

   protected void setSubscriber(TopicSubscriber subscriber) {
      this.subscriber = subscriber;
   }

   protected void setTopic(Topic topic) {
      this.topic = topic;
   }

   /**
    * Drains pending messages with receiveNoWait until none is left, discarding each one and
    * printing a line per message.
    */
   public void clear() throws Throwable {
      Message dmsg;
      for (;;) {
         dmsg = getSubscriber().receiveNoWait();
         if (dmsg == null)
            break;

         System.out.println("clear queue (" + getQueueManagerName() + ") ...");
      }
   }

   /**
    * Closes the publisher, subscriber, connection, then session. Every Throwable is ignored,
    * including those from parts that were never set.
    */
   public void close() throws Exception {
      try {
         getPublisher().close();
      } catch (Throwable ignored) {
      }

      try {
         getSubscriber().close();
      } catch (Throwable ignored) {
      }

      try {
         getConnection().close();
      } catch (Throwable ignored) {
      }

      try {
         getSession().close();
      } catch (Throwable ignored) {
      }
   }

   public TopicConnection getConnection() {
      return connection;
   }

   public QueueContextInterface getContext() {
      return context;
   }

   public TopicPublisher getPublisher() {
      return publisher;
   }

   public String getQueueManagerName() {
      return queueManager;
   }

   public TopicSession getSession() {
      return session;
   }

   public TopicSubscriber getSubscriber() {
      return subscriber;
   }

   public Topic getTopics() {
      return topic;
   }

   public String receive() throws Exception {
      if (getSubscriber() != null) {
         // Blocks until a message arrives. A non-text message throws ClassCastException, and a
         // null result after the consumer closes gives null.
         TextMessage tMsg = (TextMessage) getSubscriber().receive();
         if (tMsg != null)
            return tMsg.getText();
      }

      return null;
   }

   public Message receiveMessage() throws Exception {
      if (getSubscriber() != null)
         return getSubscriber().receive();
      return null;
   }

   /**
    * Publishes, then blocks for the next message on this handle's own subscriber, whichever
    * publisher sent it.
    */
   public String request(String msgData) throws Exception {
      send(msgData);
      return receive();
   }

   public void send(Message msg) throws Exception {
      if (getPublisher() == null || getSession() == null)
         return;

      getPublisher().send(msg);
   }

   public void send(String msgData) throws Exception {
      if (getPublisher() == null || getSession() == null)
         return;

      TextMessage tMsg = getSession().createTextMessage(msgData);
      getPublisher().send(tMsg);
   }

    public void sendMessage(String msgData) throws Exception {
      if (getPublisher() == null || getSession() == null)
         return;

      BytesMessage bMsg = getSession().createBytesMessage();
      // getBytes() uses the platform default charset, so the bytes depend on where this runs.
      bMsg.writeBytes(msgData.getBytes());
      getPublisher().send(bMsg);
   }

   public void setContext(QueueContextInterface cx) {
      context = cx;
   }


   public void setQueueManagerName(String queueName) {
      queueManager = queueName;
   }
}
