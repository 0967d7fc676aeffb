/*
 * Command-line smoke test that starts a QueueReceive on the lookup name from the first argument,
 * or null without one, and prints each message delivered to its notifyMessage callback.
 */
package com.fs.dev.jms;

public class QueueTest implements QueueMessageListener {
	public static void main(String[] args) {
		try {
			String lookupName = null;
			if (args.length > 0) {
				lookupName = args[0];
			}
			QueueTest qp = new QueueTest();
			QueueReceive qr = new QueueReceive(lookupName);
			qr.addQueueMessageListener(qp);
			qr.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void notifyMessage(String message) {
		System.out.println(this + " : " + message);
	}
}
