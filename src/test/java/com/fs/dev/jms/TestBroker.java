package com.fs.dev.jms;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;

import com.fs.dev.jms.plug.QueueBrokerPlugin;

/**
 * test support: an embedded broker on tcp://localhost:61616 (ActiveClient's fixed address) with the
 * QueueBroker plug-in, a -class launcher that records what it gets (as text or as MessageEvent), and a
 * tee of the standard output.
 */
public class TestBroker implements QueueMessageListener, ReceiveMessageListener {
	/**
	 * Lookup names are this prefix plus the queue name.
	 */
	public static final String HOST = "jms://localhost:61616/";
	/** receivers pull one message at a time: the receivers that senders open take none */
	public static final String PULL_URL = "tcp://localhost:61616?daemon=true&jms.prefetchPolicy.all=0";
	/**
	 * daemon=true keeps the transport threads from holding the JVM open.
	 */
	public static final String URL = "tcp://localhost:61616?daemon=true";
	public static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	/** what a receive (MessageEvent) launcher gets */
	public static final BlockingQueue<javax.jms.Message> events = new LinkedBlockingQueue<javax.jms.Message>();
	private static BrokerService broker;
	private static ByteArrayOutputStream out;

	public void notifyMessage(String message) {
		received.add(message);
	}

	public void notifyMessage(MessageEvent event) {
		events.add(event.getMessage());
	}

	public static synchronized void start() throws Exception {
		// Tests start the broker freely. A running broker is reused, and the config below is set
		// only when a new one starts.
		if (broker != null) return;
		broker = new BrokerService();
		// The broker is not persistent, so messages on it are lost when it stops.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setPlugins(new BrokerPlugin[] { new QueueBrokerPlugin() });
		broker.addConnector("tcp://localhost:61616");
		broker.start();
		broker.waitUntilStarted();
		QueueConfig.setConfig("QURL", URL);
		QueueConfig.setConfig("QTYPE", "SENDER");
		QueueConfig.setConfig("QPROVIDER", "APACHE");
	}

	public static synchronized void stop() throws Exception {
		// stop assumes the broker was started.
		broker.stop();
		broker.waitUntilStopped();
		broker = null;
	}

	public static String take() throws InterruptedException {
		// This returns null after 15 s, so the assertion fails instead of hanging.
		return received.poll(15, TimeUnit.SECONDS);
	}

	/** copies everything printed from now on */
	public static synchronized void tee() {
		// The tee is installed once per JVM, so printed sees everything since the first tee.
		if (out != null) return;
		out = new ByteArrayOutputStream();
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				// Writes lock the buffer because printed reads it from the test thread.
				synchronized (out) { out.write(b); }
			}
			public void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				synchronized (out) { out.write(b, off, len); }
			}
		}, true));
	}

	/** waits until the standard output shows text */
	public static boolean printed(String text) throws InterruptedException {
		// This polls up to 150 × 100 ms, about 15 s. tee must have been called first.
		for (int i = 0; i < 150; i++) {
			synchronized (out) {
				if (out.toString().contains(text)) return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
