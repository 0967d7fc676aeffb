/*
 * Integration tests of QueueService, which runs a list of launched execution units on each queue
 * message. The tests run against the embedded broker, an in-memory H2 database and a GreenMail
 * SMTP server. The DRIVER, URL, USER and PASSWORD system properties point at the H2 database, and
 * RecordSample fills its work table, which the assertions read. Each test starts with receiver
 * settings and an empty mailbox. Afterwards, restoreConfig puts back the sender settings and
 * clears the mail-related properties.
 */
package com.fs.dev.que;

import static com.fs.dev.jms.TestBroker.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fs.dev.jms.QueueConfig;
import com.fs.dev.jms.QueueContext;
import com.fs.dev.jms.QueueSend;
import com.fs.dev.jms.Queuer;
import com.fs.dev.jms.QueuerInterface;
import com.fs.dev.jms.TestBroker;
import com.fs.dev.xml.XMLDataInterface;
import com.fs.util.MailReceive;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

public class QueueServiceTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
	 * created in start lasts until the JVM ends.
	 */
	private static final String DB = "jdbc:h2:mem:queueservice;DB_CLOSE_DELAY=-1";
	// FSMail talks to port 25, as mail_config.xml's 127.0.0.1 gives no port
	private static GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));

	/** execution unit that records each message in the work table */
	public static class RecordSample implements XMLDataInterface {
		private Connection connection;

		public void init(Map map) {
		}

		public void setConnection(Connection connection) {
			this.connection = connection;
		}

		/**
		 * Inserts the message text as a row and returns true, which marks the message as executed
		 * completely.
		 */
		public boolean loadXML(String xml) throws Exception {
			connection.createStatement().execute("insert into work values ('" + xml + "')");
			return true;
		}
	}

	@BeforeAll
	public static void start() throws Exception {
		TestBroker.start();
		smtp.start();
		System.setProperty("DRIVER", "org.h2.Driver");
		System.setProperty("URL", DB);
		System.setProperty("USER", "sa");
		System.setProperty("PASSWORD", "");
		try (Connection c = DriverManager.getConnection(DB, "sa", "")) {
			// The table is created once for all tests, so rows one test leaves behind are visible
			// to the others.
			c.createStatement().execute("create table work (msg varchar(100))");
		}
	}

	@AfterAll
	public static void stop() {
		smtp.stop();
	}

	@BeforeEach
	public void receiverConfig() throws Exception {
		QueueConfig.setConfig("QURL", TestBroker.PULL_URL);
		QueueConfig.setConfig("QTYPE", "RECEIVER");
		smtp.purgeEmailFromAllMailboxes();
	}

	@AfterEach
	public void restoreConfig() {
		QueueConfig.setConfig("QURL", TestBroker.URL);
		QueueConfig.setConfig("QTYPE", "SENDER");
		System.clearProperty("MAIL_ERROR_TO");
		System.clearProperty("FORCE_SENDMAIL");
		System.clearProperty("ENCODING");
	}

	/**
	 * Opens a fresh connection for each read, so it sees only rows that QueueService has
	 * committed.
	 */
	private List<String> work() throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(DB, "sa", "")) {
			ResultSet rs = c.createStatement().executeQuery("select msg from work");
			while (rs.next()) rows.add(rs.getString(1));
		}
		return rows;
	}

	@Test
	public void commitsAcceptedMessagesAndRollsBackAndLoopsBackRefusedOnes() throws Throwable {
		// Two units run on each message: RecordSample inserts a row, and QueueSample accepts or
		// refuses. The test expects TSO to be committed, and XYZ to be refused with its insert
		// rolled back and the message put back on the queue. With stop-error set, the service is
		// also expected to end.
		String look = HOST + "TEST.SERVICE";
		QueueService qs = new QueueService(look);
		qs.addLaunch(RecordSample.class.getName());
		qs.addLaunch(QueueSample.class.getName());
		qs.setStopError(true);
		qs.setInterval(100);
		qs.start();
		new QueueSend(look).send("TSO");
		new QueueSend(look).send("XYZ");
		qs.join(15000);
		assertFalse(qs.isAlive());
		assertEquals(Arrays.asList("TSO"), work());

		QueueContext ctx = new QueueContext();
		QueuerInterface q = (QueuerInterface) ctx.lookup(look);
		// XYZ is still on the queue after the service ends, and a fresh receiver reads it.
		assertEquals("XYZ", q.receive());
	}

	@Test
	public void refusedMessageGoesToTheReturnerService() throws Throwable {
		String look = HOST + "TEST.SERVICE.OWN";
		// RETURNER_TEST names the queue that a refused message is sent to, instead of looping back
		// onto its own queue.
		QueueConfig.setConfig("RETURNER_TEST", HOST + "TEST.SERVICE.RETURNED");
		QueueService qs = new QueueService((QueuerInterface) new QueueContext().lookup(look));
		qs.addLaunch(QueueSample.class.getName());
		qs.setReturnerService("RETURNER_TEST");
		qs.setStopError(true);
		qs.start();
		new QueueSend(look).send("XYZ");
		qs.join(15000);
		Queuer returned = (Queuer) new QueueContext().lookup(HOST + "TEST.SERVICE.RETURNED");
		// The message is read straight from the JMS receiver with a 15-second timeout.
		assertEquals("XYZ", ((TextMessage) returned.getQueueReceiver().receive(15000)).getText());
	}

	@Test
	public void renewOpensTheQueueAgainAfterAReceiveError() throws Throwable {
		String look = HOST + "TEST.SERVICE.RENEW";
		QueueService qs = new QueueService(look);
		qs.addLaunch(RecordSample.class.getName());
		qs.setRenewQueue(true);
		qs.setInterval(100);
		// Closing the receiver before start forces a receive error that renew must recover from.
		// The loop then polls the table up to 150 times, 100 ms apart.
		qs.getQueuer().getQueueReceiver().close();
		qs.start();
		new QueueSend(look).send("renewed");
		for (int i = 0; i < 150 && !work().contains("renewed"); i++) Thread.sleep(100);
		qs.stopping();
		assertTrue(work().contains("renewed"));
		try (Connection c = DriverManager.getConnection(DB, "sa", "")) {
			// The row is deleted because the work table is shared, so other tests' reads of it do
			// not see this row.
			c.createStatement().execute("delete from work where msg = 'renewed'");
		}
	}

	@Test
	public void recreateConnectsWhenTheFirstTryFailedAndClosesWhatItReplaces() throws Throwable {
		// Built while the broker is down, the service starts without a connection. After the
		// restart, recreate should give a queuer, and a second recreate should close the
		// connection of the queuer it replaces.
		TestBroker.stop();
		QueueService qs = new QueueService(HOST + "TEST.SERVICE.RECREATE");
		TestBroker.start();
		qs.recreate();
		QueuerInterface first = qs.getQueuer();
		assertNotNull(first);
		qs.recreate();
		assertTrue(((ActiveMQConnection) first.getQueueConnection()).isClosed());
		qs.close();
	}

	@Test
	public void stoppingEndsTheReaper() throws Throwable {
		// A snapshot of threads taken before start lets the test pick out only the
		// QueueServiceReaper thread that this service created. It then checks that the thread ends
		// within five seconds of stopping.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		QueueService qs = new QueueService(HOST + "TEST.SERVICE.STOP");
		qs.setConnectInterval(100);
		qs.start();
		qs.stopping();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("QueueServiceReaper") && !before.contains(t)) {
				t.join(5000);
				assertFalse(t.isAlive());
			}
		}
	}

	@Test
	public void dataSampleNeedsItsConnectionAndXml() throws Throwable {
		QueueDataSample sample = new QueueDataSample();
		// Without a connection, loadXML throws. With one, a data element with routine openaccount
		// and a tca record loads, while plain text that is not XML throws.
		assertThrows(Exception.class, () -> sample.loadXML("<data routine='openaccount'/>"));
		try (Connection c = DriverManager.getConnection(DB, "sa", "")) {
			sample.setConnection(c);
			assertTrue(sample.loadXML("<data routine='openaccount'><tca><id>1</id></tca></data>"));
			assertThrows(Exception.class, () -> sample.loadXML("TSO"));
		}
	}

	@Test
	public void errorMailGoesThroughQueueMailToMailReceiveAndSmtp() throws Throwable {
		// QUEUE_MAIL and MAIL_RECEIVE name the same queue, so the mail passes from sendMail
		// through MailReceive to SMTP.
		QueueConfig.setConfig("QUEUE_MAIL", new Vector<String>(Arrays.asList(HOST + "TEST.MAIL")));
		QueueConfig.setConfig("MAIL_RECEIVE", HOST + "TEST.MAIL");
		System.setProperty("MAIL_ERROR_TO", "admin@mail.example");
		// the mail's declaration names TIS-620; MailReceive must still read the Thai text as it was sent
		System.setProperty("ENCODING", "TIS-620");
		// MailReceive runs with a 100 ms interval and an empty -f value.
		MailReceive.main(new String[] { "-t", "100", "-f", "" });

		// The text mixes a URL, HTML tags, an ampersand and Thai text, and it must appear
		// unchanged in the body after a line break.
		new QueueService(HOST + "TEST.SERVICE.MAIL").sendMail("http://host/app : broken <b>queue</b> & more สวัสดี");
		assertTrue(smtp.waitForIncomingEmail(15000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("queue_service@queue-host.example", mail.getFrom()[0].toString());
		assertEquals("admin@mail.example", mail.getAllRecipients()[0].toString());
		assertEquals("QueueService : General protection error occured", mail.getSubject());
		// windows-874 covers every TIS-620 character, so decoding with it reads the body as it was
		// sent.
		assertTrue(new String(mail.getInputStream().readAllBytes(), "windows-874").contains("<br>http://host/app : broken <b>queue</b> & more สวัสดี"));
	}

	@Test
	public void forcedErrorMailGoesStraightToSmtp() throws Throwable {
		System.setProperty("MAIL_ERROR_TO", "admin@mail.example");
		// With FORCE_SENDMAIL true, the mail skips the queue and MailReceive, so no queue setting
		// is needed here.
		System.setProperty("FORCE_SENDMAIL", "true");
		new QueueService(HOST + "TEST.SERVICE.MAIL").sendMail("forced");
		assertTrue(smtp.waitForIncomingEmail(15000, 1));
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("forced"));
	}
}
