/*
 * No-op QueueReceiveInterface: no queuer, every message ignored, run() returns at once.
 */
package com.fs.dev.jms;

import java.io.Serializable;

import javax.jms.Message;

public class QueueReceiveAdapter implements Serializable,
		 QueueReceiveInterface {
  public QueueReceiveAdapter() {
  }

  public QueuerInterface getQueuer() {
    return null;
  }

  public void onMessage(Message message) {

  }

  public void run() {

  }
}
