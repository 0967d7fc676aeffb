/*
 * Stand-in for IBM MQ's com.ibm.mq.jms.MQQueue: no IBM MQ queue manager can be had here,
 * so the queue is an ActiveMQ queue of the same name.
 */
package com.ibm.mq.jms;

import org.apache.activemq.command.ActiveMQQueue;

public class MQQueue extends ActiveMQQueue {
	private int targetClient = 0;

	public MQQueue(String name) {
		super(name);
	}

	/**
	 * 0 a JMS client, 1 a plain MQ client: kept only, ActiveMQ sends JMS messages either way.
	 */
	public void setTargetClient(int targetClient) {
		// Real IBM MQ drops the JMS header when this is 1; this stub never reads the field.
		this.targetClient = targetClient;
	}
}
