/*
 * Fans one text out to several queues. Targets come from a local list and from the vector that
 * QueueConfig maps the service name to. One QueueSend per lookup name is created on first use and
 * cached in qhat, so repeat sends reuse its connection. compose can create the service's senders
 * ahead of time. autoClose closes each sender right after its send.
 */
package com.fs.dev.jms;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class QueueTransport implements Serializable {
	private String serviceName;
	private Vector qlist;
	private Hashtable qhat;
	private boolean autoClose = false;

	public QueueTransport() {
		// default.. service name
		this("QTRANSPORT");
	}
	public QueueTransport(String serviceName) {
		setServiceName(serviceName);
	}

	public void addQueue(String queueName) {
		// allow add before set
		if (queueName == null || queueName.trim().equals("")) return;
		if (qlist == null) qlist = new Vector();
		qlist.addElement(queueName);
	}
	public void compose() throws Exception {
		if (getServiceName() == null) return;
		// The service's config entry must be a Vector of lookup strings, and any other type fails
		// the cast.
		Vector vec = (Vector) QueueConfig.getConfig(getServiceName());
		if (vec != null) {
			for (int i = 0, isz = vec.size(); i < isz; i++) {
				String lookup = (String) vec.elementAt(i);
				if (lookup == null || lookup.trim().equals("")) continue;
				if (qhat == null) qhat = new Hashtable();
				QueueSend qs = (QueueSend) qhat.get(lookup);
				if (qs == null) {
					qs = new QueueSend(lookup);
					qhat.put(lookup, qs);
				}
			}
		}
		else {
			// if null, do nothing
		}
	}
	public String getServiceName() {
		return serviceName;
	}
	public boolean isAutoClose() {
		return autoClose;
	}
	public static void main(String[] args) {
		try {
			String service = null;
			String text = null;
			if (args.length > 0) {
				service = args[0];
				if (args.length > 1) text = args[1];
				for (int i = 0, isz = args.length; i < isz; i++) {
					String para = args[i];
					if (para.equalsIgnoreCase("-svc")) {
						if (args.length > i + 1) {
							service = args[i + 1];
						}
					}
					else if (para.equalsIgnoreCase("-msg")) {
						if (args.length > i + 1) {
							text = args[i + 1];
						}
					}
				}
				if (text != null) {
					// The default service name from the no-arg constructor is replaced by the
					// parsed one.
					QueueTransport qt = new QueueTransport();
					qt.setServiceName(service);
					qt.send(text);
				}
			}
			else {
				System.out.println("USAGE " + QueueTransport.class);
				System.out.println("\t-svc service-name");
				System.out.println("\t-msg message");
			}
		}
		catch (Exception ex) {
			// ex. send()
			ex.printStackTrace();
		}
	}
	public void removeAllQueues() {
		if (qlist == null) return;
		qlist.removeAllElements();
	}
	public void removeQueue(String queueName) {
		if (queueName == null) return;
		if (qlist == null) return;
		// Removes only the first equal entry.
		qlist.removeElement(queueName);
	}
	/**
	 * Sends to the local list first and then to the service's list, so a lookup that appears in
	 * both receives the text twice.
	 */
	public void send(String text) throws Exception {
		send(text, qlist);
		if (getServiceName() != null) {
			Vector vec = (Vector) QueueConfig.getConfig(getServiceName());
			System.out.println(getServiceName() + " : " + vec);
			send(text, vec);
		}
	}
	protected void send(String text, Vector queues) throws Exception {
		System.out.println("send queues : " + queues);
		// Blank or null text sends nothing.
		if (text == null || text.trim().equals("")) return;
		if (queues != null) {
			for (int i = 0, isz = queues.size(); i < isz; i++) {
				String lookup = (String) queues.elementAt(i);
				if (lookup == null || lookup.trim().equals("")) continue;
				if (qhat == null) qhat = new Hashtable();
				QueueSend qs = (QueueSend) qhat.get(lookup);
				if (qs == null) {
					qs = new QueueSend(lookup);
					qhat.put(lookup, qs);
				}
				// An exception from one queue propagates and leaves the remaining queues in the
				// list unsent.
				qs.send(text);
				System.out.println("send to " + lookup);
				if (isAutoClose()) {
					qs.close();
				}
			}
		}
		else {
			// if null, do nothing
		}
	}
	public void setAutoClose(boolean closed) {
		autoClose = closed;
	}
	/**
	 * Keeps the caller's vector itself, so later addQueue and removeQueue calls change it too.
	 */
	public void setQueueNames(Vector qlist) {
		this.qlist = qlist;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
