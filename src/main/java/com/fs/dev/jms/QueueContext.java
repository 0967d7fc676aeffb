package com.fs.dev.jms;

import java.io.Serializable;

/**
 * <code>QueueContext</code> manage MQ server, each context means a MQ server with relative parameters definition ...
 * loading message queue connection with parameters described by properties and xml, default is named as 'queue_config.xml'
 * <p>
 * Apache Active MQ <a href="http://activemq.apache.org/">http://activemq.apache.org/</a><br>
 * 'queue_config.xml' AMQ param section sample:<br>
 * If connect to one server, ex. 127.0.0.1:1441<br>
 * <pre>
 *   &lt;parameters&gt;
 *     &lt;QTYPE&gt;APACHE&lt;/QTYPE&gt;
 *     &lt;QHOSTNAME&gt;devtest&lt;/QHOSTNAME&gt;
 *     &lt;QPORT&gt;1441&lt;/QPORT&gt;
 *     &lt;QUSER&gt;&lt;/QUSER&gt;
 *     &lt;QPASSWORD&gt;&lt;/QPASSWORD&gt;
 *     &lt;QNAME&gt;&lt;/QNAME&gt;
 *     &lt;QCATEGORY&gt;QUEUE&lt;/QCATEGORY&gt;
 *     &lt;QURL&gt;tcp://127.0.0.1&lt;/QURL&gt;
 *   &lt;/parameters&gt;
 * </pre>
 * <p>If connect to HA-Server, ex. ((127.0.0.1:61616,127.0.0.1:61617))<br>
 * <pre>
 *   &lt;parameters&gt;
 *     &lt;QTYPE&gt;APACHE&lt;/QTYPE&gt;
 *     &lt;QPORT&gt;0&lt;/QPORT&gt;
 *     &lt;QUSER&gt;&lt;/QUSER&gt;
 *     &lt;QPASSWORD&gt;&lt;/QPASSWORD&gt;
 *     &lt;QNAME&gt;&lt;/QNAME&gt;
 *     &lt;QCATEGORY&gt;QUEUE&lt;/QCATEGORY&gt;
 *     &lt;QURL&gt;levtest&lt;/QURL&gt;
 *     &lt;QHA&gt;((tcp://127.0.0.1:61616,tcp://127.0.0.1:61617))&lt;/QHA&gt;
 *   &lt;/parameters&gt;
 * </pre>
 * <p>
 * Notice:
 * <br>Apache HA-Server described as following, suppose that it has 2 sever.
 * <pre>
 * broker url=failover:(tcp://qserver1:61616,tcp://qserver1:61617)
 * </pre>
 * <p>IBM MQ <a href="http://www-01.ibm.com/software/integration/wmq/">http://www-01.ibm.com/software/integration/wmq/</a>
 * <br>'queue_config.xml' IBM param section sample:
 * <pre>
 *   &lt;parameters&gt;
 *     &lt;!-- configuration of IBM queue --&gt;
 *     &lt;QPROVIDER&gt;IBM&lt;/QPROVIDER&gt;
 *     &lt;QHOSTNAME&gt;devtest&lt;/QHOSTNAME&gt;
 *     &lt;QPORT&gt;1441&lt;/QPORT&gt;
 *     &lt;QMANAGER&gt;qmgr&lt;/QMANAGER&gt;
 *     &lt;QCHANNEL&gt;DEVTEST&lt;/QCHANNEL&gt;
 *     &lt;QCCSID&gt;7740&lt;/QCCSID&gt;
 *   &lt;/parameters&gt;
 * </pre>
 */
public class QueueContext extends QueueHandler implements QueueContextInterface, Serializable, Cloneable {
	/**
	 * Defaults to service name QCONTEXT. Every constructor reads all connection settings from
	 * QueueConfig.
	 */
	public QueueContext() {
		this("QCONTEXT");
	}

	public QueueContext(boolean browser) {
		this("QCONTEXT");
		setBrowser(browser);
	}

	public QueueContext(String serviceName) {
		setServiceName(serviceName);
		initialize();
	}

	public static String getDefaultLookupName() {
		return (String) QueueConfig.getConfig("QDEFAULT");
	}

	/**
	 * initialize setting of parameters from 'queue_config.xml' for QueueContext ...
	 */
	private void initialize() {
		// Twelve lookups; with INTERNAL_RELOAD true, each one re-reads the configuration file.
		String qhost = (String) QueueConfig.getConfig("QHOSTNAME");
		String qmanager = (String) QueueConfig.getConfig("QMANAGER");
		String qchannel = (String) QueueConfig.getConfig("QCHANNEL");
		String qport = (String) QueueConfig.getConfig("QPORT");
		String qccsid = (String) QueueConfig.getConfig("QCCSID");
		String quser = (String) QueueConfig.getConfig("QUSER");
		String qpassword = (String) QueueConfig.getConfig("QPASSWORD");
		String qname = (String) QueueConfig.getConfig("QNAME");
		String url = (String) QueueConfig.getConfig("QURL");
		String provider = (String) QueueConfig.getConfig("QPROVIDER");
		String category = (String) QueueConfig.getConfig("QCATEGORY");
		String type = (String) QueueConfig.getConfig("QTYPE");

		// Settings missing from the configuration are set to null here. URL, provider and type
		// keep the QueueHandler defaults when absent.
		setHost(qhost);
		setQueueManagerName(qmanager);
		setChannel(qchannel);
		setUser(quser);
		setPassword(qpassword);
		setQueueName(qname);
		setCategory(category);
		if (null != url) {
			setURL(url);
		}
		if (null != provider) {
			setProvider(provider);
		}
		if (null != type) {
			setType(type);
		}
		// A missing or non-numeric QPORT or QCCSID leaves the value at 0.
		try {
			setPort(Integer.parseInt(qport));
		} catch (Exception e) {
		}
		try {
			setCCSID(Integer.parseInt(qccsid));
		} catch (Exception e) {
		}
	}

	/**
	 * lookup Queue ...<br>
	 * ex. /MYQUEUE ...
	 */
	public Object lookup(String lookupName) throws Throwable {
		if (null == lookupName) {
			return null;
		}
		String qname = lookupName;
		String qport = null;
		String qhost = null;
		int idx = lookupName.lastIndexOf("/");
		if (idx > 0) {
			qname = lookupName.substring(idx + 1);
			lookupName = lookupName.substring(0, idx);

			idx = lookupName.indexOf("//");
			if (idx >= 0) {
				// the server is the segment after '//', whatever path follows it
				lookupName = lookupName.substring(idx + 2).split("/")[0];
				qhost = lookupName;
				idx = lookupName.indexOf(":");
				if (idx > 0) {
					qhost = lookupName.substring(0, idx);
					qport = lookupName.substring(idx + 1);
				}
			}
		}

		if (qname != null) {
			QueueContext ctx = this;
			// A host found in the name is applied to a clone, so this context keeps its own host
			// and port. A non-numeric port throws NumberFormatException to the caller.
			if ((qhost != null) && (!qhost.trim().equals(""))) {
				ctx = (QueueContext) clone();
				ctx.setHost(qhost);
				if ((qport != null) && (!qport.trim().equals(""))) {
					ctx.setPort(Integer.parseInt(qport));
				}
			}
			// The comparison ignores case. Any other category, including null, creates a queuer.
			if ("TOPIC".equalsIgnoreCase(ctx.getCategory())) { // topic 
				return QueueManager.createTopic(ctx, qname, isBrowser());
			}
			return QueueManager.createQueuer(ctx, qname, isBrowser());
		}
		return null;
	}

}
