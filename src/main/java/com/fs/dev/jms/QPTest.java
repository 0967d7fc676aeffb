/*
 * Runs a QueueReceive on the lookup name given as the first argument, or null when none, with
 * queue renewal on, and prints each message it is notified of.
 */
package com.fs.dev.jms;

public class QPTest implements QueueMessageListener {

	public static void main(String[] args) {
		try {
			String lookupName = null;
			if(args.length>0) {
				lookupName = args[0];
			}
			QPTest qp = new QPTest();
			QueueReceive qr = new QueueReceive(lookupName);
			qr.setRenewQueue(true);
			qr.addQueueMessageListener(qp);
			qr.start();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public QPTest() {
	}

	public void notifyMessage(String message)
	{
		System.out.println("QPTest : " + message);
	}
}
