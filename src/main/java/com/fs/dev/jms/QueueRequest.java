/*
 * Sends request messages and delivers their replies through a temporary queue. Each constructor
 * lets the superclass set up the queuer, and then init creates a temporary queue on that queuer's
 * session as the reply destination; recreate repeats this after the superclass rebuilds the
 * connection. A request first checks for the queuer, the destination and the request producer. It
 * then attaches a one-shot consumer on the temporary queue, sets JMSReplyTo and sends through the
 * request producer. Text requests get a random hex correlation ID unless one is given.
 */
package com.fs.dev.jms;

import java.util.Random;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

public class QueueRequest extends QueueSend {

  private Destination destination=null;

  public QueueRequest() {
    super();
    init(queuer);
  }

  public QueueRequest(QueuerInterface m_queuer) {
    super(m_queuer);
    init(queuer);
  }

  public QueueRequest(String m_lookup) {
    super(m_lookup);
    init(queuer);
  }

  public QueueRequest(String m_lookup, String m_svc) {
    super(m_lookup,m_svc);
    init(queuer);
  }

  public QueueRequest(String m_lookup, String m_svc, String m_qt) {
	super(m_lookup,m_svc,m_qt);
	init(queuer);
  }

  public static void main(String[] args) {
    try {
      // The queue type defaults to REPLYER, and the second argument is taken as the message even
      // when it is an option name; a later -msg replaces it.
      String look=null,msg=null, svc=null, qt="REPLYER";
      if (args.length>0) {
        if (!args[0].startsWith("-")) look=args[0];
        if (args.length>1) msg=args[1];
        for(int i=0, isz=args.length;i<isz;i++) {
          String para=args[i];
          if (para.equalsIgnoreCase("-look")) {
            if (args.length>i+1) look=args[i+1];
          }
          else if (para.equalsIgnoreCase("-msg")) {
            if (args.length>i+1) msg=args[i+1];
          }
          else if (para.equalsIgnoreCase("-svc")) {
            if (args.length>i+1) svc=args[i+1];
          }
          else if (para.equalsIgnoreCase("-qt")) {
            if (args.length>i+1) qt=args[i+1];
          }
        }
      }
      else {
        System.out.println("USAGE "+QueueRequest.class);
        System.out.println("\t-look lookup-name ex. jms://qserver:qport/qname");
        System.out.println("\t-msg message");
        System.out.println("\t-svc service name");
        System.out.println("\t-qt queue type");
      }
      // Without a message nothing is sent.
      if (msg!=null)  {
        QueueRequest qs=new QueueRequest(look,svc,qt);
        qs.request(msg, new MessageListener() {
          public void onMessage(Message message) {
            try {
              System.out.println(
                      "response after request id="+
                      message.getJMSCorrelationID()+
                      " : "+message);
            }
            catch (Exception ex) {}
            // The first reply ends the whole program.
            System.exit(0);
          }
        });

      }

    }
    catch (Exception ex) {
      ex.printStackTrace();
      System.out.println("error : "+ex.getMessage());
    }
    catch (Throwable ex) {
      ex.printStackTrace();
      System.out.println("error : "+ex.getMessage());
    }
  }

  /**
   * Leaves destination unchanged when there is no queuer or session, or when creation fails;
   * verifyRequest rejects requests while it is null.
   */
  protected void init(QueuerInterface m_queuer) {
    if (m_queuer==null) return;
    if (m_queuer.getQueueSession()!=null) {
      QueueSession session=m_queuer.getQueueSession();
      try {
        destination=session.createTemporaryQueue();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  protected void verifyRequest() throws Exception {
    if( queuer == null ) {
      throw new Exception("Queue disconnected");
    }
    if ((destination==null)||(queuer.getRequestProducer()==null)) {
      throw new Exception("Request destination unavailable");
    }
  }

  /**
   * Hex form of a random 64-bit value: -1 gives ffffffffffffffff, values with leading zero bits
   * give shorter strings, and uniqueness is not checked.
   */
  public String createRandomString() {
    Random random = new Random();
    long randomLong = random.nextLong();
    return Long.toHexString(randomLong);
  }

  public void recreate() throws Throwable {
    super.recreate();
    init(queuer);
  }

  public void request(Message message, MessageListener listener) throws Exception {
    verifyRequest();
    // The consumer is listening before the send, so a reply that comes back quickly is not missed;
    // each request creates its own consumer on the temporary queue.
    final MessageConsumer responseConsumer = queuer.getQueueSession().
    createConsumer(destination);
    // one reply a request: the consumer closes once its reply has come
    responseConsumer.setMessageListener(new MessageListener() {
      public void onMessage(Message message) {
        try {
          listener.onMessage(message);
        }
        finally {
          try { responseConsumer.close(); } catch (Exception ex) {}
        }
      }
    });
    // JMSReplyTo tells the receiving side where to send the reply.
    message.setJMSReplyTo(destination);
    queuer.getRequestProducer().send(message);
  }

  public void request(String msg, MessageListener listener) throws Exception {
    request(msg, createRandomString(),listener);
  }

  public void request(String msg, String correlationId,
		                          MessageListener listener) throws Exception {
    verifyRequest();
    // A null session makes the call return without sending or throwing.
    if( queuer.getQueueSession() != null ) {
      TextMessage message=queuer.getQueueSession().createTextMessage();
      message.setText( msg );
      message.setJMSCorrelationID(correlationId);
      request(message, listener);
    }
  }
}
