/*
 * Runs a thread that pulls messages from a looked-up JMS topic, appends text payloads to an
 * optional log file, and passes each one to registered listeners and an optional launcher class.
 * start() sets the running flag and launches a daemon TopicReaper before the receive loop in run()
 * begins. A lost connection is rebuilt by any of three paths: onException retries recreate() up to
 * round times, run() calls initialize(true) when renewQueue is set, and the reaper retries while
 * connected is false. The topics field is the shared handle that each path replaces. run() ends on
 * stopping(), after one successful receive in one-stop mode, or once overRetry is set.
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
 * this object would be refferred only to use for subscribe message from publisher (topic).
 * refer QueueReceive
 */
public class TopicSubscribe extends Thread implements Serializable,TopicSubscriberInterface, ExceptionListener {

   /**
    * Background retry loop: it checks connected, then sleeps reaperInterval milliseconds. When
    * connected is false it makes one reconnect attempt. It exits when interrupted, which run()
    * does when it finishes and start() does before replacing the reaper.
    */
   class TopicReaper implements Runnable { // reaper connection thread

      /**
       * Cleared only on a pass that finds the connection down, so the first disconnected pass
       * never retries. With the default 1800000 ms interval, the first retry comes about 30
       * minutes after that pass.
       */
      private boolean first = true;

      public void run() {
         for (;;) {
            try {
               if (!connected) {
                  if (!first) // allowed fist time pass & creating topic in previous block 
                     tryingCreate(1); // if disconnect, trying create new topic

                  first = false;
               }
               // An interrupt during tryingCreate sets the flag again, so this sleep throws at
               // once and the loop ends.
               Thread.sleep(getReaperInterval());
            } catch (InterruptedException ie) {
               break;
            } catch (Exception e) {
               // Any other failure is printed and the loop carries on.
               e.printStackTrace();
            }

         }
      }
   }

   private Thread reaper = null;
   /**
    * The active topic handle. initialize(true) and recreate() replace it and close the handle they
    * replace; run() reads it through getTopic().
    */
   protected TopicsInterface topics;

   /**
    * When serviceName is set it overrides lookupName: createTopic resolves it through QueueConfig
    * on every connect and stores the result back in lookupName.
    */
   private String lookupName, serviceName;
   /**
    * Listeners notified by firedMessage. The list is created by the first addQueueMessageListener
    * and may hold duplicates.
    */
   private Vector veclist;
   private String launcher; // launch class for each receiving message when is necessary.
   /**
    * running gates the loop in run(); oneStop makes run() exit after the first successful receive;
    * renewQueue makes a receive failure call initialize(true).
    */
   private volatile boolean debug = true, oneStop = false, running = false, renewQueue=false;

   /**
    * Milliseconds that run() sleeps between receives.
    */
   private int timeInterval = 2000;
   private String directory = "", fileName = null;
   private PrintStream ps = null;
   private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   /**
    * reconInterval is slept before each reconnect attempt; reaperInterval is slept between reaper
    * checks.
    */
   private int reconInterval = 3000;
   private int reaperInterval = 1800000;

   /**
    * Passed on by createTopic() with no argument; when it is null, a new QueueContext is built for
    * the lookup.
    */
   private QueueContextInterface context = null;
   /**
    * Set false by onException and true by each successful initialize or recreate; the reaper polls
    * it.
    */
   private boolean connected = false;
   /**
    * Reconnect attempts per onException call. With the 3000 ms default interval, 999 failed
    * attempts spend about 2997 seconds sleeping.
    */
   private int round = 999;
   /**
    * With closeWhenOver on, onException sets overRetry when every round fails, and run() then
    * exits at its next receive failure.
    */
   private boolean overRetry = false, closeWhenOver = false;

   /**
    * Every constructor connects at once through initialize(), so the lookup or service name must
    * be given here. Setters for those values only affect later reconnects.
    */
   public TopicSubscribe() {
      initialize();
   }

   public TopicSubscribe(String lookupString) {
      lookupName = lookupString;
      initialize();
   }

