/*
 * Sends messages to a queue through a QueuerInterface obtained by lookup, and keeps that queuer
 * usable across connection failures. Construction resolves a lookup name and looks it up. It
 * prefers an explicit name, then the service-name mapping from QueueConfig, then the context
 * default. After the lookup this object registers as the connection's ExceptionListener. A JMS
 * connection error triggers tryingCreate, which calls recreate up to round times. Each call swaps
 * in a fresh queuer built from the old context, closes the old one and re-registers the listener.
 * The send methods delegate to whichever queuer is current and print the elapsed time.
 */
package com.fs.dev.jms;

import java.io.Serializable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;

public class QueueSend implements Serializable, ExceptionListener {
	protected QueuerInterface queuer;
	private String lookupName;
	private String serviceName;

	private int timeInterval = 2000;
	private boolean renewQueue = false;

	/**
	 * Maximum number of reconnect attempts made after one connection error.
	 */
	private int round = 99; // queueRetry
	private String queueType = null;

	public QueueSend() {
		initialize();
	}
	/**
	 * Adopts an existing queuer instead of looking one up. The names are copied from its context
	 * so that getLookupName and a later recreate see them.
	 */
	public QueueSend(QueuerInterface queuer) {
		this.queuer = queuer;
		if (this.queuer != null) {
			QueueContextInterface context = queuer.getContext();
			if (context != null) {
				if (context.getQueueName() != null) {
					lookupName = "jms://" + context.getQueueName();
				}
				if (context.getServiceName() != null) {
					serviceName = context.getServiceName();
				}
				if (context.getType() != null) {
					queueType = context.getType();
				}
			}
		}
		detectException();
	}
	public QueueSend(String lookupName) {
		this(lookupName, null, null);
	}
	public QueueSend(String lookupName, String serviceName) {
		this(lookupName, serviceName, null);
	}
	public QueueSend(String lookupName, String serviceName, String queueType) {
		this.lookupName = lookupName;
		this.serviceName = serviceName;
		this.queueType = queueType;
		initialize();
	}

	/**
	 * The first two bare arguments are the lookup name and the text, and flags may override them.
	 * For "-svc ORDER -msg hi", args[1] first sets the text to ORDER, then -msg replaces it with
	 * hi.
	 */
	public static void main(String[] args) {
		try {
			String lookupName = null;
			String text = null;
			String serviceName = null;
			boolean strformat = false;
			if (args.length > 0) {
				if (!args[0].startsWith("-")) lookupName = args[0];
				if (args.length > 1) text = args[1];
				for (int i = 0, isz = args.length; i < isz; i++) {
					String para = args[i];
					if (para.equalsIgnoreCase("-look")) {
						if (args.length > i + 1) {
							lookupName = args[i + 1];
						}
					}
					else if (para.equalsIgnoreCase("-msg")) {
						if (args.length > i + 1) {
							text = args[i + 1];
						}
					}
					else if (para.equalsIgnoreCase("-svc")) {
						if (args.length > i + 1) {
							serviceName = args[i + 1];
						}
					}
					else if (para.equalsIgnoreCase("-str")) {
						strformat = true;
						if (args.length > i + 1) {
							strformat = Boolean.valueOf(args[i + 1]).booleanValue();
						}
					}
				}
			}
			else {
				System.out.println("USAGE " + QueueSend.class);
				System.out.println("\t-look lookup-name ex. jms://qserver:qport/qname");
				System.out.println("\t-msg message");
				System.out.println("\t-svc service name");
			}

			if (text != null) {
				// When a service name is given the lookup name is dropped, so createQueuer
				// resolves the queue through the service mapping instead.
				QueueSend qs = new QueueSend(serviceName == null ? lookupName : null, serviceName);
				if (!strformat) {
					qs.send(text);
				}
				else {
					// -str selects sendMessage, whose timing line reports a byte message, rather
					// than plain send.
					qs.sendMessage(text);
				}
				System.out.println("send to " + qs.getLookupName() + " success ...");
			}
		}
		catch (Exception ex) {
			// ex by send
			// JMSException
			ex.printStackTrace();
			System.out.println("send error : " + ex.getMessage());
		}
		catch (Throwable ex) {
			// ex by lookup
			ex.printStackTrace();
			System.out.println("send error : " + ex.getMessage());
		}
		// Exits after both success and failure, which also ends any threads the JMS client
		// started.
		System.exit(0);
	}

