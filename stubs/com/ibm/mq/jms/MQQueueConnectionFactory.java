/*
 * Stand-in for IBM MQ's com.ibm.mq.jms.MQQueueConnectionFactory: no IBM MQ queue manager can be
 * had here, so the connection goes to the ActiveMQ broker at tcp://<host name>:<port>, and its
 * queue sessions create MQQueue queues. Transport type, CCSID, channel and queue manager are kept only.
 */
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQQueueSession;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;

public class MQQueueConnectionFactory extends ActiveMQConnectionFactory {
	private int transportType = 0;
	private int ccsid = 0;
	private String hostName = "localhost";
	private String channel = null;
	private int port = 1414;
	private String queueManager = null;

	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}

	public void setCCSID(int ccsid) {
		this.ccsid = ccsid;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setQueueManager(String queueManager) {
		this.queueManager = queueManager;
	}

	@Override
	public QueueConnection createQueueConnection(String user, String password) throws JMSException {
		// daemon transport: a program ends when its work is done
		setBrokerURL("tcp://" + hostName + ":" + port + "?daemon=true");
		return super.createQueueConnection(user, password);
	}

	@Override
	protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats) throws Exception {
		return new ActiveMQConnection(transport, getClientIdGenerator(), getConnectionIdGenerator(), stats) {
			@Override
			public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
				return new ActiveMQQueueSession((ActiveMQSession) createSession(transacted, acknowledgeMode)) {
					@Override
					public Queue createQueue(String queueName) throws JMSException {
						return new MQQueue(queueName);
					}
				};
			}
		};
	}
}
