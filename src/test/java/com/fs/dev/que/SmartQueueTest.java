/*
 * Tests SmartQueue messaging against a broker that TestBroker starts once for the class, with the
 * smart.config system property pointing at a test XML resource. Each test empties
 * TestBroker.received and TestBroker.events first, so a test only sees messages it caused. The
 * tests cover four cases: a send picked up by a second bean with a launcher, a request answered
 * with its correlation id, a smart link send reaching a BroadcastFeed until unlink, and
 * SmartQueueAdapter set up only through setters.
 */
package com.fs.dev.que;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fs.dev.jms.QueueReceive;
import com.fs.dev.jms.TestBroker;
import com.fs.dev.jms.TopicsInterface;
import com.fs.dev.smart.SmartLinkInterface;
import com.fs.dev.smart.SmartLinkManager;
import com.fs.sbad.fixml.BroadcastFeed;

public class SmartQueueTest {

	@BeforeAll
	public static void smartConfig() throws Exception {
		TestBroker.start();
		// The property is set after the broker starts and before any SmartQueue is built;
		// getResource returns null if the XML is missing, so toURI() then fails the whole class.
		System.setProperty("smart.config", new File(SmartQueueTest.class.getResource("/test_smart_config.xml").toURI()).getPath());
	}

	@BeforeEach
	public void clear() {
		TestBroker.received.clear();
		TestBroker.events.clear();
	}

	@Test
	public void aBeanSendsAndAnotherReceivesForTheLauncher() throws Throwable {
		SmartQueue sender = new SmartQueue();
		// The message is sent before any receiver exists, so the test relies on it still waiting
		// on the queue when qr starts below.
		sender.getSmartQueueInterface().getQueuer().send("smart hello");

		SmartQueue sm = new SmartQueue();
		sm.setConfigName("testreceive");
		sm.setLauncher(TestBroker.class.getName());
		QueueReceive qr = sm.getSmartQueueInterface().getReceiver();
		// Both listeners and setOneStop are set before start(), so the first message cannot arrive
		// at a half-configured receiver.
		qr.addQueueMessageListener(sm);
		qr.addReceiveMessageListener(sm);
		qr.setOneStop(true);
		qr.start();
		assertEquals("smart hello", TestBroker.take());
		// the launcher is a ReceiveMessageListener too: it gets the message itself
		assertEquals("smart hello", ((TextMessage) TestBroker.events.poll(15, TimeUnit.SECONDS)).getText());
	}

	@Test
	public void requestIsAnsweredWithItsCorrelationId() throws Throwable {
		// main starts a replying receiver named testreply; the QPTest class given here is expected
		// to answer with "Auto response : " plus the request text.
		SmartQueue.main(new String[] { "-name", "testreply", "-req", "true", "-class", "com.fs.dev.jms.QPTest" });
		BlockingQueue<Message> answers = new LinkedBlockingQueue<Message>();
		new SmartQueue().getSmartQueueInterface("testreply").getQueuer().request("hi", "smart-1", answers::add);
		// poll returns null after 15 seconds without a reply, and the next line then fails with a
		// NullPointerException rather than a plain assertion.
		Message answer = answers.poll(15, TimeUnit.SECONDS);
		assertEquals("smart-1", answer.getJMSCorrelationID());
		assertEquals("Auto response : hi", ((TextMessage) answer).getText());
	}

	@Test
	public void smartLinkSendReachesBroadcastFeed() throws Throwable {
		BlockingQueue<String> feed = new LinkedBlockingQueue<String>();
		// setupMQ is called before connect and send, so the feed is already listening when
		// "linked" goes out.
		new BroadcastFeed() {
			public void notifyMessage(String message) {
				feed.add(message);
			}
		}.setupMQ();
		SmartLinkInterface si = SmartLinkManager.getSmartLinkInterface("smartlinkqueue");
		si.connect();
		si.send("linked");
		assertEquals("linked", feed.poll(15, TimeUnit.SECONDS));
		// The link and SmartQueueManager must hand back the very same object for the same name.
		assertSame(si, SmartQueueManager.getSmartQueueInterface("smartlinkqueue"));
		SmartQueueManager.unlink();
		// si is the reference held from before unlink; using it afterwards must throw.
		assertThrows(Exception.class, () -> si.send("after unlink"));
	}

	@Test
	public void adapterSetByOptionsSendsAndReceivesOne() throws Throwable {
		SmartQueueAdapter sender = new SmartQueueAdapter();
		sender.setURL("tcp://localhost:61616");
		sender.setQueueName("TEST.ADAPTER");
		sender.send("by options");
		SmartQueueAdapter receiver = new SmartQueueAdapter();
		receiver.setURL("tcp://localhost:61616");
		receiver.setQueueName("TEST.ADAPTER");
		receiver.setType("RECEIVER");
		assertEquals("by options", receiver.receive());
		receiver.close();

		// close() ends the topic connection too
		SmartQueueAdapter topic = new SmartQueueAdapter();
		topic.setURL("tcp://localhost:61616");
		topic.setQueueName("TEST.ADAPTER.TOPIC");
		// getTopics is called before close so the connection can still be checked afterwards; the
		// cast is needed because javax.jms.Connection has no isClosed.
		topic.setCategory("TOPIC");
		TopicsInterface topics = topic.getTopics();
		topic.close();
		assertTrue(((ActiveMQConnection) topics.getConnection()).isClosed());
	}
}