	/**
	 * Swallows every failure after printing it, so a failed lookup leaves queuer null and the send
	 * methods then throw NullPointerException.
	 */
	private void initialize() {
		try {
			queuer = createQueuer();
			detectException();
		}
		catch (JMSException ex) {
			// ex by createQueuer()
			ex.printStackTrace();
			System.out.println("ERROR CODE : " + ex.getErrorCode() + ", MESSAGE : " + ex.getLocalizedMessage());
			if (ex.getLinkedException() != null) {
				ex.getLinkedException().printStackTrace();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	protected QueuerInterface createQueuer() throws Throwable {
		return createQueuer(null);
	}
	/**
	 * The resolved lookup name is stored in the field, so later recreate calls reuse it without
	 * consulting the mapping or the default again. A supplied context keeps its own type.
	 */
	protected QueuerInterface createQueuer(QueueContextInterface ctx) throws Throwable {
		long st1 = System.currentTimeMillis();
		if (ctx == null) {
			ctx = new QueueContext();
			if (getQueueType() != null) ctx.setType(getQueueType());
		}
		if (lookupName == null && serviceName != null) {
			lookupName = getQueueMapper(serviceName);
		}
		if (lookupName == null) lookupName = QueueContext.getDefaultLookupName();
		System.out.println("send to service = " + serviceName + ", lookup name = " + lookupName + ", context = " + ctx);
		QueuerInterface result = (QueuerInterface) ctx.lookup(lookupName);
		long st2 = System.currentTimeMillis();
		System.out.println(new StringBuffer().append("queue initialize response time ").append(st2-st1).toString());
		return result;
	}
	/**
	 * Without this registration, connection errors would never reach onException and no reconnect
	 * would happen.
	 */
	protected void detectException() {
		try {
			if (queuer != null) queuer.getQueueConnection().setExceptionListener(this);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		}
		catch (Exception ex) {
			// Throw exception by close() Empty.
		}
	}
	protected String getQueueMapper(String serviceName) {
		if (serviceName != null) {
			return (String) QueueConfig.getConfig(serviceName);
		}
		return null;
	}
	/**
	 * Each attempt sleeps the interval first, so the defaults give up to 99 attempts spaced 2000
	 * ms apart. A count of zero or less makes no attempt.
	 */
	protected void tryingCreate(int count) {
		// retry recreating the queuer, quit when success
		boolean success = false;
		for (int i = 0; i < count && !success; i++) {
			try {
				Thread.sleep(getInterval());
				recreate();
				success = true;
			}
			catch (Throwable ex) {
				// recreate()
				success = false;
				ex.printStackTrace();
			}
		}
	}

	public void close() throws Exception {
		if (queuer != null) queuer.close();
	}
	public int getInterval() {
		return timeInterval;
	}
	public String getLookupName() {
		return lookupName;
	}
	public String getQueueType() {
		return queueType;
	}
	public int getRound() {
		return round;
	}
	public boolean isRenewQueue() {
		return renewQueue;
	}
	// ExceptionListener
	public void onException(JMSException exception) {
		// recreate ...
		tryingCreate(getRound());
	}
	// QueueReceive override
	public void recreate() throws Throwable {
		// Synchronized so that concurrent error callbacks swap queuers one after another. The new
		// queuer is created before the old one is closed, so a failed lookup leaves the old one in
		// place.
		synchronized (this) {
			try {
				QueuerInterface old = queuer;
				queuer = createQueuer(old == null ? null : old.getContext());
				if (old != null) old.close();
				detectException();
			}
			catch (Throwable ex) {
				throw ex;
			}
		}
	}
	public void send(Message message) throws Exception {
		if (queuer == null) throw new NullPointerException("Queue sender null");
		long st1 = System.currentTimeMillis();
		if (queuer != null) queuer.send(message);
		long st2 = System.currentTimeMillis();
		System.out.println(new StringBuffer().append("send message response time ").append(st2-st1).toString());
	}
	public void send(String text) throws Exception {
		if (queuer == null) throw new NullPointerException("Queue sender null");
		long st1 = System.currentTimeMillis();
		if (queuer != null) {
			queuer.send(text);
			long st2 = System.currentTimeMillis();
			System.out.println(new StringBuffer().append("send message response time ").append(st2-st1).toString());
		}
		else {
			System.out.println("queue context : " + queuer);
		}
	}
	public void sendMessage(String text) throws Exception {
		if (queuer == null) throw new NullPointerException("Queue sender null");
		long st1 = System.currentTimeMillis();
		if (queuer != null) {
			queuer.sendMessage(text);
			long st2 = System.currentTimeMillis();
			System.out.println(new StringBuffer().append("send byte message response time ").append(st2-st1).toString());
		}
		else {
			System.out.println("queue context : " + queuer);
		}
	}
	public void setInterval(int interval) {
		timeInterval = interval;
	}
	public void setQueueType(String type) {
		queueType = type;
	}
	public void setRenewQueue(boolean renew) {
		renewQueue = renew;
	}
	public void setRound(int round) {
		this.round = round;
	}
}
