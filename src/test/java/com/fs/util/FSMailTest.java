package com.fs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

public class FSMailTest {
	private static GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));

	@BeforeAll
	public static void start() {
		smtp.start();
	}

	@AfterAll
	public static void stop() {
		smtp.stop();
	}

	@BeforeEach
	public void purge() throws Exception {
		smtp.purgeEmailFromAllMailboxes();
	}

	@Test
	public void sendMailDeliversToEveryRecipient() throws Exception {
		FSMail mail = new FSMail();
		// The protocol is given as the JavaMail property name under which the server host is set.
		mail.setProtocol("mail.smtp.host");
		mail.setMailserver("127.0.0.1");
		mail.setSender("sender@mail.example");
		// Two comma-separated TO addresses plus one CC address make three deliveries, which is why
		// the wait below asks for 3.
		mail.setReciever("one@mail.example,two@mail.example");
		mail.setRecieverCC("cc@mail.example");
		mail.setSubject("Subject line");
		mail.setMessage("<p>Body</p>");
		assertTrue(mail.sendMail());
		// GreenMail counts one received message per recipient, and this returns false if fewer
		// than three arrive within 15 seconds.
		assertTrue(smtp.waitForIncomingEmail(15000, 3));
		MimeMessage got = smtp.getReceivedMessages()[0];
		assertEquals("Subject line", got.getSubject());
		assertEquals(2, got.getRecipients(Message.RecipientType.TO).length);
		assertEquals("cc@mail.example", got.getRecipients(Message.RecipientType.CC)[0].toString());
		assertEquals("<p>Body</p>", GreenMailUtil.getBody(got));
	}

	@Test
	public void mailReceiveSendsAMailWhoseXmlNamesADtd() throws Exception {
		// the DTD is not fetched: the mail is read and sent all the same
		new MailReceive().notifyMessage("<!DOCTYPE mail SYSTEM \"mail.dtd\"><mail><mailserver>127.0.0.1</mailserver>"
				+ "<protocol>mail.smtp.host</protocol><from>queue@mail.example</from><to>admin@mail.example</to>"
				+ "<subject>With a DTD</subject><msg>body</msg></mail>");
		assertTrue(smtp.waitForIncomingEmail(15000, 1));
		assertEquals("With a DTD", smtp.getReceivedMessages()[0].getSubject());
	}

	@Test
	public void mainSendsToTheConfiguredMailServer() throws Exception {
		// The property is set before main runs and stays set for the rest of the JVM; main is
		// expected to send its fixed test mail to this server.
		System.setProperty("mailserver", "127.0.0.1");
		FSMail.main(new String[0]);
		assertTrue(smtp.waitForIncomingEmail(15000, 1));
		assertEquals("Testing Send Mail", smtp.getReceivedMessages()[0].getSubject());
	}
}
