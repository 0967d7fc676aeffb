/*
 * Adapts one lazily created queue handle and one lazily created topic handle to the
 * SmartQueueInterface operations, using the connection settings held by the inherited
 * QueueContext. Every queue operation goes through getQueuer, which builds the handle on first use
 * from the queue name and browser flag and caches it in a field. Topic operations do the same
 * through getTopics. The interface methods rethrow any Throwable as a plain Exception. A
 * command-line entry point applies flags to the settings, then either sends one text message or
 * receives one.
 */
package com.fs.dev.que;

import com.fs.dev.jms.QueueBrowse;
import com.fs.dev.jms.QueueContext;
import com.fs.dev.jms.QueueManager;
import com.fs.dev.jms.QueueReceive;
import com.fs.dev.jms.QueueRequest;
import com.fs.dev.jms.QueueResponse;
import com.fs.dev.jms.QueueSend;
import com.fs.dev.jms.QueuerInterface;
import com.fs.dev.jms.TopicManager;
import com.fs.dev.jms.TopicPublish;
import com.fs.dev.jms.TopicSubscribe;
import com.fs.dev.jms.TopicsInterface;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;

public class SmartQueueAdapter extends QueueContext implements SmartQueueInterface {
	/**
	 * Cached queue handle. It stays null until getQueuer first succeeds, and close skips it while
	 * null.
	 */
	protected QueuerInterface queuer = null;
	/**
	 * Cached topic handle, filled only by getTopics. While it is null, close leaves it alone.
	 */
	protected TopicsInterface topics = null;
	
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				String msg = null;
				SmartQueueAdapter sm = new SmartQueueAdapter();
				// Each flag reads its value from the next argument, and a flag in last position
				// with no value is ignored. The loop also visits each value as it advances, and
				// skips it unless the value happens to match a flag name.
				for (int i=0,isz=args.length; i<isz; i++) {
					String para = args[i];
					if (para.equalsIgnoreCase("-url")) {
						if (args.length > (i+1)) {
							sm.setURL(args[i+1]);
						}
					} else if (para.equalsIgnoreCase("-user")) {
						if (args.length > (i+1)) {
							sm.setUser(args[i+1]);
						}
					} else if (para.equalsIgnoreCase("-password")) {
						if (args.length > (i+1)) {
							sm.setPassword(args[i+1]);
						}
					} else if (para.equalsIgnoreCase("-msg")) {
						if (args.length > (i+1)) {
							msg = args[i+1];
						}
					} else if (para.equalsIgnoreCase("-pro")) {
						if (args.length > (i+1)) {
							sm.setProvider(args[i+1]);
						}
					} else if (para.equalsIgnoreCase("-port")) {
						if (args.length > (i+1)) {
							// A non-numeric port or CCSID makes parseInt throw
							// NumberFormatException. The outer catch turns that into exit status
							// 1.
							sm.setPort(Integer.parseInt(args[i+1]));
						}
					} else if (para.equalsIgnoreCase("-channel")) {
						if (args.length > (i+1)) {
							sm.setChannel(args[i+1]);
						}
					} else if (para.equalsIgnoreCase("-ccsid")) {
						if (args.length > (i+1)) {
							sm.setCCSID(Integer.parseInt(args[i+1]));
						}
					} else if (para.equalsIgnoreCase("-qname")) {
						if (args.length > (i+1)) {
							sm.setQueueName(args[i+1]);
						}
					} else if (para.equalsIgnoreCase("-qmname")) {
						if (args.length > (i+1)) {
							sm.setQueueManagerName(args[i+1]);
						}
					} else if (para.equalsIgnoreCase("-service")) {
						if (args.length > (i+1)) {
							sm.setServiceName(args[i+1]);
						}
					}
				}
				// With -msg the program only sends. For example, "-qname Q1 -msg hi" sends "hi"
				// and prints "hi was send.". Without -msg it makes one receive call and prints the
				// result.
				if (msg != null) {
					sm.send(msg);
					System.out.println(msg + " was send.");
				} else {
					String response = sm.receive();
					System.out.println("response = " + response);
				}
			} else {
				usage();
			}
		} catch (Throwable ex) {
			// Any failure, including a bad number or a connection error, prints the stack trace
			// and exits with status 1. A normal run falls through to exit status 0.
			ex.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
	public static void usage() {
		System.out.println("USAGE " + SmartQueueAdapter.class);
		System.out.println("\t-url URL");
		System.out.println("\t-user user");
		System.out.println("\t-password password");
		System.out.println("\t-msg\tmessage");
		System.out.println("\t-pro\tprovider");
		System.out.println("\t-port port number");
		System.out.println("\t-channel\tchannel name");
		System.out.println("\t-ccsid\tCCS ID");
		System.out.println("\t-qname \tqueue name");
		System.out.println("\t-qmname\tqueue manager name");
		System.out.println("\t-service\tservice name");
	}
	/**
	 * The queue handle is closed before the topic handle, so an exception from the queue close
	 * skips the topic close. Neither field is reset to null, so a later getQueuer or getTopics
	 * returns the closed handle instead of building a new one.
	 */
	public void close() throws Exception {
		if (queuer != null) {
			queuer.close();
		}
		if (topics != null) {
			topics.close();
		}
	}
	/**
	 * Reads the queue name and browser flag at the moment of the call. Each direct call builds a
	 * new handle, and only getQueuer caches the result.
	 */
	public QueuerInterface createQueuer() throws Throwable {
		return QueueManager.createQueuer(this, getQueueName(), isBrowser());
	}
	/**
	 * The queue name also serves as the topic name.
	 */
	public TopicsInterface createTopic() throws Throwable {
		return TopicManager.createTopic(this, getQueueName(), isBrowser());
	}
	/**
	 * Each call wraps the single cached queue handle in a new browser object. It does not open a
	 * separate connection.
	 */
	public QueueBrowse getBrowser() throws Throwable {
		return new QueueBrowse(getQueuer());
	}
	/**
	 * If createQueuer throws, the field stays null and the next call tries again. BroadcastFeed's
	 * retry loop depends on this.
	 */
	public QueuerInterface getQueuer() throws Throwable {
		if (queuer == null) {
			queuer = createQueuer();
		}
		return queuer;
	}
	public QueueReceive getReceiver() throws Throwable {
		return new QueueReceive(getQueuer());
	}
    public QueueRequest getRequester() throws Throwable {
    	return new QueueRequest(getQueuer());
    }
    /**
     * Unlike the other accessors, this one prints the failure and returns null instead of
     * throwing, so callers must check for null.
     */
    public MessageProducer getRequestProducer() {
        try {
            return getQueuer().getRequestProducer();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }
    public MessageProducer getResponseProducer() {
        try {
            return getQueuer().getResponseProducer();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }
    public QueueResponse getResponser() throws Throwable {
    	return new QueueResponse(getQueuer());
    }
	public QueueSend getSender() throws Throwable {
		return new QueueSend(getQueuer());
	}
	public TopicPublish getTopicPublish() throws Throwable {
		return new TopicPublish(getTopics());
	}
	public TopicsInterface getTopics() throws Throwable {
		if (topics == null) {
			topics = createTopic();
		}
		return topics;
	}
	public TopicSubscribe getTopicSubscriber() throws Throwable {
		return new TopicSubscribe(getTopics());
	}
    /**
     * Every delegating method below wraps a failure in a new Exception that carries only the
     * cause's message. The original exception type and stack trace are lost.
     */
    @Override
    public String receive() throws Exception {
         try {
             return getQueuer().receive();
         } catch (Throwable ex) {
             throw new Exception(ex.getMessage());
         }
    }
    @Override
    public Message receiveMessage() throws Exception {
         try {
             return getQueuer().receiveMessage();
         } catch (Throwable ex) {
             throw new Exception(ex.getMessage());
         }
    }
    @Override
    public void request(Message message, MessageListener listener) throws Exception {
        try {
            getQueuer().request(message,listener);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage());
        }
    }
    @Override
    public String request(String text) throws Exception {
        try {
            return getQueuer().request(text);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage());
        }
    }
    @Override
    public void request(String text, String correlationID, MessageListener listener) throws Exception {
         try {
             getQueuer().request(text,correlationID,listener);
         } catch (Throwable ex) {
             throw new Exception(ex.getMessage());
         }
    }
    @Override
    public void response(Message incomingMessage, Message outgoingMessage) throws Exception {
        try {
            getQueuer().response(incomingMessage,outgoingMessage);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage());
        }
    }
    @Override
    public void response(Message incomingMessage, String outgoingText) throws Exception {
        try {
            getQueuer().response(incomingMessage,outgoingText);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage());
        }
    }
    @Override
    public void send(Message message) throws Exception {
        try {
            getQueuer().send(message);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage());
        }
    }
    @Override
    public void send(Message incomingMessage, Message outgoingMessage) throws Exception {
        try {
            getQueuer().send(incomingMessage,outgoingMessage);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage());
        }
    }
    @Override
    public void send(Message incomingMessage, String outgoingText) throws Exception {
        try {
            getQueuer().send(incomingMessage,outgoingText);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage());
        }
    }
    @Override
    public void send(String text) throws Exception {
        try {
            getQueuer().send(text);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage());
        }
    }
    @Override
    public void sendMessage(String text) throws Exception {
        try {
            getQueuer().sendMessage(text);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage());
        }
    }
}
