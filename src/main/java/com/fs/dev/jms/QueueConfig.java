/*
 * Holds the queue configuration in one static table that the rest of the package reads through
 * getConfig. At class load, reload finds an XML file, first through the queue.config system
 * property and then on the classpath. reload(InputStream) stores each root pair as a string, and
 * each named service group as a Vector of its naming strings. Every key is uppercased, so lookups
 * ignore case. Reloads merge into the existing table rather than replacing it.
 */
package com.fs.dev.jms;

import com.fs.dom.DOMReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>QueueConfig</code> contains configuration for queuer ...<br> 
 * described by properties and xml, default is named 'queue_config.xml'.<br>
 * 'queue_config.xml' sample:<br>
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;queue&gt;
 *   &lt;parameters&gt;
 *     &lt;QTYPE&gt;IBM&lt;/QTYPE&gt;
 *     &lt;QDEFAULT&gt;jms://qserver:1441/DEVTEST/IBMQueuer?MANAGER=qmgr&lt;/QDEFAULT&gt;
 *     &lt;INTERNAL_RELOAD&gt;true&lt;/INTERNAL_RELOAD&gt;
 *     &lt;QHOSTNAME&gt;qserver&lt;/QHOSTNAME&gt;
 *     &lt;QPORT&gt;1441&lt;/QPORT&gt;
 *     &lt;QMANAGER&gt;qmgr&lt;/QMANAGER&gt;
 *     &lt;QCHANNEL&gt;DEVTEST&lt;/QCHANNEL&gt;
 *     &lt;QCCSID&gt;7740&lt;/QCCSID&gt;
 *   &lt;/parameters&gt;
 *   &lt;service name='IBMQueuer'&gt;
 *     &lt;!-- queue= * --&gt;
 *     &lt;service naming='QNAME1'/&gt;
 *     &lt;service naming='QNAME1?MANAGER=QMANAGER&amp;WAITINTERVAL=3000&amp;OPTIONS=8196&amp;LISTENER=com.fs.dev.jms.QueueMessageAdapter'/&gt;
 *   &lt;/service&gt;
 *   &lt;service name='DEFAULT_AMQ'&gt;
 *     &lt;!-- queue= * --&gt;
 *     &lt;service naming='DEVTEST/AMQQueuer/SerialW0?URL=tcp://qserver:61616&amp;TYPE=AMQ&amp;QTYPE=TOPIC&amp;LISTENER=test.ibm.mq.QueueMessageAdapter'/&gt;
 *     &lt;service naming='DEVTEST/AMQQueuer/SerialW1?URL=tcp://qserver:61616&amp;TYPE=AMQ&amp;QTYPE=QUEUE'/&gt;
 *   &lt;/service&gt;
 *   &lt;service name='default'&gt;
 *     &lt;!-- queue= Exclusive --&gt;
 *     &lt;!-- &lt;service naming='IBM0/QCommander'/&gt;      --&gt;
 *     &lt;service naming='DEVTEST/IBMTopicQueuer/SnapsSet0/SerialZ0?TYPE=IBM:QTYPE=TOPIC'/&gt;
 *     &lt;service naming='JFS0/MQTPersistentR0'/&gt;
 *   &lt;/service&gt;
 * &lt;/queue&gt;
 * </pre>
 */
public class QueueConfig implements Serializable {
	/**
	 * Shared by every caller. Keys are always uppercase because setConfig is the only method that
	 * puts into it.
	 */
	private static Hashtable conhat = new Hashtable();

	static {
		// Runs at class load, so the first getConfig call already sees the loaded values. Failures
		// are printed, not thrown.
		reload();
	}

	private QueueConfig() {
	}

	/**
	 * Returns null for a null key or an absent key. The key is uppercased to match how setConfig
	 * stores it.
	 */
	public static Object getConfig(String key) {
		if (null == key) {
			return null;
		}
		// A missing entry becomes the string "null" and so false. Only a value equal to "true",
		// ignoring case, reloads the file before every read.
		Boolean bool = Boolean.valueOf(String.valueOf(conhat.get("INTERNAL_RELOAD")));
		if ((null != bool) && (bool)) {
			reload();
		}
		return conhat.get(key.toUpperCase());
	}

	/**
	 * Returns the first stream that opens: the given URL, then four classpath names on the context
	 * class loader. Returns null when none is found. A failure at any step is swallowed so that
	 * the next candidate is tried.
	 */
	private static InputStream getInputStream(URL url) {
		InputStream is = null;
		if (null != url) {
			try {
				is = url.openStream();
				System.out.println("loading "+url);
			} catch (Exception e) {
			}
		}

		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		String filename = "queue_config.xml";
		if (null == is) {
			try {
				is = classLoader.getResourceAsStream(filename);
				System.out.println("loading "+filename);
			} catch (Exception e) {
			}
		}
		if (null == is) {
			try {
				is = classLoader.getResourceAsStream("/" + filename);
				System.out.println("loading /"+filename);
			} catch (Exception e) {
			}
		}
		if (null == is) {
			try {
				is = classLoader.getResourceAsStream("META-INF/" + filename);
				System.out.println("loading META-INF/"+filename);
			} catch (Exception e) {
			}
		}
		if (null == is) {
			try {
				is = classLoader.getResourceAsStream("/META-INF/" + filename);
				System.out.println("loading /META-INF/"+filename);
			} catch (Exception e) {
			}
		}
		return is;
	}

