/*
 * A thread that repeatedly browses a queue without consuming it. Each Enumeration is handed to the
 * registered BrowseMessageListeners, and in debug mode the messages are printed too. The queuer
 * either comes from a constructor or is looked up through QueueContext, using a lookup name or a
 * service name mapped through QueueConfig. start sets the running flag before the thread begins.
 * run repeats until stopping clears that flag, one-stop mode finishes a pass, or the queuer is
 * null.
 */
package com.fs.dev.jms;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.QueueBrowser;

public class QueueBrowse extends Thread implements Serializable {
	protected QueuerInterface queuer = null;

	private String lookupName = null;
	private String serviceName = null;

	/**
	 * Created lazily by the first add; null means there are no listeners.
	 */
	private Vector veclist = null;
	private boolean debug = true;
	private boolean oneStop = false;
	private boolean running = false;
	/**
	 * Pause between browse passes, in milliseconds.
	 */
	private int interval = 1000;

	public QueueBrowse() {
		initialize();
	}

	/**
	 * Skips initialize, so no lookup happens and the given queuer is used as is.
	 */
	public QueueBrowse(QueuerInterface queuer) {
		this.queuer = queuer;
	}
	
	public QueueBrowse(String lookupName) {
		this.lookupName = lookupName;

		initialize();
	}

	public QueueBrowse(String lookupName, String serviceName) {
		this.lookupName = lookupName;
		this.serviceName = serviceName;

		initialize();
	}

	public static void main(String[] args) {
		try {
			String lookupName = null;
			String serviceName = null;
			boolean oneStop = false;
			int interval = 0;

			if(args.length>0) {
				// A first argument without a leading dash is taken as the lookup name. A later
				// -look value overrides it.
				if (!args[0].startsWith("-")) lookupName = args[0];
				for(int i=0,isz=args.length;i<isz;i++) {
					String para = args[i];
					if(para.equalsIgnoreCase("-look")) {
						if(args.length>i+1)
							lookupName = args[i+1];
					}
					else if(para.equalsIgnoreCase("-class")) {
					}
					else if(para.equalsIgnoreCase("-svc")) {
						if(args.length>i+1)
							serviceName = args[i+1];
					}
					else if(para.equalsIgnoreCase("-t")) {
						// Only a positive -t value is applied, so 0 or a negative value keeps the
						// 1000 ms default.
						if(args.length>i+1)
							interval = Integer.parseInt(args[i+1]);
					}
					else if(para.equalsIgnoreCase("-onestop")) {
						oneStop = true;
					}
				}
			}
			else {
				System.out.println("USAGE " + com.fs.dev.jms.QueueBrowse.class);
				System.out.println("	-look lookup-name ex. jms://qserver:qport/qname");
				System.out.println("	-class launch-class");
				System.out.println("	-svc service name");
				System.out.println("used default context ...");
			}

			// This constructor runs the lookup at once. A service name, when given, replaces the
			// lookup name.
			QueueBrowse qb = new QueueBrowse(lookupName, serviceName);
			qb.setOneStop(oneStop);
			if(interval>0) {
				qb.setInterval(interval);
			}
			qb.setDebug(true);
			System.out.println("receiving from " + qb.getLookupName());
			qb.start();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Resolution order: a mapped service name replaces lookupName, and a null result falls back to
	 * the default lookup name. Errors are only printed and leave queuer null, which makes run
	 * return on its first pass.
	 */
	private void initialize() {
		System.out.println("initialize ...");

		try {
			QueueContext ctx = new QueueContext(true);

			System.out.println("lookup service : " + serviceName);
			if(serviceName!=null) {
				lookupName = this.getQueueMapper(serviceName);
			}
			System.out.println("lookup to : " + lookupName);

			if(lookupName==null)
				lookupName = QueueContext.getDefaultLookupName();

			queuer = (QueuerInterface)ctx.lookup(lookupName);

			System.out.println(queuer);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Closes the queuer when the object is collected, and ignores any close failure.
	 */
	protected void finalize() throws Throwable {
		try {
			close();
		}
		catch(Exception ex) {
		}
	}

	/**
	 * The listener list is copied under this object's lock and the copy is walked. Listeners added
	 * or removed during a notification therefore affect only the next pass. Every listener
	 * receives the same Enumeration instance.
	 */
	protected void firedMessage(Enumeration enumeration)
	{
		if(enumeration==null) return;
		if(veclist==null) return;

		Vector aList;
		synchronized(this) {
			aList = (Vector) veclist.clone();
		}
		for (int i = 0; i < aList.size(); i++) {
			BrowseMessageListener bml = (BrowseMessageListener) aList.elementAt(i);
			bml.browseMessage(enumeration);
		}
	}

	/**
	 * A String config value is used as is, and a Vector gives its first element. Any other value,
	 * including none, gives null.
	 */
	protected String getQueueMapper(String serviceName) {
		Object object = QueueConfig.getConfig(serviceName);
		if(object instanceof String) return (String)object;
		if(object instanceof Vector) {
			return (String)((Vector)object).elementAt(0);
		}
		return null;
	}

	/**
	 *	Adds a listener to this queue.
	 * 
	 * @param	bml	A listener object
	 */
	public void addBrowseMessageListener(BrowseMessageListener bml) {
		if(bml==null) return;

		if(veclist==null)
			veclist = new Vector();

		veclist.addElement(bml);
	}

	public void close() throws Exception {
		if(queuer!=null)
			queuer.close();
	}
	
	public int getInterval() {
		return interval;
	}

	public String getLookupName() {
		return lookupName;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isOneStop() {
		return oneStop;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 *	Removes all listeners from this queue.
	 */
	public void removeBrowseMessageListener() {
		if(veclist==null) return;
		veclist.removeAllElements();
	}

	public void removeBrowseMessageListener(BrowseMessageListener bml) {
		if(veclist==null) return;

		if(veclist.contains(bml)) {
			veclist.removeElement(bml);
		}
	}

	public void run() {
		// The flag is checked once per pass, so stopping takes effect only after the current pass
		// and its sleep.
		while(this.isRunning()) {
			if (queuer == null) {
				System.out.println("Queue connection is null");
				return;
			}

			try {
				QueueBrowser browser = queuer.getQueueBrowser();
				// A null browser means the queuer was not built in browse mode. The loop then only
				// sleeps and tries again.
				if(browser!=null) {
					Enumeration enu = browser.getEnumeration();

					firedMessage(enu);

					// This reads from the same Enumeration the listeners got, so it prints only
					// the elements they left unread.
					if (enu != null && this.isDebug()) {
						int idx = 0;
						while (enu.hasMoreElements()) {
							Object object = enu.nextElement();
							System.out.println(++idx + "." + object);
						}
					}

					// One-stop mode ends the thread only after a pass that actually had a browser.
					if(this.isOneStop()) {
						break;
					}
				}

				sleep(this.getInterval());
			}
			catch(Exception ex) {
				ex.printStackTrace();
				// After a failure it waits one interval before retrying. A failure during this
				// wait is ignored.
				try { sleep(this.getInterval()); } catch(Exception e) {}
			}
		}
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public void setOneStop(boolean stop) {
		this.oneStop = stop;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * The flag is set before super.start, so the loop condition in run is already true on its
	 * first check.
	 */
	public void start() {
		this.setRunning(true);
		super.start();
	}

	public void stopping() {
		this.setRunning(false);
	}
}
