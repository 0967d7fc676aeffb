/*
 * Builds ActiveMQ-backed messaging handles from a QueueContextInterface. getProvider picks a topic
 * holder or a queue holder by the context category. Each builder logs the context settings and
 * opens a connection to the context URL with its user and password. It then creates a
 * non-transacted auto-acknowledge session and stores the resulting JMS objects in a Queuer or
 * Topics holder. The connection is started only after everything is stored, and the holder is
 * returned already running.
 */
package com.fs.dev.jms;

import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnectionFactory;

public class AMQProvider
{
	/**
	 * What the Queuer holds depends on the browser flag and the context type. With browser true it
	 * gets only a browser. Otherwise it always gets a sender, plus a receiver when the type is
	 * RECEIVER, or request and response producers when the type is REPLYER.
	 */
	private static Queuer createQueuer(QueueContextInterface context, String queueName, boolean browser) throws Throwable {
		Queuer qer = new Queuer(context.getQueueManagerName());

		System.out.println("context host = " + context.getHost());
		System.out.println("\tchannel = " + context.getChannel());
		System.out.println("\tport = " + context.getPort());

		System.out.println("\tqueue manager = " + context.getQueueManagerName());
		System.out.println("\tqueue service = " + context.getServiceName());
		System.out.println("\tqueue name = " + queueName);
		System.out.println("\tqueue url = " + context.getURL());
		System.out.println("\tqueue type = " + context.getType());
		System.out.println("\tcategory = " + context.getCategory());

		ActiveMQConnectionFactory amqFactory = new ActiveMQConnectionFactory(context.getURL());

		QueueConnection connection = amqFactory.createQueueConnection(context.getUser(), context.getPassword());
		QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue queue = session.createQueue(queueName);

		QueueSender sender = null;
		QueueReceiver receiver = null;
		QueueBrowser qbrowser = null;
		
		if (!browser) {
			sender = session.createSender(queue);
			// Comparing from the literal makes a null type match neither branch, leaving only the
			// sender.
			if ("RECEIVER".equalsIgnoreCase(context.getType())) { // receiver
				receiver = session.createReceiver(queue);
			}
			else if ("REPLYER".equalsIgnoreCase(context.getType())) { // replyer
				qer.setRequester(session.createProducer(queue));
				// A producer made with a null destination has no fixed target, so each send
				// through it must name its destination.
				qer.setResponser(session.createProducer(null));

				// Both producers send non-persistent messages.
				qer.getRequestProducer().setDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
				qer.getResponseProducer().setDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
			}
		}
		else {
			qbrowser = session.createBrowser(queue);
		}

		// Handles not created for this mode are stored as null, so callers of the Queuer must
		// check each one before use.
		qer.setQueueConnection(connection);
		qer.setQueueSession(session);
		qer.setQueue(queue);
		qer.setQueueSender(sender);
		qer.setQueueReceiver(receiver);
		qer.setQueueBrowser(qbrowser);
		qer.setContext(context);

		// Consumers on a JMS connection receive nothing until the connection is started, so this
		// runs last, after the holder is filled.
		qer.getQueueConnection().start();

		return qer;
	}

	/**
	 * The queueName argument is used as the topic name. A publisher and a subscriber are always
	 * created on the same topic and session.
	 */
	private static Topics createTopic(QueueContextInterface context, String queueName) throws Throwable {
		Topics topics = new Topics(context.getQueueManagerName());

		System.out.println("context host = " + context.getHost());
		System.out.println("\tchannel = " + context.getChannel());
		System.out.println("\tport = " + context.getPort());

		System.out.println("\tqueue manager = " + context.getQueueManagerName());
		System.out.println("\tqueue service = " + context.getServiceName());
		System.out.println("\tqueue name = " + queueName);
		System.out.println("\tqueue url = " + context.getURL());
		System.out.println("\tqueue type = " + context.getType());
		System.out.println("\tcategory = " + context.getCategory());

		ActiveMQConnectionFactory amqFactory = new ActiveMQConnectionFactory(context.getURL());
		TopicConnection connection = amqFactory.createTopicConnection(context.getUser(), context.getPassword());
		TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic topic = session.createTopic(queueName);

		TopicPublisher publisher = session.createPublisher(topic);
		// A plain subscriber, not a durable one, so it sees only messages published while it
		// exists.
		TopicSubscriber subscriber = session.createSubscriber(topic);

		topics.setConnection(connection);
		topics.setPublisher(publisher);
		topics.setSession(session);
		topics.setSubscriber(subscriber);
		topics.setTopic(topic);

		topics.setContext(context);

		topics.getConnection().start();

		return topics;
	}

	/**
	 * Returns a Topics when the category equals TOPIC, ignoring case. Any other category,
	 * including null, gives a Queuer. The browser flag is used only on the queue path.
	 */
	public static Object getProvider(QueueContextInterface context, String queueName, boolean browser) throws Throwable {
		String category = context.getCategory();
		if (category != null && category.equalsIgnoreCase("TOPIC"))
			return createTopic(context, queueName);
		else
			return createQueuer(context, queueName, browser);
	}
}