	/**
	 * <pre>
	 * load configurations of queuer described as 'queue_config.xml' ...
	 * queue_config.xml sample:
	 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
	 * &lt;queue&gt;
	 *   &lt;parameters&gt;
	 *     &lt;QTYPE&gt;IBM&lt;/QTYPE&gt;
	 *     &lt;QDEFAULT&gt;jms://qserver:1441/DEVTEST/IBMQueuer?MANAGER=qmgr&lt;/QDEFAULT&gt;
	 *     &lt;QHOSTNAME&gt;qserver&lt;/QHOSTNAME&gt;
	 *     &lt;QPORT&gt;1441&lt;/QPORT&gt;
	 *     &lt;QMANAGER&gt;qmgr&lt;/QMANAGER&gt;
	 *     &lt;QCHANNEL&gt;DEVTEST&lt;/QCHANNEL&gt;
	 *     &lt;QCCSID&gt;7740&lt;/QCCSID&gt;
	 *   &lt;/parameters&gt;
	 *   &lt;service name='IBMQueuer'&gt;
	 *     &lt;service naming='QNAME1'/&gt;
	 *     &lt;service naming='QNAME1?MANAGER=QMANAGER&amp;QTYPE=TOPIC&amp;WAITINTERVAL=3000&amp;LISTENER=com.fs.dev.jms.QueueMessageAdapter'/&gt;
	 *   &lt;/service&gt;
	 *   &lt;service name='default'&gt;
	 *     &lt;service naming='QNAME2'/&gt;
	 *     &lt;service naming='QNAME3'/&gt;
	 *   &lt;/service&gt;
	 * &lt;/queue&gt;
	 * 
	 * </pre>
	 */
	public static void reload() {
		String filename = "queue_config.xml";
		String propname = "queue.config";

		// The property may name the XML file itself or a directory. For example, with
		// -Dqueue.config=/etc/app pointing at an existing directory, /etc/app/queue_config.xml is
		// loaded when the separator is '/'.
		String filedir = System.getProperty(propname);
		try {
			boolean found = false;
			if (null != filedir) {
				File f = new File(filedir);
				if (f.exists()) {
					if (f.isDirectory()) {
						String fullfilename = filedir + System.getProperty("file.separator") + filename;
						System.out.println("loading "+fullfilename);
						reload(new FileInputStream(fullfilename));
						found = true;
					} else {
						System.out.println("loading "+filedir);
						reload(new FileInputStream(filedir));
						found = true;
					}
				}
			}
			// Used when the property is unset or names a path that does not exist.
			if (!found) {
				System.out.println("Warning! property '" + propname + "' is unspecified");
				reload(getInputStream(null));
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		System.out.println(conhat);
	}

	/**
	 * A null stream does nothing. Keys that are absent from this XML keep their old values.
	 */
	public static void reload(InputStream is) {
		try {
			if (null == is) {
				return;
			}
			DOMReader reader = new DOMReader();
			reader.loadXML(is);
			// For example, a pair qport=1441 is stored as QPORT -> "1441".
			Hashtable hat = reader.getRootAttributes();
			System.out.println(hat);
			Enumeration els = hat.keys();
			while (els.hasMoreElements()) {
				String key = (String) els.nextElement();
				String value = (String) hat.get(key);
				setConfig(key, value);
			}

			Vector vec = reader.getElementsByTagName("service", 1);
			if (null != vec) {
				for (int i = 0, isz = vec.size(); i < isz; i++) {
					Hashtable ahat = (Hashtable) vec.elementAt(i);
					if (null != ahat) {
						String name = (String) ahat.get("name");

						// A group with no naming children still stores an empty Vector. For
						// example, IBMQueuer with two naming children becomes IBMQUEUER ->
						// [QNAME1, QNAME1?MANAGER=...].
						Vector svec = new Vector();
						Vector v = (Vector) ahat.get("service");
						if (null != v) {
							for (int j = 0, jsz = v.size(); j < jsz; j++) {
								Hashtable jhat = (Hashtable) v.elementAt(j);
								if (null != jhat) {
									String naming = (String) jhat.get("naming");
									if (null != naming) {
										svec.addElement(naming);
									}
								}
							}
						}
						// Groups without a name are dropped. When a name repeats, the later
						// group's list replaces the earlier one.
						if (null != name) {
							setConfig(name, svec);
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * A null key or null value is ignored, so no entry can be removed through this method. For
	 * example, 'default' is stored as DEFAULT.
	 */
	public static void setConfig(String key, Object value) {
		if ((null == key) || (null == value)) {
			return;
		}
		key = key.toUpperCase();
		conhat.put(key, value);
	}

}
