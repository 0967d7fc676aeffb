/*
 * Command-line sender that reads flag/value pairs, prints the resulting settings with the password
 * masked, and sends one text message to a queue. It sends through an IBM MQ JMS client connection
 * built from those settings. With no arguments at all it only prints usage. A JMS failure prints
 * its error code, its message and any linked exception.
 */
import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQQueueConnectionFactory;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

public class MQTest {

	public MQTest()
	{
	}

	public static void main(String[] args)
	{
		try {
			String host = null;
			String channel = null;
			// Default port, replaced only by a -port value.
			int port = 1414;

			String qmanager = null;
			String qname = null;
			// Default CCSID, replaced only by a -ccsid value.
			int ccsid = 874;

			String user = null;
			String password = null;

			// Message body used when -msg is not given.
			String text = "Hello World";

			// Any argument at all takes the send path, so even one unknown flag leads to a send
			// attempt with host, queue manager and queue name still null.
			if(args.length>0) {
				// Every position is tested as a flag, including values, and a later repeat
				// overwrites an earlier one. For example, "-h a -h b" leaves host as "b". A flag
				// given as the last argument has no value and keeps its default.
				for(int i=0;i<args.length;i++) {
					String para = args[i];
					if(para.equalsIgnoreCase("-h")) {
						if(args.length>i+1)
							host = args[i+1];
					}
					else if(para.equalsIgnoreCase("-u")) {
						if(args.length>i+1)
							user = args[i+1];
					}
					else if(para.equalsIgnoreCase("-p")) {
						if(args.length>i+1)
							password = args[i+1];
					}
					else if(para.equalsIgnoreCase("-ch")) {
						if(args.length>i+1)
							channel = args[i+1];
					}
					else if(para.equalsIgnoreCase("-qm")) {
						if(args.length>i+1)
							qmanager = args[i+1];
					}
					else if(para.equalsIgnoreCase("-qn")) {
						if(args.length>i+1)
							qname = args[i+1];
					}
					else if(para.equalsIgnoreCase("-msg")) {
						if(args.length>i+1)
							text = args[i+1];
					}
					else if(para.equalsIgnoreCase("-port")) {
						// A non-numeric value throws NumberFormatException, which the generic
						// catch below prints before anything is sent.
						if(args.length>i+1)
							port = Integer.parseInt(args[i+1]);
					}
					else if(para.equalsIgnoreCase("-ccsid")) {
						if(args.length>i+1)
							ccsid = Integer.parseInt(args[i+1]);
					}
				}

				System.out.println("context host = " + host);
				System.out.println("channel = " + channel);
				System.out.println("port = " + port);

				System.out.println("queue manager = " + qmanager);
				System.out.println("queue name = " + qname);

				System.out.println("ccsid = " + ccsid);

				System.out.println("user = " + user);
				// Only whether a password was given is shown: asterisks when set, null otherwise.
				System.out.println("password = " + (password != null ? "****" : null));

				MQQueueConnectionFactory factory = new MQQueueConnectionFactory();
				// client transport over TCP/IP
				factory.setTransportType(1);
				factory.setCCSID(ccsid);
				factory.setHostName(host);
				factory.setChannel(channel);
				factory.setPort(port);

				factory.setQueueManager(qmanager);
				
				// User and password may be null when -u or -p were omitted.
				QueueConnection connection = factory.createQueueConnection(user,password);
				// Non-transacted session, so the send takes effect without a commit.
				QueueSession session = connection.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);

				Queue queue = session.createQueue(qname);
				// target a non-JMS (plain MQ) client
				((MQQueue)queue).setTargetClient(1);
				QueueSender sender = session.createSender(queue);

				TextMessage message = session.createTextMessage(text);
				sender.send(message);
				
				System.out.println("send ["+text+"] success ...");
			}
			else {
				System.out.println("USAGE " + MQTest.class);
				System.out.println("	-h host");
				System.out.println("	-u user");
				System.out.println("	-p password");
				System.out.println("	-qm queue manager");
				System.out.println("	-qn queue name");
				System.out.println("	-ch channel");
				System.out.println("	-port port number");
				System.out.println("	-ccsid ccsid");
				System.out.println("	-msg message");
			}
		}
		catch (JMSException ex) {
			ex.printStackTrace();
			// JMSException.getErrorCode carries the provider's error code, which the stack trace
			// alone may not show.
			System.out.println("ERROR CODE : " + ex.getErrorCode() + ", MESSAGE : " + ex.getLocalizedMessage());
			// The linked exception holds the provider-level cause of the JMS failure, when there
			// is one.
			if (ex.getLinkedException() != null) {
				ex.getLinkedException().printStackTrace();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
