package com.fs.dev.jms.plug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Random;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Command-line JMS client: sends text requests to the "client.messages" queue and prints the
 * replies that arrive on its own temporary queue. The constructor runs the whole session and
 * blocks on keyboard input.
 */
public class ActiveClient  implements MessageListener {
private static int ackMode = Session.AUTO_ACKNOWLEDGE;
private static String clientQueueName = "client.messages";
private MessageProducer producer;
private boolean transacted = false;

	public ActiveClient() {

		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("tcp://localhost:61616");

		try {
			Connection connection = connectionFactory.createConnection();
			connection.start();
			
			Session session = connection.createSession(transacted, ackMode);
			
			Destination adminQueue = session.createQueue(clientQueueName);

			
			//Setup a message producer to send message to the queue the server is consuming from
			this.producer = session.createProducer(adminQueue);
			// Non-persistent requests are not kept by the broker across a restart.
			this.producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

			//Create a temporary queue that this client will listen for responses on then create a consumer
			//that consumes message from this temporary queue
			Destination tempDest = session.createTemporaryQueue();
			// The temporary queue lives only as long as this connection, so replies sent after
			// exit have nowhere to go.
			MessageConsumer responseConsumer = session.createConsumer(tempDest);

			//This class will handle the messages to the temp queue as well
			responseConsumer.setMessageListener(this);

			//Now create the actual message you want to send
			TextMessage txtMessage = session.createTextMessage();
			txtMessage.setText("CorrelationProtocol");

			//Set the reply to field to the temp queue you created above, this is the queue the server
			//will respond to
			txtMessage.setJMSReplyTo(tempDest);

			//Set a correlation ID so when you get a response you know which sent message the response is for
			String correlationId = createRandomString() ;
			
			txtMessage.setStringProperty("type","request");
			txtMessage.setStringProperty("id",correlationId);
			// Each request gets a fresh random id, stored both as the "id" property and as the JMS
			// correlation ID.
			txtMessage.setJMSCorrelationID(correlationId);
			// Echoes the properties just set, e.g. type=request and id=<hex>.
			Enumeration en =  txtMessage.getPropertyNames();
			while(en.hasMoreElements()){
				String key = (String)en.nextElement();
				System.out.println(key+"="+txtMessage.getStringProperty(key));
			}
			this.producer.send(txtMessage);

			System.out.println("Type 'bye' or 'quit' to exit");
			/********************************************************************************
			 * accept keyboard command
			 ********************************************************************/

			  BufferedReader rd = new BufferedReader(new InputStreamReader(System.in));
			  System.out.print("CMD>");
			  String cmd = rd.readLine();
			  // readLine returns null at end of input, which ends the loop just like "bye" or
			  // "quit".
			  while(cmd!=null && !cmd.equalsIgnoreCase("bye") && !cmd.equalsIgnoreCase("quit")){
			  try{
				  // Blank or whitespace-only lines are not sent.
				  if(cmd.trim().length()>0){

					  txtMessage = session.createTextMessage();
					  txtMessage.setText(cmd);
					  txtMessage.setJMSReplyTo(tempDest);
					  correlationId = createRandomString() ;
					  txtMessage.setStringProperty("type","request");
					  txtMessage.setStringProperty("id",correlationId);
					  txtMessage.setJMSCorrelationID(correlationId);
					  this.producer.send(txtMessage);
				  }
							
}catch (Exception ex){
		    // A failed send is only printed; the prompt keeps going.
		    ex.printStackTrace();
		  }
		  System.out.print("CMD>");
		  cmd = rd.readLine();
		  }

			// Exits the JVM without closing the connection; the listener stops with it.
			System.exit(0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hex of a random 64-bit value, without leading zeros, 1 to 16 characters; e.g. -1 gives
	 * "ffffffffffffffff". Ids are not checked for uniqueness.
	 */
	private String createRandomString() {
		Random random = new Random();
		long randomLong = random.nextLong();
		return Long.toHexString(randomLong);

	}

	@Override
	public void onMessage(Message message) {
		String messageText = null;
		try {
			if (message instanceof TextMessage) {
				TextMessage textMessage = (TextMessage) message;
				messageText = textMessage.getText();
				System.out.println("messageText = " + messageText);
			}
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		new ActiveClient();
	}
}
