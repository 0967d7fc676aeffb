/*
 * Receives from the queue named by the first argument, or null if there is none, and prints each
 * message prefixed with the listener object.
 */
package com.fs.dev.que;

import com.fs.dev.jms.QueueMessageListener;
import com.fs.dev.jms.QueueReceive;

public class QueueTest implements QueueMessageListener {
	
	public static void main(String[] args) {
		try {
			String lookupName=null;
			if (args.length>0) lookupName=args[0];
			QueueTest qp=new QueueTest();
			QueueReceive qr=new QueueReceive(lookupName);
			qr.addQueueMessageListener(qp);
			qr.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public void notifyMessage(String message) {
		System.out.println(this+" : "+message);
	}
}
