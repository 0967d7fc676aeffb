/*
 * Implements QueueReceiveInterface with no behavior: getQueuer returns null, and onMessage and run
 * do nothing.
 */
package com.fs.dev.jms;

import java.io.Serializable;

import javax.jms.Message;

public class TopicSubscriberAdapter implements Serializable, QueueReceiveInterface {

   public TopicSubscriberAdapter() {

   }

   public QueuerInterface getQueuer() {
      return null;
   }

   public void onMessage(Message msg) {
   }

   public void run(){
   }

}
