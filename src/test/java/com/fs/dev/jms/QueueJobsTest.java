/*
 * Integration tests for the jms package's senders, receivers, browsers, requesters, dispatchers,
 * adapters and topic clients, run against the embedded broker that TestBroker starts. Messages
 * reach the assertions in three ways: through TestBroker's launcher queue via take, through
 * listeners that collect into thread-safe lists, or through a queuer looked up with type RECEIVER.
 * All tests share the static QueueConfig, and restoreConfig puts back the sender defaults for
 * QURL, QTYPE and QCATEGORY after each one. Every test uses queue names that no other test uses,
 * so messages left over from one cannot reach another.
 */
package com.fs.dev.jms;

import static com.fs.dev.jms.TestBroker.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.QueueBrowser;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fs.dev.jms.plug.ActiveClient;
import com.ibm.mq.jms.MQQueue;

public class QueueJobsTest {

	/**
	 * TestBroker.start returns at once when a broker is already running, so the broker stays up
	 * across tests. Clearing received drops texts that an earlier test's launcher recorded late.
	 */
	@BeforeEach
	public void startBroker() throws Exception {
		TestBroker.start();
		TestBroker.received.clear();
	}

	@AfterEach
	public void restoreConfig() {
		// Undoes receiverConfig and the TOPIC category by setting the same sender-side values that
		// TestBroker.start sets.
		QueueConfig.setConfig("QURL", TestBroker.URL);
		QueueConfig.setConfig("QTYPE", "SENDER");
		QueueConfig.setConfig("QCATEGORY", "QUEUE");
	}

	/** what a receiver program configured with QTYPE RECEIVER (conf/receiver) gets */
	private void receiverConfig() {
		// With a prefetch of zero, a consumer opened elsewhere on the same queue holds back no
		// messages that the tested receiver should get.
		QueueConfig.setConfig("QURL", TestBroker.PULL_URL);
		QueueConfig.setConfig("QTYPE", "RECEIVER");
	}

	/**
	 * Gives a queuer looked up with type RECEIVER, which the tests use to read back what was sent.
	 */
	private QueuerInterface receiver(String lookup) throws Throwable {
		QueueContext ctx = new QueueContext();
		ctx.setType("RECEIVER");
		return (QueuerInterface) ctx.lookup(lookup);
	}

	@Test
	public void sendByLookupOrServiceThenReceiveWithListenerAndLauncher() throws Throwable {
		// The same queue is reached once by its lookup name and once through service SEND_SERVICE,
		// here named in lower case. The launcher should get both texts in sending order, and the
		// listener should hear the same two.
		String look = HOST + "JOB.SEND";
		QueueConfig.setConfig("SEND_SERVICE", look);
		new QueueSend(look).send("by lookup");
		new QueueSend(null, "send_service").send("by service");

		List<String> heard = new CopyOnWriteArrayList<String>();
		QueueReceive qr = new QueueReceive(look, null, "RECEIVER");
		qr.addQueueMessageListener(heard::add);
		// TestBroker, named as launcher, records each text it is given, and take waits up to 15
		// seconds for the next one.
		qr.setLauncher(TestBroker.class.getName());
		qr.setInterval(100);
		qr.start();
		assertEquals("by lookup", TestBroker.take());
		assertEquals("by service", TestBroker.take());
		// The receiver is stopped before heard is compared; heard is a CopyOnWriteArrayList
		// because the receiver thread adds to it.
		qr.stopping();
		assertEquals(Arrays.asList("by lookup", "by service"), heard);
	}

	@Test
	public void sendBytesMessage() throws Throwable {
		String look = HOST + "JOB.BYTES";
		// sendMessage puts the text in a BytesMessage, so the body length sizes the array that
		// readBytes fills whole.
		new QueueSend(look).sendMessage("as bytes");
		BytesMessage msg = (BytesMessage) receiver(look).receiveMessage();
		byte[] data = new byte[(int) msg.getBodyLength()];
		msg.readBytes(data);
		assertEquals("as bytes", new String(data));
	}

