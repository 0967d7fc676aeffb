/*
 * Listens on a queue and prints each text message it gets. main calls setupMQ, which looks up the
 * shared queue interface by name and gets a receiver from it. setupMQ then turns on queue renewal,
 * registers this object as the listener and starts the receiver. notifyMessage is the callback,
 * and closeMQ closes the receiver and then the interface.
 */
package com.fs.sbad.fixml;

import com.fs.dev.jms.QueueMessageListener;
import com.fs.dev.jms.QueueReceive;
import com.fs.dev.que.SmartQueueInterface;
import com.fs.dev.que.SmartQueueManager;

public class BroadcastFeed implements QueueMessageListener {
    /**
     * setupMQ overwrites this value before any lookup.
     */
    private String smartReceiveName = "TESTQUEUED01";

    private QueueReceive qreceive=null;
    private SmartQueueInterface qi;
    public static void main(String[] args) {
        try {
        	BroadcastFeed jrs = new BroadcastFeed();
            jrs.setupMQ();
          
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
            
    public void waitMQConnected(SmartQueueInterface qi) {
         // Retries at once, with no delay and no limit, until getQueuer returns normally.
         while(true) {
             try {
                 qi.getQueuer();
                 System.out.println("Connection OK");
                 break;
             } catch (Throwable tw) {
                System.out.println("Connection error. Reconnected MQ");    
                tw.printStackTrace();
             }
         } 
    }
	public void setupMQ() {
		try {
            System.out.println("==========SetUp MQ==========");
			smartReceiveName="smartqueuereceive";
		    qi = SmartQueueManager.getSmartQueueInterface(smartReceiveName); 
            qreceive=qi.getReceiver();
			qreceive.setRenewQueue(true);
            qreceive.addQueueMessageListener(this);
			// Any failure in setup is only printed, so qreceive or qi may still be null
			// afterwards.
			qreceive.start();
		}catch(Throwable tw){
			tw.printStackTrace();	
		}
	}

   public void closeMQ() {
      try {
          // If setup failed before qreceive was set, the resulting NullPointerException is caught
          // below, and qi.close is skipped.
          qreceive.close();
          qi.close();
      } catch (Exception ex) {
          ex.printStackTrace();
      }
   }

    public void notifyMessage(String string) {
        System.out.println("Resived message string");
        System.out.println("message string is " + string);
    }

}
