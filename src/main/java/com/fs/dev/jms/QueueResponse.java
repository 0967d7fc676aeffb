/*
 * Consumes a JMS queue and can answer each message. Every constructor calls init, which attaches
 * this object as the asynchronous listener of a consumer on the queuer's session, so messages
 * arrive through onMessage on the JMS provider's thread while run only idles. onMessage passes
 * text messages to the print, listener and launcher hooks inherited from QueueReceive. recreate
 * rebuilds the connection in the superclass and then reruns init, because the old consumer
 * belonged to the discarded session. main wires up a command-line replier that echoes each text
 * back through the queuer's response call.
 */
package com.fs.dev.jms;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

public class QueueResponse extends QueueReceive {
	public QueueResponse() {
		init();
	}
	public QueueResponse(QueuerInterface queuer) {
		super(queuer);
		init();
	}
	public QueueResponse(String lookupName) {
		super(lookupName);
		init();
	}
	public QueueResponse(String lookupName, String serviceName) {
		super(lookupName, serviceName);
		init();
	}
	public QueueResponse(String lookupName, String serviceName, String queueType) {
		super(lookupName, serviceName, queueType);
		init();
	}

	/**
	 * Flags take their value from the following argument and are ignored when they come last, and
	 * a bare first argument is the lookup name. With no arguments usage() is called and a receiver
	 * is still built from the defaults, with queue type REPLYER.
	 */
	public static void main(String[] args) {
		try {
			String lookupName = null;
			String launcher = null;
			String serviceName = null;
			boolean oneStop = false;
			boolean renew = false;
			boolean closed = false;
			int round = 999;
			int interval = 0;
			int timer = 0;
			String dir = null;
			String fileName = "queue_receive.xml";
			String queueType = "REPLYER";

			if (args.length > 0) {
				if (!args[0].startsWith("-")) lookupName = args[0];
				for (int i = 0, isz = args.length; i < isz; i++) {
					String para = args[i];
					if (para.equalsIgnoreCase("-look")) {
						if (args.length > i + 1) {
							lookupName = args[i + 1];
						}
					}
					else if (para.equalsIgnoreCase("-class")) {
						if (args.length > i + 1) {
							launcher = args[i + 1];
						}
					}
					else if (para.equalsIgnoreCase("-svc")) {
						if (args.length > i + 1) {
							serviceName = args[i + 1];
						}
					}
					else if (para.equalsIgnoreCase("-renew")) {
						// -renew on its own means true. With a following argument it is true only
						// for "true" in any case or for "1", so "-renew -dir x" turns it off.
						renew = true;
						if (args.length > i + 1) {
							renew = (args[i + 1].equalsIgnoreCase("true") || args[i + 1].equals("1"));
						}
					}
					else if (para.equalsIgnoreCase("-dir")) {
						if (args.length > i + 1) {
							dir = args[i + 1];
						}
					}
					else if (para.equalsIgnoreCase("-f")) {
						if (args.length > i + 1) {
							fileName = args[i + 1];
						}
					}
					else if (para.equalsIgnoreCase("-onestop")) {
						oneStop = true;
					}
					else if (para.equalsIgnoreCase("-t")) {
						if (args.length > i + 1) {
							// A non-numeric value throws NumberFormatException, which the outer
							// catch prints before anything is started.
							interval = Integer.parseInt(args[i + 1]);
						}
					}
					else if (para.equalsIgnoreCase("-ct")) {
						if (args.length > i + 1) {
							timer = Integer.parseInt(args[i + 1]);
						}
					}
					else if (para.equalsIgnoreCase("-r")) {
						if (args.length > i + 1) {
							round = Integer.parseInt(args[i + 1]);
						}
					}
					else if (para.equalsIgnoreCase("-co")) {
						closed = true;
						if (args.length > i + 1) {
							closed = (args[i + 1].equalsIgnoreCase("true") || args[i + 1].equals("1"));
						}
					}
					else if (para.equalsIgnoreCase("-qt")) {
						if (args.length > i + 1) {
							queueType = args[i + 1];
						}
					}
					else if (para.equalsIgnoreCase("-qt")) {
						if (args.length > i + 1) {
							queueType = args[i + 1];
						}
					}
				}
			}
			else {
				usage();
			}
			final QueueResponse qr = new QueueResponse(lookupName, serviceName, queueType);
			qr.setOneStop(oneStop);
			qr.setLauncher(launcher);
			qr.setRenewQueue(renew);
			qr.setRound(round);
			qr.setCloseWhenOver(closed);
			// Zero or negative interval and timer values keep the superclass defaults instead of
			// overriding them.
			if (interval > 0) qr.setInterval(interval);
			if (timer > 0) qr.setConnectInterval(timer);
			if (dir != null) qr.setDirectory(dir);
			qr.logging(fileName);
			System.out.println("consuming from " + qr.getLookupName());
			qr.addReceiveMessageListener(new ReceiveMessageListener() {
				public void notifyMessage(MessageEvent event) {
					Message message = event.getMessage();
					System.out.println("notify message : " + message);
					try {
						// Replies with the received text prefixed by "Auto response : ". The cast
						// assumes a TextMessage, and any failure is printed without stopping the
						// receiver.
						qr.getQueuer().response(message, "Auto response : " + ((TextMessage) message).getText());
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			qr.start();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Creates the consumer on the queuer's current session and queue. A JMS failure is printed and
	 * leaves the object without a listener rather than failing construction.
	 */
	private void init() {
		try {
			QueuerInterface qer = getQueuer();
			if (qer != null && qer.getQueueSession() != null) {
				MessageConsumer consumer = qer.getQueueSession().createConsumer(qer.getQueue());
				if (consumer != null) consumer.setMessageListener(this);
			}
		}
		catch (Exception ex) {
			// ex by QueuerInterface
			// JMSException
			ex.printStackTrace();
		}
	}
	@Override
	public void onMessage(Message message) {
		try {
			// Non-text messages are silently dropped here.
			if (message instanceof TextMessage) {
				TextMessage text = (TextMessage) message;
				print(text.getText());
				if (isDebug()) {
					System.out.println("consuming id=" + message.getJMSCorrelationID() + ":" + text.getText());
				}
				// notification message
				firedMessage(text);
				// notification class handler
				firedLauncher(text);
			}
		} catch (Exception ex) {
			// ex by TextMessage
			// JMSException
			ex.printStackTrace();
		}
	}
	@Override	// By QueueReceive
	public void recreate() throws Throwable {
		super.recreate();
		// This must follow super.recreate so that the new consumer is created on the new session.
		// Without it, messages stop arriving after a reconnect.
		init();
	}
	@Override	// By Runnable
	public void run() {
		try {
			String msg = "";
			while (isRunning()) {
				try {
					// Only an exception from the sleep, such as an interrupt, leads into the
					// recovery branch below. A normal sleep just keeps the thread alive while the
					// listener does the work.
					Thread.sleep(getInterval());
				}
				catch (Exception ex) {
					// The trace is printed only when the exception message changes, so repeated
					// identical failures are logged once.
					if (msg != null && !msg.equals(ex.getMessage())) {
						// message not the same. print again
						ex.printStackTrace();
					}
					msg = ex.getMessage();
					// re-initialize
					if (isRenewQueue()) {
						// A failed reinitialise waits the connect interval before the next loop
						// pass, so retries are spaced out.
						if (! initialize(true)) {
							// wait before the next connect attempt
							try {Thread.sleep(getConnectInterval());} catch (Exception ex2) {}
						}
					}
					if (isOverRetry()) {
						break;
					}
				}
			}
		}
		finally {
			// Cleanup runs however the loop ends. The reaper thread is interrupted, and close
			// errors are swallowed so the log still gets closed.
			if (reaper != null) reaper.interrupt();
			try {
				close();
			}
			catch (Exception ex) {
				// Throw by close
			}
			closeLog();
		}
		if (isDebug()) {
			System.out.println(this.getClass().getName() + " finish process.");
		}
	}
}
