/*
 * Runs as a thread that receives text messages from a JMS queue, optionally logs each one with a
 * timestamp to a file, and passes it to each configured launch class inside one JDBC transaction.
 * The database settings come from the global DRIVER, URL, USER and PASSWORD variables. If a launch
 * fails, the work is rolled back and the message is forwarded to a returner service; the service
 * then stops if stop-on-error is set. The queue connection is rebuilt by recreate, which is called
 * by a daemon reaper thread every connect interval, by JMS exceptions and, with renew set, by
 * receive errors. start must be used so the running flag is set before either loop begins;
 * stopping clears it and both loops end.
 */
package com.fs.dev.que;

import com.fs.bean.misc.ConnectionAdapter;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.jms.QueueConfig;
import com.fs.dev.jms.QueueContext;
import com.fs.dev.jms.QueueContextInterface;
import com.fs.dev.jms.QueueReceiveInterface;
import com.fs.dev.jms.QueueSend;
import com.fs.dev.jms.QueueTransport;
import com.fs.dev.jms.Queuer;
import com.fs.dev.jms.QueuerInterface;
import com.fs.dev.xml.XMLDataInterface;
import com.fs.dom.DOMReader;
import com.fs.util.FSMail;
import com.fs.util.FSString;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public class QueueService extends Thread implements Serializable,QueueReceiveInterface, ExceptionListener {
	
	// periodically re-creates the queue connection
	class QueueReaper implements Runnable {
		private boolean first=true;
		public void run() {
			while (isRunning()) {
				try {
					while (isRunning()) {
						if (!first) {
							QueueService.this.recreate();
						}
						first=false;
						Thread.sleep(QueueService.this.getConnectInterval());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	
	protected QueuerInterface queuer;
	/**
	 * Volatile because the worker thread and the reaper both read it, while stopping may write it
	 * from any thread.
	 */
	private volatile boolean running=false;
	private String lookupName;
	private String serviceName;
	private String lookupNameReturner;
	private String serviceNameReturner;
	/**
	 * Class names run in this order for each message; firedLaunch works on a copy taken under the
	 * object lock.
	 */
	private Vector veclist;
	private boolean stopError=false;
	private boolean renewQueue=false;
	/**
	 * Pause in ms after each received message and after each failed receive in run.
	 */
	private int timeInterval=2000; //2 seconds
	private String directory="";
	private String fileName=null;
	private PrintStream ps=null;
	private SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Reaper delay in ms: 1000*60*30 = 1,800,000.
	 */
	private int reconInterval=1000*60*30; // 30 minutes
	
	/**
	 * fileName is still null here, so the logging call in initialize opens nothing; main opens the
	 * log file later with logging(fileName).
	 */
	public QueueService() {
		initialize();
	}
	public QueueService(QueuerInterface queuer) {
		this.queuer=queuer;
		initialize();
	}
	public QueueService(String lookupName) {
		this.lookupName=lookupName;
		initialize();
	}
	/**
	 * When serviceName is set, createQueuer replaces lookupName with the value configured for that
	 * service.
	 */
	public QueueService(String lookupName, String serviceName) {
		this.lookupName=lookupName;
		this.serviceName=serviceName;
		initialize();
	}
	
	/**
	 * The first argument is taken as the lookup name unless it starts with "-". Each flag reads
	 * the next argument as its value. -t and -ct are applied only when greater than zero, and
	 * without at least one -class the service is not started.
	 */
	public static void main(String[] args) {
		try {
			String lookupName=null,serviceName=null,tracefile=null,returnLookup=null,returnService=null;
			boolean stopError=false,renew=false;
			int interval=-1,timer=0;
			Vector list=new Vector();
			String dir=null,fileName="queue_service.xml";
			if (args.length>0) {
				if (!args[0].startsWith("-")) lookupName=args[0];
				int isz=args.length;
				for (int i=0;i<isz;i++) {
					String para=args[i];
					if (para.equalsIgnoreCase("-look")) {
						if (args.length>i+1) lookupName=args[i+1];
					} else if (para.equalsIgnoreCase("-class")) {
						if (args.length>i+1) list.addElement(args[i+1]);
					} else if (para.equalsIgnoreCase("-svc")) {
						if (args.length>i+1) serviceName=args[i+1];						
					} else if (para.equalsIgnoreCase("-return")) {
						if (args.length>i+1) returnLookup=args[i+1];
					} else if (para.equalsIgnoreCase("-resvc")) {
						if (args.length>i+1) returnService=args[i+1];
					} else if (para.equalsIgnoreCase("-stoperr")) {
						stopError=true;
						// The flag alone means true, but any following argument is read as its
						// value. For example, "-stoperr -trace" gives false, because "-trace" is
						// neither "true" nor "1".
						if (args.length>i+1) stopError=args[i+1].equalsIgnoreCase("true") || args[i+1].equals("1");
					} else if (para.equalsIgnoreCase("-trace")) {
						tracefile="QueueService.log";
						if (args.length>i+1) tracefile=args[i+1];
					} else if (para.equalsIgnoreCase("-dir")) {
						if (args.length>i+1) dir=args[i+1];
					} else if (para.equalsIgnoreCase("-f")) {
						if (args.length>i+1) fileName=args[i+1];
					} else if (para.equalsIgnoreCase("-renew")) {
						renew=true;
						if (args.length>i+1) renew=args[i+1].equalsIgnoreCase("true") || args[i+1].equals("1");
					} else if (para.equalsIgnoreCase("-t")) {
						if (args.length>i+1) interval=Integer.parseInt(args[i+1]);
					} else if (para.equalsIgnoreCase("-ct")) {
						if (args.length>i+1) timer=Integer.parseInt(args[i+1]);
					}
				}
				System.out.println(list);
				if (list.size()>0) {
					// The constructor connects to the queue before the returner, interval and
					// launch settings are applied. The directory must be set before logging,
					// because it is joined to the file name with no separator: "logs/" plus
					// "queue_service.xml" gives "logs/queue_service.xml".
					QueueService qs=new QueueService(lookupName,serviceName);
					qs.setReturnerLookup(returnLookup);
					qs.setReturnerService(returnService);
					qs.setStopError(stopError);
					qs.setRenewQueue(renew);
					if (interval>0) qs.setInterval(interval);
					if (timer>0) qs.setConnectInterval(timer);
					qs.setLaunch(list);
					if (dir!=null) qs.setDirectory(dir);
					qs.logging(fileName);
					System.out.println("receiving from "+qs.getLookupName());
					if (tracefile!=null && !tracefile.trim().equals("")) Trace.traceOn(tracefile);
					qs.start();
				} else {
					System.out.println("Undefined execution unit.");
					usage();
				}
			} else {
				usage();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	public static void usage() {
		System.out.println("USAGE "+QueueService.class);
		System.out.println("\t-look lookup-name ex. jms://qserver:qport/qname");
		System.out.println("\t-class launch-class (need to implement XMLDataInterface)");
		System.out.println("\t-svc service name");
		System.out.println("\t-return returner lookup-name");
		System.out.println("\t-resvc returner service name");
		System.out.println("\t-stoperr [0/1,true/false] terminate service whene error found");
		System.out.println("\t-trace [trace file name]");
		System.out.println("\t-renew re-connect to queue server in case of exception");
		System.out.println("\t-t time-interval");
	}
	
	/**
	 * Tries the URL first, then mail_config.xml through the context class loader at four paths in
	 * order. It returns the first stream found, or null. Each "loading" line is printed whether or
	 * not the resource was found.
	 */
	private InputStream getMailInputStream(URL url) {
		InputStream is=null;
		if (url!=null) {
			try {
				is=url.openStream();
				System.out.println("loading "+url);
			} catch (Exception e) {
			}
		}
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		String filename="mail_config.xml";
		if (is==null) {
			try {
				is=classLoader.getResourceAsStream(filename);
				System.out.println("loading "+filename);
			} catch (Exception e) {
			}
		}
		if (is==null) {
			try {
				is=classLoader.getResourceAsStream("/"+filename);
				System.out.println("loading /"+filename);
			} catch (Exception e) {
			}
		}
		if (is==null) {
			try {			
				is=classLoader.getResourceAsStream("META-INF/"+filename);
				System.out.println("loading META-INF/"+filename);
			} catch (Exception e) {
			}
		}
		if (is==null) {
			try {				
				is=classLoader.getResourceAsStream("/META-INF/"+filename);
				System.out.println("loading /META-INF/"+filename);
			} catch (Exception e) {
			}
		}
		return is;
	}
	
	/**
	 * If no queuer was given, one is created, and this object is registered as its exception
	 * listener so that connection failures trigger recreate. Failures are only printed, which can
	 * leave queuer null.
	 */
	private void initialize() {
		logging();
		try {
			if (queuer==null) {
				queuer=createQueuer(null);
			}
			if (queuer!=null) queuer.getQueueConnection().setExceptionListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	protected void closeLog() {
		try {
			if (ps!=null) {
				ps.close();
			}
		} catch (Exception ex) {
			Trace.error(ex);
		}
	}
	protected QueuerInterface createQueuer() throws Throwable {
		return createQueuer(null);
	}
	/**
	 * The mapping for serviceName takes precedence and overwrites lookupName; the default lookup
	 * name is used only when both are null. The result is cast to Queuer, so the lookup must
	 * return one.
	 */
	protected Queuer createQueuer(QueueContextInterface ctx) throws Throwable {
		System.out.println("creating queue connection ...");
		if (ctx==null) ctx=new QueueContext();
		if (serviceName!=null) lookupName=getQueueMapper(serviceName);
		if (lookupName==null) lookupName=QueueContext.getDefaultLookupName();
		return (Queuer)ctx.lookup(lookupName);
	}
	protected void finalize() throws Throwable {
		try {
			close();
		} catch (Exception e) {
			// ignored
		}
	}
	/**
	 * A null message or an empty launch list does nothing. Every class shares one connection with
	 * auto-commit off, and each is created fresh and initialised with an empty map; objects that
	 * are not XMLDataInterface are created and then skipped. The first false from loadXML aborts
	 * the pass. For example, with classes A, B and C where B returns false, A's work is rolled
	 * back, C never runs, and the exception is passed on to onMessage.
	 */
	protected void firedLaunch(String message) throws Exception {
		if (message==null) return;
		if (veclist==null) return;
		Vector aList;
		synchronized (this) {
			aList=(Vector)veclist.clone();
		}
		Connection conn=null;
		try {
			conn=getConnection();
			conn.setAutoCommit(false);
			for (int i=0;i<aList.size();i++) {
				String className=(String)aList.elementAt(i);
				Trace.debug("launch "+className);
				Object object=Class.forName(className).newInstance();
				if (object instanceof XMLDataInterface) {
					XMLDataInterface xdata=(XMLDataInterface)object;
					xdata.init(new HashMap());
					xdata.setConnection(conn);
					if (!xdata.loadXML(message)) {
						throw new Exception(className+" can not execute completely");
					}
				}
			}
			conn.commit();
			Trace.debug("commit work");
		} catch (Exception ex) {
			Trace.error(ex);
			Trace.debug("roll back work");
			try { if (conn!=null) conn.rollback(); } catch (Exception e) {}
			throw ex;
		} finally {
			// The connection is closed whether the pass committed or rolled back.
			try { if (conn!=null) conn.close(); } catch (Exception e) {}
			System.gc();
		}
	}
	/**
	 * Opens a new read-committed connection on every call and wraps it in ConnectionAdapter with
	 * release disabled; firedLaunch then turns auto-commit off.
	 */
	protected Connection getConnection() throws Exception {
		String adriver=(String)GlobalVariable.getVariable("DRIVER");
		String aurl=(String)GlobalVariable.getVariable("URL");
		String auser=(String)GlobalVariable.getVariable("USER");
		String apassword=(String)GlobalVariable.getVariable("PASSWORD");

		Trace.debug("loading "+adriver);
		Class.forName(adriver);
		Connection connection=DriverManager.getConnection(aurl,auser,apassword);
		connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		connection.setAutoCommit(true);
		ConnectionAdapter cad=new ConnectionAdapter(connection);
		cad.setRelease(false);
		return cad;
	}
	/**
	 * Returns null when serviceName is null or has no configured value.
	 */
	protected String getQueueMapper(String serviceName) {
		if (serviceName!=null)	return (String)QueueConfig.getConfig(serviceName);
		return null;
	}
	public synchronized QueuerInterface getQueuer() {
		return queuer;
	}
	/**
	 * Each entry is written as "<timing>yyyy-MM-dd HH:mm:ss</timing>" followed by the text;
	 * nothing is written when no log is open.
	 */
	protected void print(String text) {
		if (text==null) return;
		if (ps!=null) {
			Date date=new Date(System.currentTimeMillis());
			ps.print("<timing>"+format.format(date)+"</timing>");
			ps.println(text);
		}
	}
	/**
	 * The new queuer is built from the old one's context before the old one is closed. If
	 * createQueuer throws, the old queuer stays in place and is not closed. The swap holds the
	 * same lock as getQueuer, so run never sees it half-done.
	 */
	protected void recreate()  {
		synchronized (this) {
			try {
				QueuerInterface old=queuer;
				queuer=createQueuer(old==null?null:old.getContext());
				if (old!=null) old.close();
				if (queuer!=null) queuer.getQueueConnection().setExceptionListener(this);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Does nothing unless MAIL_ERROR_TO is set and not blank. Protocol, server, cc and bcc are
	 * read from the first entry of mail_config.xml, and missing entries become empty tables. When
	 * FORCE_SENDMAIL is "true" in any case, the mail is sent directly; otherwise it is written as
	 * XML and sent to the QUEUE_MAIL queue. Errors are printed and never thrown.
	 */
	protected void sendMail(String message) {
		String to=(String)GlobalVariable.getVariable("MAIL_ERROR_TO");
		if (to!=null && !to.trim().equals("")) {
			boolean forceSendMail=false;
			String sendmail=(String)GlobalVariable.getVariable("FORCE_SENDMAIL");
			if (sendmail!=null && sendmail.equalsIgnoreCase("true")) forceSendMail=true;
			Vector vector=null;
			DOMReader reader=new DOMReader(1);
			try {
				vector=reader.loadXML(getMailInputStream(null));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Trace.debug(vector);
			Hashtable config,mail;
			config=mail=null;
			if (vector!=null && vector.size()>0) {
				config=(Hashtable)vector.elementAt(0);
				if (vector.size()>1) mail=(Hashtable)vector.elementAt(1);
			}
			if (config==null) config=new Hashtable();
			if (mail==null) mail=new Hashtable();
			StringBuffer msg;
			String protocol,mailserver;
			
			String subject="QueueService : General protection error occured";
			String from="queue_service@queue-host.example";
			protocol=(String)config.get("protocol");
			mailserver=(String)config.get("mailserver");
			String cc=(String)config.get("cc");
			String bcc=(String)config.get("bcc");
			
			msg=new StringBuffer();
			msg.append("<br> From :  ");
			msg.append(from);
			msg.append("<br> To :  ");
			msg.append(to!=null?to:bcc);
			msg.append("<br> Date :  ");
			msg.append(new Date());
			msg.append("<br>");
			msg.append(message);
			
			Trace.debug("subject :"+subject);
			Trace.debug("msg :"+msg);
			Trace.debug("mail server : "+mailserver);
			Trace.debug("mail protocol : "+protocol);
			
			FSMail objmail=new FSMail();
			try {
				from = FSString.decodeStrInTextfield(from);
				to = FSString.decodeStrInTextfield(to);
				objmail.setProtocol(protocol);
				objmail.setMailserver(mailserver);
				objmail.setSender(from);
				if (to!=null) objmail.setReciever(to);
				if (cc!=null) objmail.setRecieverCC(cc);
				if (bcc!=null) objmail.setRecieverBCC(bcc);
				objmail.setSubject(subject);
				objmail.setMessage(msg.toString());
				Trace.debug("force send mail "+forceSendMail);
				if (forceSendMail) { // force send to mail recipient
					objmail.sendMail();
				} else {
					StringBuffer buf=new StringBuffer();
					buf.append("<?xml version=\"1.0\" encoding=\""+GlobalVariable.getEncoding()+"\"?>\n");
					buf.append("<mail>\n");
					buf.append("	<mailserver>").append(objmail.getMailserver()).append("</mailserver>\n");
					buf.append("	<protocol>").append(objmail.getProtocol()).append("</protocol>\n");
					buf.append("	<from>").append(objmail.getSender()).append("</from>\n");
					buf.append("	<to>").append(objmail.getReciever()).append("</to>\n");
					buf.append("	<cc>").append(objmail.getRecieverCC()==null?"":objmail.getRecieverCC()).append("</cc>\n");
					buf.append("	<bcc>").append(objmail.getRecieverBCC()==null?"":objmail.getRecieverBCC()).append("</bcc>\n");
					buf.append("	<subject>").append(objmail.getSubject()).append("</subject>\n");
					buf.append("	<msg>").append(BeanUtility.preserveXML(objmail.getMessage())).append("</msg>\n");
					buf.append("</mail>");
					QueueTransport que=new QueueTransport("QUEUE_MAIL");
					que.send(buf.toString());
				}
				Trace.debug("send mail from : "+objmail.getSender()+" to : "+objmail.getReciever());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
	}
	/**
	 * Stores the caller's vector itself, not a copy.
	 */
	protected void setLaunch(Vector list) {
		veclist=list;
	}
	/**
	 * Null or blank names are ignored. Duplicates are kept, so a class added twice runs twice.
	 */
	public void addLaunch(String className) {
		if (className==null || className.trim().equals("")) return;
		if (veclist==null) veclist=new Vector();
		veclist.addElement(className);
	}
	/**
	 * Detaches the receiver's message listener; any error is ignored.
	 */
	public void clear() {
		try {
			if (queuer!=null) {
				queuer.getQueueReceiver().setMessageListener(null);
			}
		} catch (Exception ex) {}
	}
	public void close() throws Exception {
		if (queuer!=null) queuer.close();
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
	public String getLookupName() {
		return lookupName;
	}
	public boolean isRenewQueue() {
		return renewQueue;
	}
	public boolean isRunning() {
		return running;
	}
	public boolean isStopError() {
		return stopError;
	}
	public void logging() {
		logging(getFileName());
	}
	/**
	 * Opens the file in append mode only once; while a stream is open, later calls with another
	 * name are ignored.
	 */
	public void logging(String fileName) {
		if (fileName==null || fileName.equals("")) return;
		if (ps==null) {
			try {
				FileOutputStream fileoutput=new FileOutputStream(getDirectory()+fileName, true);
				ps=new PrintStream(fileoutput);
				System.out.println("open file : "+getDirectory()+fileName);
			} catch (Exception ex) {
				Trace.error(ex);
			}
		}
	}
	public void onException(JMSException exception) {
		recreate();
	}
	/**
	 * Non-text and null messages are ignored. After a failure, the message is sent to the returner
	 * lookup, or to this service's own lookup if none is set. The service is the explicit returner
	 * service if one is set. Otherwise, if the config has an entry under serviceName+"_RETURNER",
	 * that key itself is used as the service name; without such an entry, the message goes back to
	 * serviceName. For example, with serviceName "ORDER" and an ORDER_RETURNER entry, the service
	 * is "ORDER_RETURNER"; without the entry, it is "ORDER".
	 */
	public void onMessage( Message message ){
		try {
			if ( message instanceof TextMessage ) {
				TextMessage text=(TextMessage)message;
				print(text.getText());
				firedLaunch(text.getText());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				String lookup=lookupNameReturner;
				if (lookup==null) lookup=lookupName;
				String service=serviceNameReturner;
				if (service==null)  service=(String)QueueConfig.getConfig(serviceName+"_RETURNER");
				if (service==null) service=serviceName;
				else if (serviceNameReturner==null) service=serviceName+"_RETURNER";
				System.out.println("loop back to service "+service+", lookup "+lookup);
				QueueSend qs=new QueueSend(lookup,service);
				qs.send(message);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			if (isStopError()) {
				Trace.debug("service terminate");
				stopping();
			}
		}
	} 
	public void removeLaunching() {
		if (veclist==null) return;
		veclist.removeAllElements();
	}
	/**
	 * Removes only the first occurrence of the name.
	 */
	public void removeLaunching(String className) {
		if (veclist==null) return;
		if (veclist.contains(className)) veclist.removeElement(className);
	}	
	/**
	 * Mail is sent only when an exception's message differs from the previous one. msg starts as
	 * "", so the first non-null message always sends mail: "timeout", "timeout", "refused" send
	 * two mails. A null message never sends mail and resets msg to "". After the loop ends, the
	 * log is closed.
	 */
	public void run() {
		String msg="";
		while (isRunning()) {
			try {
				onMessage(getQueuer().receiveMessage());
				Thread.sleep(getInterval());
			} catch (Exception ex) {
				if (msg!=null && ex.getMessage()!=null && !msg.equals(ex.getMessage())) {
					ex.printStackTrace();
					String url=(String)GlobalVariable.getVariable("URL_PATH");
					sendMail(url+" : "+ex.getMessage());
				}
				msg=ex.getMessage()==null?"":ex.getMessage();
				if (isRenewQueue()) {
					recreate();
				}
				try { Thread.sleep(getInterval()); } catch (Exception e) {}
			}
		}
		closeLog();
	}
	public void setConnectInterval(int interval) {
		reconInterval=interval;
	}
	public void setDirectory(String dir) {
		directory=dir;
	}
	public void setFileName(String fileName) {
		this.fileName=fileName;
	}
	public void setInterval(int interval) {
		timeInterval=interval;
	}
	public void setRenewQueue(boolean renew) {
		renewQueue=renew;
	}
	public void setReturnerLookup(String lookup) {
		lookupNameReturner=lookup;
	}
	public void setReturnerService(String service) {
		serviceNameReturner=service;
	}
	public void setRunning(boolean run) {
		running=run;
	}
	public void setStopError(boolean stop) {
		stopError=stop;
	}
	/**
	 * running is set before super.start so that run's loop does not exit at once. The reaper is a
	 * daemon, so it does not keep the JVM alive once the worker thread ends.
	 */
	public void start() {
		System.out.println("start observing ...");
		setRunning(true);
		super.start();
		Thread t=new Thread(new QueueReaper(),"QueueServiceReaper");
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Only clears the flag; the worker exits once its current receive or sleep returns, and the
	 * reaper exits after its sleep.
	 */
	public void stopping() {
		setRunning(false);
	}
}
