/*
 * Builds a started Queuer over an IBM MQ client connection configured from the context host,
 * channel, port, queue manager and CCSID. It fills the Queuer by the same browser and type rules
 * as the ActiveMQ builder.
 */
package com.fs.dev.jms;

import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQQueueConnectionFactory;

import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

public class IBMProvider 
{
	/**
	 * Public, unlike the ActiveMQ builder, and callable directly with any queue name.
	 */
	public static Queuer createQueuer(QueueContextInterface context, String queueName, boolean browser) throws Throwable
	{
		Queuer qer = new Queuer(context.getQueueManagerName());

		System.out.println("context host = " + context.getHost());
		System.out.println("	channel = " + context.getChannel());
		System.out.println("	port = " + context.getPort());

		System.out.println("	queue manager = " + context.getQueueManagerName());
		System.out.println("	queue service = " + context.getServiceName());
		System.out.println("	queue name = " + queueName);

		MQQueueConnectionFactory factory = new MQQueueConnectionFactory();
		// client transport over TCP/IP
		factory.setTransportType(1);
		// The CCSID comes from the context, so every queue opened here uses the context's code
		// set.
		factory.setCCSID(context.getCCSID());
		factory.setHostName(context.getHost());
		factory.setChannel(context.getChannel());
		factory.setPort(context.getPort());
		factory.setQueueManager(context.getQueueManagerName());

		QueueConnection connection = factory.createQueueConnection(context.getUser(), context.getPassword());
		QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		// The queue is created from the queueName argument, which may differ from
		// context.getQueueName().
		Queue queue = session.createQueue(queueName);

		// target a non-JMS (plain MQ) client
		((MQQueue)queue).setTargetClient(1);

		QueueSender sender = null;
		QueueReceiver receiver = null;
		QueueBrowser qbrowser = null;

		// When not browsing there is always a sender. A receiver is added for type RECEIVER, or
		// two non-persistent producers for type REPLYER.
		if (!browser) {
			sender = session.createSender(queue);
			if ("RECEIVER".equalsIgnoreCase(context.getType())) { // receiver
				receiver = session.createReceiver(queue);
			}
			else if ("REPLYER".equalsIgnoreCase(context.getType())) { // replyer
				qer.setRequester(session.createProducer(queue));
				qer.setResponser(session.createProducer(null));
				
				qer.getRequestProducer().setDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
				qer.getResponseProducer().setDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
			}
		}
		else
			qbrowser = session.createBrowser(queue);

		qer.setQueueConnection(connection);
		qer.setQueueSession(session);
		qer.setQueue(queue);

		qer.setQueueSender(sender);
		qer.setQueueReceiver(receiver);
		qer.setQueueBrowser(qbrowser);

		qer.setContext(context);
		// The connection is started only after every handle is stored, so consumers can get
		// messages from the start.
		qer.getQueueConnection().start();
		return qer;
	}
}