	@Test
	public void receiveLogsEachMessageToTheFile() throws Throwable {
		String look = HOST + "JOB.LOG";
		new QueueSend(look).send("logged");
		// A fresh temporary directory means the log file holds only this run's entry; the
		// directory path is given with a trailing separator.
		java.io.File dir = java.nio.file.Files.createTempDirectory("receive").toFile();
		QueueReceive qr = new QueueReceive(look, null, "RECEIVER");
		qr.setDirectory(dir.getPath() + "/");
		qr.logging("queue_receive.xml");
		// One-stop mode ends the receiver after its first message, so join returns once the entry
		// is written.
		qr.setOneStop(true);
		qr.start();
		qr.join(15000);
		String log = new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "queue_receive.xml").toPath()));
		// For example, a timing element holding a date and time such as 2000-01-31 12:00:00,
		// followed by logged and optional trailing whitespace, matches this pattern.
		assertTrue(log.matches("<timing>\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d</timing>logged\\s*"), log);
	}

	@Test
	public void receiveReconnectsAfterTheBrokerRestarts() throws Throwable {
		String look = HOST + "JOB.RECONNECT";
		QueueReceive qr = new QueueReceive(look, null, "RECEIVER");
		// With renew, close-when-over, 60 rounds and a 500 ms connect interval, the receiver is
		// expected to get a message that is sent only after the broker restarts.
		qr.setRenewQueue(true);
		qr.setConnectInterval(500);
		qr.setRound(60);
		qr.setCloseWhenOver(true);
		qr.setInterval(100);
		qr.setLauncher(TestBroker.class.getName());
		qr.start();
		TestBroker.stop();
		TestBroker.start();
		new QueueSend(look).send("after restart");
		assertEquals("after restart", TestBroker.take());
		qr.stopping();
	}

	@Test
	public void receiveConnectsLaterByTheReaperOrRenewsAfterAReceiveError() throws Throwable {
		// the broker is down when the receiver starts: the reaper connects it later
		String look = HOST + "JOB.LATER";
		// A reaper interval of 200 ms and a connect interval of 100 ms keep the reconnection well
		// inside take's 15-second wait.
		TestBroker.stop();
		QueueReceive later = new QueueReceive(look, null, "RECEIVER");
		later.setReaperInterval(200);
		later.setConnectInterval(100);
		later.setLauncher(TestBroker.class.getName());
		later.start();
		TestBroker.start();
		new QueueSend(look).send("connected later");
		assertEquals("connected later", TestBroker.take());
		later.stopping();

		// -renew: a receive error opens the queue again
		String renewLook = HOST + "JOB.RENEW";
		QueueReceive renewed = new QueueReceive(renewLook, null, "RECEIVER");
		renewed.setRenewQueue(true);
		renewed.setInterval(100);
		renewed.setLauncher(TestBroker.class.getName());
		// Closing the receiver obtained through getQueuer, before start, forces the first receive
		// to fail.
		renewed.getQueuer().getQueueReceiver().close();
		renewed.start();
		new QueueSend(renewLook).send("renewed");
		assertEquals("renewed", TestBroker.take());
		renewed.stopping();
	}

	@Test
	public void sendReconnectsAfterTheBrokerRestarts() throws Throwable {
		String look = HOST + "JOB.SEND.AGAIN";
		QueueSend qs = new QueueSend(look);
		qs.setInterval(100);
		TestBroker.stop();
		TestBroker.start();
		boolean sent = false;
		// The sender's old connection died with the broker. The loop tries up to 50 times, 200 ms
		// apart, about ten seconds in all, and stops at the first send that does not throw.
		for (int i = 0; i < 50 && !sent; i++) {
			try {
				qs.send("sent again");
				sent = true;
			} catch (Exception ex) {
				Thread.sleep(200);
			}
		}
		assertTrue(sent);
		assertEquals("sent again", receiver(look).receive());
	}

	@Test
	public void browseLeavesTheMessagesOnTheQueue() throws Throwable {
		String look = HOST + "JOB.BROWSE";
		QueueSend qs = new QueueSend(look);
		qs.send("first");
		qs.send("second");

		List<Object> seen = new Vector<Object>();
		QueueBrowse qb = new QueueBrowse(look);
		// The listener gets an enumeration of the queued messages. Draining it into a Vector,
		// which is synchronized, lets the test thread read the count after join.
		qb.addBrowseMessageListener(en -> { while (en.hasMoreElements()) seen.add(en.nextElement()); });
		qb.setOneStop(true);
		qb.start();
		qb.join(15000);
		assertEquals(2, seen.size());

		// Both messages still come back in sending order, showing that browsing removed neither of
		// them.
		QueuerInterface q = receiver(look);
		assertEquals("first", q.receive());
		assertEquals("second", q.receive());
	}

	@Test
	public void browseWaitsItsIntervalAfterAnError() throws Throwable {
		AtomicInteger tries = new AtomicInteger();
		// This Queuer's browser lookup always throws and counts each attempt. With a 200 ms
		// interval, about five tries fit in the second, so fewer than 20 shows that the browser
		// waits between failures.
		QueueBrowse qb = new QueueBrowse(new Queuer() {
			public QueueBrowser getQueueBrowser() {
				tries.incrementAndGet();
				throw new IllegalStateException("broker unreachable");
			}
		});
		qb.setInterval(200);
		qb.start();
		Thread.sleep(1000);
		qb.stopping();
		assertTrue(tries.get() < 20, tries + " tries in a second");
	}

	@Test
	public void requestGetsTheAnswerWithItsCorrelationId() throws Throwable {
		String look = HOST + "JOB.REQUEST";
		// The responder runs on the queue with a 100 ms interval and an empty -f value. The
		// assertions expect each answer to carry "Auto response : " before the request text and
		// the request's correlation id.
		QueueResponse.main(new String[] { "-look", look, "-t", "100", "-f", "" });

		BlockingQueue<Message> answers = new LinkedBlockingQueue<Message>();
		QueueRequest qr = new QueueRequest(look, null, "REPLYER");
		// Each answer goes to the callback of its own request, so the second request must leave
		// answers empty.
		qr.request("ping", "corr-1", answers::add);
		Message answer = answers.poll(15, TimeUnit.SECONDS);
		assertEquals("corr-1", answer.getJMSCorrelationID());
		assertEquals("Auto response : ping", ((TextMessage) answer).getText());
		// a later request through the same requester gets its own answer
		BlockingQueue<Message> later = new LinkedBlockingQueue<Message>();
		qr.request("pong", "corr-2", later::add);
		assertEquals("corr-2", later.poll(15, TimeUnit.SECONDS).getJMSCorrelationID());
		assertTrue(answers.isEmpty());
	}

	@Test
	public void activeClientRequestsAreAnswered() throws Throwable {
		// ActiveClient uses a fixed queue, client.messages, so the responder listens there; the
		// tee captures what the client prints.
		QueueResponse.main(new String[] { "-look", HOST + "client.messages", "-t", "100", "-f", "" });
		TestBroker.tee();
		// Piping System.in lets the test type a line for the client to read. The thread is a
		// daemon, so a client blocked on input cannot keep the JVM alive.
		PipedOutputStream keys = new PipedOutputStream();
		System.setIn(new PipedInputStream(keys));
		Thread client = new Thread(ActiveClient::new);
		client.setDaemon(true);
		client.start();
		// The first answer is to the client's own initial request, whose text is
		// CorrelationProtocol; the typed line then gets an answer of its own.
		assertTrue(TestBroker.printed("messageText = Auto response : CorrelationProtocol"));
		keys.write("typed request\n".getBytes());
		keys.flush();
		assertTrue(TestBroker.printed("messageText = Auto response : typed request"));
	}

	@Test
	public void transportSendsToEveryQueueOfTheService() throws Throwable {
		// The service's config value is a Vector of lookup names, and QueueTransport should
		// deliver one copy to each of them.
		QueueConfig.setConfig("transport_test", new Vector<String>(Arrays.asList(HOST + "JOB.T1", HOST + "JOB.T2")));
		QueueTransport qt = new QueueTransport();
		qt.setServiceName("transport_test");
		qt.send("to all");
		assertEquals("to all", receiver(HOST + "JOB.T1").receive());
		assertEquals("to all", receiver(HOST + "JOB.T2").receive());
	}

	@Test
	public void dispatcherRoutesByServiceNameAndReturnsUnknownOnes() throws Throwable {
		// The dispatcher reads with receiver settings. A message whose servicename attribute names
		// a configured service should arrive unchanged on that service's queue. A message without
		// such an attribute should go to QRETURN with an error attribute added.
		receiverConfig();
		QueueConfig.setConfig("routed_test", new Vector<String>(Arrays.asList(HOST + "JOB.ROUTED")));
		QueueConfig.setConfig("QRETURN", HOST + "JOB.RETURN");
		QueueDispatcher qd = new QueueDispatcher(HOST + "JOB.DISPATCH");
		qd.setInterval(100);
		qd.start();
		QueueSend qs = new QueueSend(HOST + "JOB.DISPATCH");
		qs.send("<ncmb servicename='routed_test'>a</ncmb>");
		qs.send("<ncmb>c</ncmb>");

		assertEquals("<ncmb servicename='routed_test'>a</ncmb>", receiver(HOST + "JOB.ROUTED").receive());
		String returned = receiver(HOST + "JOB.RETURN").receive();
		// contains is used rather than equals, so the check holds even if more text surrounds the
		// element; the added attribute uses double quotes.
		assertTrue(returned.contains("<ncmb error=\"Service not found\">c</ncmb>"), returned);
		qd.stopping();
	}

	@Test
	public void publishedTopicMessageReachesTheSubscriber() throws Throwable {
		// The TOPIC category lasts for the rest of this test, and restoreConfig sets it back to
		// QUEUE.
		QueueConfig.setConfig("QCATEGORY", "TOPIC");
		TopicSubscribe ts = new TopicSubscribe(HOST + "JOB.TOPIC");
		ts.setLauncher(TestBroker.class.getName());
		ts.setOneStop(true);
		// The subscriber starts before publishing because a non-durable topic subscriber receives
		// only messages published while it is subscribed.
		ts.start();
		new TopicPublish(HOST + "JOB.TOPIC").send("news");
		assertEquals("news", TestBroker.take());
		ts.join(15000);
		assertFalse(ts.isAlive());

		// a try to connect again while the broker is away fails
		TopicSubscribe away = new TopicSubscribe(HOST + "JOB.TOPIC.AWAY");
		// One round at 50 ms makes tryingCreate give up quickly, returning false while the broker
		// is down; the finally restarts the broker for later tests.
		away.setRound(1);
		away.setConnectInterval(50);
		TestBroker.stop();
		try {
			assertFalse(away.tryingCreate(2));
		} finally {
			TestBroker.start();
		}
	}

	@Test
	public void brokerPluginPrintsEverySentMessage() throws Throwable {
		// TestBroker.start installs QueueBrokerPlugin. The tee must be in place before the send so
		// that the plug-in's print of the message is captured.
		TestBroker.tee();
		new QueueSend(HOST + "JOB.PLUGIN").send("seen by the plug-in");
		assertTrue(TestBroker.printed("text = seen by the plug-in}, content="));
	}

	@Test
	public void sampleListenersPrintEachMessage() throws Throwable {
		TestBroker.tee();
		// Each sample main starts a listener on its own queue with receiver settings. A printed
		// line that holds the listener's default toString and the text shows that each listener
		// got its message.
		receiverConfig();
		QPTest.main(new String[] { HOST + "JOB.QPTEST" });
		QueueTest.main(new String[] { HOST + "JOB.QUEUETEST" });
		com.fs.dev.que.QueueTest.main(new String[] { HOST + "JOB.QUETEST" });
		new QueueSend(HOST + "JOB.QPTEST").send("sample qp");
		new QueueSend(HOST + "JOB.QUEUETEST").send("sample jms");
		new QueueSend(HOST + "JOB.QUETEST").send("sample que");
		assertTrue(TestBroker.printed("QPTest : sample qp"));
		assertTrue(TestBroker.printed("com.fs.dev.jms.QueueTest@"));
		assertTrue(TestBroker.printed(" : sample jms"));
		assertTrue(TestBroker.printed("com.fs.dev.que.QueueTest@"));
		assertTrue(TestBroker.printed(" : sample que"));
	}

	@Test
	public void ibmProviderAndMQTestGoThroughTheStandIn() throws Throwable {
		// MQTest stands in the unnamed package
		String[] args = { "-h", "localhost", "-port", "61616", "-qm", "QM1", "-ch", "DEV.APP.SVRCONN", "-qn", "JOB.IBM", "-msg", "via mq" };
		Class.forName("MQTest").getMethod("main", String[].class).invoke(null, (Object) args);
		QueueContext ctx = new QueueContext();
		ctx.setProvider(QueueHandler.IBM);
		ctx.setType("RECEIVER");
		Queuer q = (Queuer) ctx.lookup(HOST + "JOB.IBM");
		// With the QueueHandler.IBM provider the queue object is an MQQueue, yet receive still
		// returns the text that MQTest sent.
		assertTrue(q.getQueue() instanceof MQQueue);
		assertEquals("via mq", q.receive());
		// a lookup name with a path (jms://server:port/DOMAIN/QUEUE) still names its server
		Queuer path = (Queuer) ctx.lookup(HOST + "DEVTEST/JOB.IBM");
		assertEquals("localhost", path.getContext().getHost());
	}

	@Test
	public void queueAdapterGivesSenderBrowserAndReceiverForAContextSetInCode() throws Throwable {
		// QueueAdapter is configured in code with a URL and a queue name. It hands out a sender, a
		// browser once setBrowser(true) is called, or a receiver once the type is RECEIVER.
		QueueAdapter sender = new QueueAdapter();
		sender.setURL(TestBroker.URL);
		sender.setQueueName("JOB.ADAPTER");
		sender.getSender().send("adapted");

		QueueAdapter browser = new QueueAdapter();
		browser.setURL(TestBroker.URL);
		browser.setQueueName("JOB.ADAPTER");
		browser.setBrowser(true);
		List<Object> seen = new Vector<Object>();
		QueueBrowse qb = browser.getBrowser();
		qb.addBrowseMessageListener(en -> { while (en.hasMoreElements()) seen.add(en.nextElement()); });
		qb.setOneStop(true);
		qb.start();
		qb.join(15000);
		// Exactly one message is seen, and since browsing leaves it on the queue, the receiver
		// below still gets it.
		assertEquals(1, seen.size());

		QueueAdapter receiver = new QueueAdapter();
		receiver.setURL(TestBroker.URL);
		receiver.setQueueName("JOB.ADAPTER");
		receiver.setType("RECEIVER");
		QueueReceive qr = receiver.getReceiver();
		qr.setLauncher(TestBroker.class.getName());
		qr.setOneStop(true);
		qr.start();
		assertEquals("adapted", TestBroker.take());
		// Closing the adapter releases the receiver's connection opened by getReceiver.
		receiver.close();
	}
}