   public TopicSubscribe(String lookupString, String serviceName) {
      lookupName = lookupString;
      this.serviceName = serviceName;
      initialize();
   }

   /**
    * Uses the given handle as it is: because topics is already set, initialize does no lookup and
    * only registers the exception listener.
    */
   public TopicSubscribe(TopicsInterface queue) {
      topics = queue;
      initialize();
   }

   /**
    * Command-line entry point: it parses flags, configures an instance and starts it. With no
    * arguments it prints usage and still starts, using the default lookup name.
    */
   public static void main(String[] arg) {
      try {
         String lookup = null, launch = null, sServiceName = null;
         boolean oneStop = false, pRenew = false, pCloseWhenOver = false;
         int pRound = 999, pInterval = 0, pInterval2 = 0;
         String dir = null, fileName = "queue_receive.xml";
         if (arg.length > 0) {
            // A first argument without a dash is the lookup name; a later -look still overrides
            // it.
            if (!arg[0].startsWith("-")) lookup = arg[0];
            int argLen = arg.length;
            // The loop also visits each flag's value, which only matters when that value equals a
            // flag name.
            for (int i = 0; i < argLen; i++) {
               String para = arg[i];

               if (para.equalsIgnoreCase("-look")) {
                  if (arg.length > i + 1)
                     lookup = arg[i + 1];
               } else if (para.equalsIgnoreCase("-class")) {
                  if (arg.length > i + 1)
                     launch = arg[i + 1];
               } else if (para.equalsIgnoreCase("-svc")) {
                  if (arg.length > i + 1)
                     sServiceName = arg[i + 1];
               } else if (para.equalsIgnoreCase("-renew")) {
                  // -renew on its own means true, but any argument after it decides: "-renew -dir
                  // logs" gives false, because "-dir" is neither "true" nor "1".
                  pRenew = true;
                  if (arg.length > i + 1)
                     pRenew = (arg[i + 1].equalsIgnoreCase("true") || arg[i + 1].equals("1"));
               } else if (para.equalsIgnoreCase("-dir")) {
                  if (arg.length > i + 1)
                     dir = arg[i + 1];
               } else if (para.equalsIgnoreCase("-f")) {
                  if (arg.length > i + 1)
                     fileName = arg[i + 1];
               } else if (para.equalsIgnoreCase("-onestop")) {
                  oneStop = true;
               } else if (para.equalsIgnoreCase("-t")) {
                  // A non-numeric value throws NumberFormatException, caught below, so the program
                  // ends without starting.
                  if (arg.length > i + 1)
                     pInterval = Integer.parseInt(arg[i + 1]);
               } else if (para.equalsIgnoreCase("-ct")) {
                  if (arg.length > i + 1)
                     pInterval2 = Integer.parseInt(arg[i + 1]);
               } else if (para.equalsIgnoreCase("-r")) {
                  if (arg.length > i + 1)
                     pRound = Integer.parseInt(arg[i + 1]);
               } else if (para.equalsIgnoreCase("-co")) {
                  // Same rule as -renew: a following argument other than "true" or "1" turns it
                  // off.
                  pCloseWhenOver = true;
                  if (arg.length > i + 1)
                     pCloseWhenOver = (arg[i + 1].equalsIgnoreCase("true") || arg[i + 1].equals("1"));
               }
            }
         } else
            usage();

         TopicSubscribe rceQ = new TopicSubscribe(lookup, sServiceName);

         rceQ.setOneStop(oneStop);
         rceQ.setLauncher(launch);
         rceQ.setRenewQueue(pRenew);
         rceQ.setRound(pRound);
         rceQ.setCloseWhenOver(pCloseWhenOver);
         // Zero or negative values are ignored, keeping the 2000 ms and 3000 ms defaults.
         if (pInterval > 0)
            rceQ.setInterval(pInterval);
         if (pInterval2 > 0)
            rceQ.setConnectInterval(pInterval2);
         if (dir != null)
            rceQ.setDirectory(dir);

         // The file name is only known here, not at construction, so the log opens now. The path
         // is the directory plus this name, so "-dir logs/" gives "logs/queue_receive.xml".
         rceQ.logging(fileName);
         System.out.println("receiving topic from " + rceQ.getLookupName());
         // Calls the overriding start(), which also launches the reaper.
         rceQ.start();
      } catch (Exception e) {
         e.printStackTrace();
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   public static void usage() {
      System.out.println("USAGE " + TopicSubscribe.class);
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
      System.out.println("used default context ...");
   }

   private void initialize() {
      initialize(false);
   }

   /**
    * With renew true, it looks up a new handle using the old handle's context and closes the old
    * one; otherwise it only looks up when no handle exists. On success it returns true and marks
    * connected. Any failure is printed and false is returned, leaving connected unchanged.
    */
   private boolean initialize(boolean renew) {
      // Uses the fileName field, which is null during construction, so this only has an effect on
      // later calls after setFileName.
      logging();

      try {
         QueueContextInterface tContext = (this.topics == null) ? null : this.topics.getContext();
         TopicsInterface old = this.topics;
         if (renew || this.topics == null)
            this.topics = createTopic(tContext);
         if (old != null && old != this.topics)
            old.close(); // the replaced connection

         // Registering this object sends a lost connection to onException.
         if(this.topics!=null)
            this.topics.getConnection().setExceptionListener(this); // for exception of any connection lost

         // Set even when the lookup returned null, as long as nothing threw.
         connected = true;

         return connected;
      } catch (JMSException pe) {
         pe.printStackTrace();
         System.out.println("ERROR CODE : " + pe.getErrorCode() + ", MESSAGE : " + pe.getLocalizedMessage());
         if (pe.getLinkedException() != null)
            pe.getLinkedException().printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      } catch (Throwable t) {
         t.printStackTrace();
      }

      return false;
   }

   protected void closeLog() {
      try {
         if (this.ps != null)
            this.ps.close();
      } catch (Exception ignored) {
      }
   }

   protected TopicsInterface createTopic() throws Throwable {
      return createTopic(context);
   }

   /**
    * When serviceName is set, its QueueConfig entry replaces lookupName; if the name is still
    * null, the context default is used. The resolved name stays in lookupName, so later reconnects
    * reuse it.
    */
   protected TopicsInterface createTopic(QueueContextInterface _context) throws Throwable {
      QueueContextInterface ct = (_context == null) ? new QueueContext() : _context;

      if (serviceName != null)
         lookupName = getQueueMapper(serviceName); // default is null

      if (lookupName == null)
         lookupName = QueueContext.getDefaultLookupName();

      System.out.println("lookup name : " + lookupName);

      // The cast throws ClassCastException if the lookup returns something other than a
      // TopicsInterface.
      return (TopicsInterface) ct.lookup(lookupName);
   }

   protected void finalize() throws Throwable {
      try {
         close();
      } catch (Exception e) {
      }
   }

   /**
    * launch class when receive incominng message
    */
    protected void firedLauncher(String msg) throws Exception {
      if (msg == null)
         return;

      // A new launcher instance is created by reflection for every message, which needs a
      // no-argument constructor. An instance that is not a QueueMessageListener is dropped without
      // notice. Class lookup or construction errors propagate to onMessage.
      if (getLauncher() != null) {
         System.out.println("launch " + getLauncher());
         Object o = Class.forName(getLauncher()).newInstance();
         if (o instanceof QueueMessageListener) {
            QueueMessageListener qm = (QueueMessageListener) o;
            qm.notifyMessage(msg);
         }
      }
   }

   protected void firedMessage(String msg) {
      if (msg == null)
         return;

      Vector aList;
      if (veclist == null)
         return;

      // Listeners are called on a copy taken under the lock, so adds or removes during
      // notification don't disturb the loop. A listener that throws a runtime exception skips the
      // remaining listeners and the launcher for that message, since onMessage catches it.
      synchronized (this) {
         aList = ((Vector) veclist.clone());
      }

      for (int i = 0, j = aList.size(); i < j; i++) {
         ((QueueMessageListener) aList.elementAt(i)).notifyMessage(msg);
      }

   }

   /**
    * The cast throws if the configured value is not a String.
    */
   protected String getQueueMapper(String serviceName) {
      if (serviceName != null)
         return (String) QueueConfig.getConfig(serviceName);
      return null;
   }

   /**
    * Synchronized with recreate(), so run() picks up a handle swapped in by a reconnect.
    */
   protected synchronized TopicsInterface getTopic() {
      return topics;
   }

   protected void print(String msg) {
      if (msg == null)
         return;

      // Each line is a timing element holding the yyyy-MM-dd HH:mm:ss time, followed by the raw
      // payload. Nothing is written while no log file is open.
      if (ps != null) {
         Date now = new Date(System.currentTimeMillis());
         ps.print("<timing>" + format.format(now) + "</timing>");
         ps.println(msg);
      }
   }

   /**
    * Swaps in a new handle under the lock. It reuses the old handle's context so the lookup
    * reaches the same place, and closes the old handle only after the new one exists. On failure
    * the exception propagates and connected is left as it was.
    */
   protected void recreate() throws Throwable {
      synchronized (this) {
         try {
            TopicsInterface old = topics;
            topics = createTopic((old == null) ? null : old.getContext());
            if (old != null)
               old.close(); // the replaced connection
            if(topics!=null)
               topics.getConnection().setExceptionListener(this); // for exception
            connected=true; // call only when create queue success 
         } catch (Throwable t) {
            throw t; // tryingCreate counts the failed try
         }
      }
   }

   protected void setOverRetry(boolean b) {
      overRetry = b;
   }

   /**
    * Makes up to round attempts, each preceded by a getConnectInterval() sleep, and stops at the
    * first success. A round of zero or less makes no attempt and returns false.
    */
   protected boolean tryingCreate(int round) {
      boolean isSuccess=false;
      // try to create queue
      for (int i = 0; i < round && !isSuccess; i++) {
         try {
            Thread.sleep(getConnectInterval());// try to connect interval
            recreate();
            isSuccess = true;
         } catch (InterruptedException ie) {
            Thread.currentThread().interrupt(); // shutting down: stop trying
            break;
         } catch (Throwable e) {
            isSuccess = false;
            e.printStackTrace();
         }
      } // for i

      return isSuccess;
   }

   /**
    * Null is ignored. The same listener may be added twice and is then notified twice.
    */
   public void addQueueMessageListener(QueueMessageListener l) {
      if (l == null)
         return;
      if (veclist == null)
         veclist = new Vector();
      veclist.addElement(l);
   }

   /**
    * Detaches any asynchronous listener from the subscriber; failures, including a missing
    * subscriber, are ignored.
    */
   public void clear() {
      try {
         TopicsInterface tu = topics;
         if (tu != null) {
            tu.getSubscriber().setMessageListener(null);
         }
      } catch (Exception ign) {
      }
   }

   public void close() throws Exception {
      // Reads topics once, so the null check and the close act on the same handle even if a
      // reconnect swaps it.
      TopicsInterface tu = topics;
      if (tu != null) {
         tu.close();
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

   public int getReaperInterval() {
      return reaperInterval;
   }

   public int getRound() {
      return round;
   }

   public boolean isCloseWhenOver() {
      return closeWhenOver;
   }

   public boolean isDebug() {
      return this.debug;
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
      return this.running;
   }

   public void logging() {
      logging(getFileName());
   }

   /**
    * Opens the log only once, in append mode; later calls are ignored while a stream exists. The
    * path is plain concatenation, so the directory needs a trailing separator. If opening fails,
    * the error is printed and print() writes nothing.
    */
   public void logging(String fName) {
      if (fName == null || fName.equals(""))
         return;

      if (ps == null) {
         try {
            FileOutputStream file = new FileOutputStream(getDirectory() + fName, true);
            ps = new PrintStream(file);
            System.out.println("open file : " + getDirectory() + fName);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Called when the connection fails; the calling thread is held for all retry rounds and their
    * sleeps.
    */
   public void onException(JMSException jms) {
      connected=false; // message exception set connected=false
      if (isCloseWhenOver()) {
         connected = tryingCreate(getRound());

         setOverRetry(!connected); // set over retry if not-success-connected

         if (isDebug())
            System.out.println("exception : " + jms.getMessage() + ", retrying connected = " + connected);
      }
      else {
         // The result is ignored here: recreate() still sets connected on success, and overRetry
         // is never set on this path, so run() keeps going.
         tryingCreate(getRound());
      }
   }

   public void onMessage(Message msg) {
      try {
         // Only text payloads are handled, in this order: log file, debug echo, listeners,
         // launcher. Other message types and null are ignored.
         if (msg instanceof TextMessage) {
            TextMessage tm = (TextMessage) msg;
            print(tm.getText());

            if (isDebug())
               System.out.println("incoming " + tm.getText());
            firedMessage(tm.getText());
            
            firedLauncher(tm.getText());
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void removeQueueMessageListener() {
      if (veclist == null)
         return;
      // Removes every listener.
      veclist.removeAllElements();
   }

   public void removeQueueMessageListener(QueueMessageListener l) {
      if (veclist == null)
         return;
      // Removes only the first occurrence of a listener that was added more than once.
      if (veclist.contains(l))
         veclist.removeElement(l);
   }

   /**
    * receive() blocks until a message arrives, so stopping() only takes effect once the current
    * receive returns or fails.
    */
   public void run() {
      try {
         String ms = "";
         while (isRunning()) {
            try {
               onMessage(getTopic().receiveMessage());

               if (!isOneStop())
                  Thread.sleep(getInterval());
               else
                  break;

            } catch (Exception e) {
               // Identical consecutive error messages print once. ms starts empty so the first
               // error prints, but the trace right after an error with a null message is skipped.
               if (ms != null && !ms.equals(e.getMessage()))
                  e.printStackTrace();
               ms = e.getMessage();// remember last error to avoid printing the same one repeatedly
               if (isRenewQueue()) {
                  // A failed renewal waits getConnectInterval() before the next receive.
                  if (!initialize(true)) {
                     try {
                        Thread.sleep(getConnectInterval());
                     } catch (Exception se) {
                     }
                  }
               }

               // Only set by onException when closeWhenOver is on and every round failed.
               if (isOverRetry()) { // when over settings round
                  break;
               }
            }
         }
      } finally {
         // Cleanup runs however the loop ends: stop the reaper, close the topic, close the log.
         if (reaper != null)
            reaper.interrupt();
         try {
            close();
         } catch (Exception e) {
         }
         closeLog();
      }

      if (isDebug())
         System.out.println(this.getClass().getName() + " finish process.");
   }

   public void setCloseWhenOver(boolean close) {
      this.closeWhenOver = close;
   }

   public void setConnectInterval(int interval) {
      this.reconInterval = interval;
   }

   public void setDebug(boolean debug) {
      this.debug = debug;
   }

   public void setDirectory(String directory) {
      this.directory = directory;
   }

   public void setFileName(String fname) {
      this.fileName = fname;
   }

   public void setInterval(int interval) {
      this.timeInterval = interval;
   }

   public void setLauncher(String launcher) {
      this.launcher = launcher;
   }

   public void setOneStop(boolean onestop) {
      this.oneStop = onestop;
   }

   public void setReaperInterval(int receiveConnectInterval) {
      this.reaperInterval = receiveConnectInterval;
   }

   public void setRenewQueue(boolean renewQueue) {
      this.renewQueue = renewQueue;
   }

   public void setRound(int round) {
      this.round = round;
   }

   public void setRunning(boolean running) {
      this.running = running;
   }

   public void start() {
      System.out.println("start observing ...");

      // Running is set before the thread starts so that run() does not exit at once; any reaper
      // left from an earlier call is replaced.
      setRunning(true); // set the line should run
      if (reaper != null)
         reaper.interrupt(); // stop old reaper
      reaper = new Thread(new TopicReaper(), "TopicReceiveReaper");
      reaper.setDaemon(true);
      reaper.start();

      super.start();
   }

   public void stopping() {
      // Only clears the flag; a receive that is already blocked is not interrupted.
      setRunning(false);
   }
}
