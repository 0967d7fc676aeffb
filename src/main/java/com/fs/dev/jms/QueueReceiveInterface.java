/*
 * Contract for a runnable JMS message listener that exposes its queuer.
 */
package com.fs.dev.jms;

import javax.jms.MessageListener;

public interface QueueReceiveInterface extends Runnable,
		 MessageListener {

  public QueuerInterface getQueuer();
}
