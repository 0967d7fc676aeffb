/*
 * Receives text messages from a JMS queue and hands each one to a log file, registered listeners
 * and an optional launcher class named by class name. A worker thread started by start() asks the
 * current queuer for a message and passes it to onMessage. It then sleeps getInterval() before the
 * next read, or stops after one read in one-stop mode. A lost connection reaches onException,
 * which clears connected and rebuilds the queuer through tryingCreate and recreate; a daemon
 * reaper thread also makes one attempt per pass while disconnected. The worker, the reaper and the
 * JMS exception callbacks share the queuer, the connected flag and the log stream, and recreate
 * swaps the queuer under the object's lock.
 */
package com.fs.dev.jms;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * Extends Thread so start() runs run() on its own thread; as an ExceptionListener it is registered
 * on each new queue connection.
 */
public class QueueReceive extends Thread implements Serializable,
		 QueueReceiveInterface, ExceptionListener {
  /**
   * Periodically tries to reconnect while the queue is disconnected.
   */
  class QueueReaper implements Runnable {
    /**
     * The first pass that finds the queue disconnected only clears this flag; every later
     * disconnected pass makes one attempt via tryingCreate(1), which first waits
     * getConnectInterval().
     */
    private boolean first=true;
    public void run() {
      while (true) {
        try {
            if (!connected) {
                if (!first) { tryingCreate(1); }
                first=false;
            }
            // The default reaper interval is 1,800,000 ms, so with defaults a disconnected queue
            // gets an extra attempt about every 30 minutes.
            Thread.sleep(getReaperInterval());
        } catch (InterruptedException ir) {
          // Interrupting the reaper, as start() and run() do, ends this loop; an interrupt landing
          // inside tryingCreate restores the flag, so the next sleep throws and it still ends
          // here.
          break;
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  protected Thread reaper=null;
  protected QueuerInterface queuer;
  /**
   * Set true by a successful initialize or recreate and false by onException; the reaper reads it
   * from its own thread.
   */
  protected boolean connected=false;

  private String lookupName, serviceName;
  private Vector veclist, receivelist;
  private String launcher;
  private boolean debug=true, oneStop=false;
  /**
   * Written through setters from other threads and read by the worker's run loop.
   */
  private volatile boolean running=false, renewQueue=false;
  /**
   * Pause in milliseconds between two receive calls in run().
   */
  private int timeInterval=2000;
  private String directory="";
  private String fileName=null;
  private PrintStream ps=null;
  private SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * reconInterval is the wait before each reconnect attempt and round the number of attempts
   * onException makes, so the defaults allow up to 999 × 3,000 ms, about 50 minutes, of retrying.
   */
  private int reconInterval=3000, round=999;
  private int reaperInterval=1800000;
  /**
   * overRetry is set when a closeWhenOver retry series fails completely; run() then stops at its
   * next receive error.
   */
  private boolean overRetry=false, closeWhenOver=false;
  private String queueType=null;

  public QueueReceive() {
  	this(null,null,null);
  }

  /**
   * Adopts an existing queuer and derives lookupName from its context's queue name; initialize()
   * keeps that queuer because queuer is already set.
   */
  public QueueReceive(QueuerInterface m_queuer) {
    queuer=m_queuer;
    if (queuer!=null) setLookupName("jms://"+queuer.getContext().getQueueName());
    initialize();
  }

  public QueueReceive(String m_lookup) {
  	this(m_lookup,null,null);
  }

  public QueueReceive(String m_lookup, String m_svc) {
  	this(m_lookup,m_svc,null);
  }

  /**
   * The string constructors all land here; initialize() tries to open the log, which does nothing
   * while fileName is null, and creates the queuer, leaving connected false if that fails.
   */
  public QueueReceive(String m_lookup, String m_svc,String m_qt) {
    lookupName=m_lookup;
    serviceName=m_svc;
    queueType=m_qt;
    initialize();
  }

  public static void main(String[] args) {
    try {
      String look=null,onclass=null, svc=null;
      boolean bStop=false, bRenw=false,bClose=false;
      int rnd=999, tout=0, timeout=0;
      String dir=null, flName="queue_receive.xml", qt=null;

      // A first argument without a leading dash is the lookup name; later options can override it,
      // and each option reads the following argument as its value.
      if (args.length>0) {
        if (!args[0].startsWith("-")) look=args[0];
        for(int i=0, isz=args.length;i<isz;i++) {
          String para=args[i];
          if (para.equalsIgnoreCase("-look")) {
            if (args.length>i+1) look=args[i+1];
          }
          else if (para.equalsIgnoreCase("-class")) {
            if (args.length>i+1) onclass=args[i+1];
          }
          else if (para.equalsIgnoreCase("-svc")) {
            if (args.length>i+1) svc=args[i+1];
          }
          else if (para.equalsIgnoreCase("-renew")) {
            // -renew and -co are on when they are the last argument; otherwise the next argument
            // decides, so "-renew -dir x" leaves renewal off because "-dir" is neither "true" nor
            // "1".
            bRenw=true;
            if (args.length>i+1) {
              bRenw=(args[i+1].equalsIgnoreCase("true")||args[i+1].equals("1"));
            }
          }
          else if (para.equalsIgnoreCase("-dir")) {
            if (args.length>i+1) dir=args[i+1];
          }
          else if (para.equalsIgnoreCase("-f")) {
            if (args.length>i+1) flName=args[i+1];
          }
          else if (para.equalsIgnoreCase("-onestop")) {
            bStop=true;
          }
          else if (para.equalsIgnoreCase("-t")) {
            // A non-numeric value throws NumberFormatException, which the outer catch prints, so
            // no receiver starts.
            if (args.length>i+1) tout=Integer.parseInt(args[i+1]);
          }
          else if (para.equalsIgnoreCase("-ct")) {
            if (args.length>i+1) timeout=Integer.parseInt(args[i+1]);
          }
          else if (para.equalsIgnoreCase("-r")) {
            if (args.length>i+1) rnd=Integer.parseInt(args[i+1]);
          }
          else if (para.equalsIgnoreCase("-co")) {
            bClose=true;
            if (args.length>i+1) {
              bClose=(args[i+1].equalsIgnoreCase("true")||args[i+1].equals("1"));
            }
          }
          else if (para.equalsIgnoreCase("-qt")) {
            if (args.length>i+1) qt=args[i+1];
          }
        }
      }
      else {
        // Without arguments the usage text is printed, but a receiver with the default lookup name
        // is still created and started.
        usage();
      }
      QueueReceive qr=new QueueReceive(look,svc,qt);
      qr.setOneStop(bStop);
      qr.setLauncher(onclass);
      qr.setRenewQueue(bRenw);
      qr.setRound(rnd);
      qr.setCloseWhenOver(bClose);
      // Zero or negative values keep the defaults of 2,000 ms and 3,000 ms.
      if (tout>0) qr.setInterval(tout);
      if (timeout>0) qr.setConnectInterval(timeout);
      if (dir!=null) qr.setDirectory(dir);
      // The constructor's initialize ran before a file name was known, so the log is opened here,
      // before the thread starts.
      qr.logging(flName);
      System.out.println("receiving from "+qr.getLookupName());
      qr.start();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  public static void usage() {
    usage(QueueReceive.class);
  }

  public static void usage(Class m_class) {
    System.out.println("USAGE "+m_class);
    System.out.println("\t-look lookup-name ex. jms://qserver:qport/qname");
    System.out.println("\t-class launch-class");
    System.out.println("\t-svc service name");
    System.out.println("\t-t time interval receiving message");
    System.out.println("\t-onestop onestop running");
    System.out.println("\t-dir output directory");
    System.out.println("\t-f service file log");
    System.out.println("\t-renew renew queue connection");
    System.out.println("\t-r number of retrying round");
    System.out.println("\t-co close when over (true/false)");
    System.out.println("\t-ct connection time interval to reconnect queue");
    System.out.println("\t-qt queue type (receiver/replyer)");
    System.out.println("used default context ...");
  }

  private void initialize() {
    initialize(false);
  }

  protected void closeLog() {
    try {
      if (ps!=null) ps.close();
    }
    catch (Exception ex) {}
  }

  protected QueuerInterface createQueuer() throws Throwable {
    return createQueuer(null);
  }

  /**
   * A fresh QueueContext, typed with queueType when set, is built only if none is passed in. A
   * service name takes priority: it is mapped through QueueConfig and overwrites lookupName, and a
   * name that is still null falls back to the default, so getLookupName() shows the name actually
   * used.
   */
  protected QueuerInterface createQueuer(QueueContextInterface m_ctx)
  		throws Throwable {
    if (m_ctx==null) {
      m_ctx= new QueueContext();
      if (getQueueType() != null) { m_ctx.setType(getQueueType()); }
    }
    if (serviceName != null) { lookupName=getQueueMapper(serviceName); }
    if (lookupName == null) { lookupName= QueueContext.getDefaultLookupName(); }
    return (QueuerInterface) m_ctx.lookup(lookupName);
  }

  /**
   * Closes the queuer when the object is garbage-collected; exceptions are dropped.
   */
  protected void finalize() throws Throwable {
    try {
      close();
    }
    catch (Exception ex) {}
  }

  /**
   * Creates a new launcher instance through the no-argument constructor for every message and
   * notifies it only if it is a ReceiveMessageListener; any other class is created and discarded.
   */
  protected void firedLauncher(Message msg) throws Exception {
    if (msg == null) return;
    if (getLauncher()!=null) {
      System.out.println("launch "+getLauncher());
      Object object= Class.forName(getLauncher()).newInstance();
      if (object instanceof ReceiveMessageListener) {
        ReceiveMessageListener qm = (ReceiveMessageListener)object;
        qm.notifyMessage(new MessageEvent(this,msg));
      }
    }
  }

  protected void firedLauncher(MessageEvent event) throws Exception {
    if (event == null) return;
    if (getLauncher()!=null) {
      System.out.println("launch "+getLauncher());
      Object object= Class.forName(getLauncher()).newInstance();
      if (object instanceof ReceiveMessageListener) {
        ReceiveMessageListener qm = (ReceiveMessageListener)object;
        qm.notifyMessage(event);
      }
    }
  }

  /**
   * Uses the same launcher class, but notifies it only when it implements QueueMessageListener;
   * onMessage calls both this and the Message variant, so each text message creates two launcher
   * instances.
   */
  protected void firedLauncher(String msg) throws Exception {
    if (msg == null) return;
    if (getLauncher()!=null) {
      System.out.println("launch "+getLauncher());
      Object object= Class.forName(getLauncher()).newInstance();
      if (object instanceof QueueMessageListener) {
        QueueMessageListener qm= (QueueMessageListener) object;
        qm.notifyMessage(msg);
      }
    }
  }

  /**
   * Copies the listener list under the object's lock and notifies the copy, so a listener that
   * adds or removes listeners during notification does not disturb this loop; each listener gets
   * its own MessageEvent.
   */
  protected void firedMessage(Message msg) {
    if (msg == null) return;
    if (receivelist == null) return;
    Vector aList;
    synchronized(this) {
      aList= (Vector)receivelist.clone();
    }
    for (int i=0, isz=aList.size(); i < isz; i++) {
      ((ReceiveMessageListener) aList.elementAt(i))
        .notifyMessage(new MessageEvent(this, msg));
    }
  }

  protected void firedMessage(MessageEvent event) {
    if (event == null) return;
    if (receivelist == null) return;
    Vector aList;
    synchronized(this) {
      aList= (Vector)receivelist.clone();
    }
    for (int i=0, isz=aList.size(); i < isz; i++) {
      ((ReceiveMessageListener) aList.elementAt(i)).notifyMessage(event);
    }
  }

  /**
   * Listeners in veclist receive the raw text, while the two other variants use receivelist.
   */
  protected void firedMessage(String msg) {
    if (msg == null) return;
    if (veclist == null) return;
    Vector aList;
    synchronized(this) {
      aList= (Vector)veclist.clone();
    }
    for (int i=0, isz=aList.size(); i < isz; i++) {
      ((QueueMessageListener) aList.elementAt(i)).notifyMessage(msg);
    }
  }

  /**
   * Returns whatever QueueConfig holds for the service, cast to String.
   */
  protected String getQueueMapper(String svc) {
    if (svc!=null) return (String)QueueConfig.getConfig(svc);
    return null;
  }

  /**
   * With m_init false an existing queuer is reused, so the call only re-registers the exception
   * listener; with true a new queuer is built on the old context. The old queuer is closed only if
   * a different one replaced it, and any failure is printed and returns false without touching
   * connected.
   */
  protected boolean initialize(boolean m_init) {
    logging();
    try {
      QueueContextInterface ctx=
    		  ((queuer==null) ? null:queuer.getContext());
      QueuerInterface old=queuer;
      if ((m_init)||(queuer == null)) { queuer= createQueuer(ctx); }
      if ((old != null)&&(old != queuer)) { old.close(); }
      if (queuer != null) {
        // Registering this object lets onException react to failures on the new connection.
        queuer.getQueueConnection().setExceptionListener(this);
      }
      return (connected= true);
    }
    catch (JMSException ex) {
      ex.printStackTrace();
      System.out.println("ERROR CODE : "+ex.getErrorCode()+
    		", MESSAGE : "+ex.getLocalizedMessage());
      if (ex.getLinkedException()!=null) {
        ex.getLinkedException().printStackTrace();
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Prefixes each line with the current time in yyyy-MM-dd HH:mm:ss form inside <timing> tags;
   * nothing is written while no log file is open.
   */
  protected void print(String msg) {
    if (msg == null) return;
    if (ps!=null) {
      Date date=new Date(System.currentTimeMillis());
      ps.print("<timing>"+format.format(date)+"</timing>");
      ps.println(msg);
    }
  }

  protected void setOverRetry(boolean b) {
    overRetry=b;
  }

  /**
   * Makes up to rnd attempts, each preceded by a getConnectInterval() sleep, and stops at the
   * first recreate that does not throw. It returns false for a zero or negative rnd, when every
   * attempt fails, or on interrupt, which restores the interrupt flag for the caller.
   */
  protected boolean tryingCreate(int rnd) {
    boolean init=false;
    for (int i=0;i< rnd&&!init;i++) {
      try {
        Thread.sleep(getConnectInterval());
	    recreate();
	    init=true;
      }
      catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        break;
      }
      catch (Throwable ex) {
        init=false;
        ex.printStackTrace();
      }
    }
    return init;
  }

  /**
   * The lists are created on first use; adding the same listener twice makes it get notified
   * twice.
   */
  public void addQueueMessageListener(QueueMessageListener l) {
    if (l == null) return;
    if (veclist==null) {
      veclist = new Vector();
    }
    veclist.addElement(l);
  }

  public void addReceiveMessageListener(ReceiveMessageListener l) {
    if (l == null) return;
    if (receivelist==null) {
      receivelist = new Vector();
    }
    receivelist.addElement(l);
  }

  /**
   * Detaches any message listener from the current receiver; every exception here is ignored.
   */
  public void clear() {
    try {
      if (queuer!=null) {
        queuer.getQueueReceiver().setMessageListener(null);
      }
    }
    catch (Exception ex) {}
  }

  public void close() throws Exception {
    if (queuer!=null) {
      queuer.close();
    }
  }

  public int getConnectInterval() {
    return reconInterval;
  }

  public String getDirectory() {
    return directory;
  }

  public String getFileName() {
    return fileName;
  }

  public int getInterval() {
    return timeInterval;
  }

  public String getLauncher() {
    return launcher;
  }

  public String getLookupName() {
    return lookupName;
  }

  /**
   * Shares the object's lock with recreate, which replaces queuer inside that lock.
   */
  public synchronized QueuerInterface getQueuer() {
    return queuer;
  }

  public int getReaperInterval() {
    return reaperInterval;
  }

  public int getRound() {
    return round;
  }

  public String getQueueType() {
    return queueType;
  }

  public boolean isCloseWhenOver() {
    return closeWhenOver;
  }

  public boolean isDebug() {
    return debug;
  }

  public boolean isOneStop() {
    return oneStop;
  }

  public boolean isOverRetry() {
    return overRetry;
  }

  public boolean isRenewQueue() {
    return renewQueue;
  }

  public boolean isRunning() {
    return running;
  }

  public void logging() {
    logging(getFileName());
  }

  /**
   * Opens the file in append mode only once, so a later call with another name keeps the first
   * stream. The directory is joined without a separator: dir "logs/" and file "queue_receive.xml"
   * give "logs/queue_receive.xml".
   */
  public void logging(String m_file) {
    if ((m_file==null)||(m_file.equals(""))) { return; }
    if (ps==null) {
      try {
        FileOutputStream fileoutput=new FileOutputStream(
                getDirectory()+m_file,true);
        ps=new PrintStream(fileoutput);
        System.out.println("open file : "+getDirectory()+m_file);
      }
      catch (Exception ex) {
    	ex.printStackTrace();
      }
    }
  }

  /**
   * With closeWhenOver, a series of getRound() attempts that all fail sets overRetry so run() ends
   * at its next error. Without it, the result is dropped and connected becomes true only through a
   * successful recreate.
   */
  public void onException(JMSException ex) {
  	this.connected=false;
  	if (isCloseWhenOver()) {
      connected=tryingCreate(getRound());
      setOverRetry(!connected);
      if (isDebug()) {
        System.out.println("exception : "+ex.getMessage()+
      		  ", retrying connected = "+connected);
      }
  	}
  	else {
      tryingCreate(getRound());
  	}
  }

  /**
   * Only TextMessages are handled, and null or other types are ignored. The text is logged and
   * goes to string listeners and the string launcher, then the message goes to event listeners and
   * the Message launcher; an exception in one step skips the later ones.
   */
  public void onMessage(Message message) {
    try {
      if (message instanceof TextMessage) {
        TextMessage text=(TextMessage) message;
        print(text.getText());
        if (isDebug()) {
          System.out.println("incoming id="+
        		  message.getJMSCorrelationID()+":"+text.getText());
        }
        firedMessage(text.getText());
        firedLauncher(text.getText());
        // A TextMessage resolves to the Message overload, which wraps it in a new MessageEvent for
        // each listener.
        firedMessage(text);
        firedLauncher(text);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Builds the replacement on the old queuer's context before closing the old one, so a failed
   * creation leaves the old queuer in place and the Throwable reaches tryingCreate.
   */
  public void recreate() throws Throwable {
    synchronized (this) {
      try {
        QueuerInterface old=queuer;
    	queuer= createQueuer((old == null) ? null:old.getContext());
        if (old != null) { old.close(); }
        if (queuer != null) {
          queuer.getQueueConnection().setExceptionListener(this);
        }
        connected=true;
      }
      catch (Throwable t) {
        throw t;
      }
    }
  }

  /**
   * Removes every string listener; ReceiveMessageListeners in receivelist stay registered.
   */
  public void removeQueueMessageListener() {
    if (veclist==null) return;
    veclist.removeAllElements();
  }

  public void removeQueueMessageListener(QueueMessageListener l) {
    if (veclist==null) return;
    if (veclist.contains(l)) {
      veclist.removeElement(l);
    }
  }

  /**
   * Each pass receives once and dispatches through onMessage, then pauses getInterval() or, in
   * one-stop mode, leaves after the first read. On the way out the reaper is interrupted and the
   * queuer and log are closed.
   */
  public void run() {
    try {
      String old="";
      while (isRunning()) {
        try {
          onMessage(getQueuer().receiveMessage());
          if (!isOneStop()) {
            Thread.sleep(getInterval());
          }
          else {
            break;
          }
        }
        catch (Exception ex) {
	      // Prints a trace only when the error text differs from the previous one, so a repeating
	      // failure is printed once; after an exception with a null message, old is null and later
	      // traces are not printed.
	      if ((old!=null)&&(!old.equals(ex.getMessage()))) {
		    ex.printStackTrace();
          }
          old=ex.getMessage();
          if (isRenewQueue()) {
            // With renewal on, a new queuer is built; if that fails, waiting the connect interval
            // keeps the loop from retrying at once.
            if (!initialize(true)) {
              try { Thread.sleep(getConnectInterval()); } catch (Exception ex2) {}
            }
          }
          // Ends the loop once onException has used up its retries in closeWhenOver mode.
          if (isOverRetry()) break;
        }
      }
    }
    finally {
      if (reaper!=null) {
        reaper.interrupt();
      }
      try { close(); } catch(Exception ex) {}
      closeLog();
    }
    if (isDebug()) {
      System.out.println(this.getClass().getName()+
              " finish process.");
    }
  }

  public void setCloseWhenOver(boolean b) {
    closeWhenOver=b;
  }

  public void setConnectInterval(int m_reconn) {
    reconInterval=m_reconn;
  }

  public void setDebug(boolean b) {
    this.debug=b;
  }

  public void setDirectory(String dir) {
    directory=dir;
  }

  public void setFileName(String flName) {
    this.fileName=flName;
  }

  public void setInterval(int t) {
    timeInterval=t;
  }

  public void setLauncher(String l) {
    this.launcher=l;
  }

  public void setLookupName(String lookup) {
    this.lookupName=lookup;
  }

  public void setOneStop(boolean b) {
    oneStop=b;
  }

  public void setReaperInterval(int m_int) {
    reaperInterval=m_int;
  }

  public void setRenewQueue(boolean b) {
    renewQueue=b;
  }

  public void setRound(int m_rnd) {
    round=m_rnd;
  }

  public void setRunning(boolean b) {
    running=b;
  }

  public void setQueueType(String m_type) {
    queueType=m_type;
  }

  /**
   * running is set before the thread starts so run() enters its loop. Any earlier reaper is
   * interrupted and replaced by a daemon thread, which does not keep the JVM alive, and
   * Thread.start can succeed only once per object.
   */
  public void start() {
    System.out.println("start observing ...");
    setRunning(true);
    if (reaper!=null) {
      reaper.interrupt();
    }
    reaper= new Thread(new QueueReaper(),"QueueReceiveReaper");
    reaper.setDaemon(true);
    reaper.start();
    super.start();
  }

  /**
   * The loop ends after its current receive and pause finish.
   */
  public void stopping() {
    setRunning(false);
  }
}
