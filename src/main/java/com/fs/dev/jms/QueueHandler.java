/*
 * Holds the connection settings for one message-queue context as mutable fields with getters and
 * setters. QueueContext fills these fields from QueueConfig, and QueueManager hands the context to
 * the providers. Besides its defaults it has only a shallow clone, which QueueContext.lookup uses
 * to change host and port without altering the original.
 */
package com.fs.dev.jms;

import java.io.Serializable;

/**
 * QueueContext manage MQ server, loading message queue connection with parameters described by properties and xml.
 * ex.
 *  IBM MQ
 *  <queue>
 *    <parameters>
 *      <QPROVIDER>IBM</QPROVIDER> <!-- if define IBM, Queue will connect to IBM MQ -->
 *      <QHOSTNAME>devtest</QHOSTNAME>
 *      <QPORT>1441</QPORT>
 *      <QMANAGER>qmgr</QMANAGER>
 *      <QCHANNEL>DEVTEST</QCHANNEL>
 *      <QCCSID>7740</QCCSID>
 *    </parameters>
 *  </queue>
 *    
 *  Apache AMQ  <a href="http://activemq.apache.org/">http://activemq.apache.org/</a>
 *  <queue>  
 *    <parameters>
 *      <QTYPE>APACHE</QTYPE>
 *      <QHOSTNAME>devtest</QHOSTNAME>
 *      <QPORT>1441</QPORT>
 *      <QUSER></QUSER>
 *      <QPASSWORD></QPASSWORD>
 *      <QNAME></QNAME>
 *      <QCATEGORY>QUEUE</QCATEGORY>
 *      <QURL>tcp</QURL>
 *    </parameters>
 *  </queue>
 */
public class QueueHandler implements Serializable, Cloneable {
	// valid option
    public static final String IBM = "IBM";
    public static final String APACHE = "APACHE";
    public static final String QUEUE_SENDER = "SENDER";
    /**
     * Values for the type field. QueueContext replaces the SENDER default with QTYPE when that
     * setting exists.
     */
    public static final String QUEUE_RECEIVER = "RECEIVER";
    // property cache
    private String managerName = null;
    private String serviceName = null;
    private String hostName = null;
    private String channel = null;
    /**
     * Stays 0 unless set. QueueContext leaves it unchanged when QPORT is missing or is not an
     * integer, and the same holds for CCSID with QCCSID.
     */
    private int portNumber = 0;
    private int CCSID = 0;
    private String user = null;
    private String password = null;
    private String queueName = null;
    /**
     * QueueContext.lookup passes this flag to QueueManager when it creates a queuer or a topic.
     */
    private boolean browser = false;
    private String url = null;
    /**
     * QueueManager only tests for IBM, ignoring case. This default, and any other non-IBM text,
     * therefore selects AMQProvider.
     */
    private String provider = APACHE;
    private String type = QUEUE_SENDER; // SENDER/RECEIVER
    /**
     * QueueContext.lookup creates a topic when this equals TOPIC, ignoring case. Otherwise,
     * including when it is null, it creates a queuer.
     */
    private String category = null;

    /**
     * Field-by-field copy via Object.clone. All fields are strings or primitives, so setters on
     * the copy leave the original unchanged.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        // Reached only if cloning is refused, so callers casting the result get null.
        return null;
    }

    public int getCCSID() {
        return CCSID;
    }

    public String getChannel() {
        return channel;
    }

    public String getHost() {
        return hostName;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return portNumber;
    }

    public String getProvider() {
        return provider;
    }

    public String getQueueManagerName() {
        return managerName;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getType() {
        return type;
    }

    public String getURL() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getCategory() {
        return category;
    }

    public boolean isBrowser() {
        return browser;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setBrowser(boolean browser) {
        this.browser = browser;
    }

    public void setCCSID(int id) {
        this.CCSID = id;
    }

    public void setChannel(String newChannel) {
        this.channel = newChannel;
    }

    public void setHost(String newHostName) {
        this.hostName = newHostName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int newPortNumber) {
        this.portNumber = newPortNumber;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setQueueManagerName(String newManagerName) {
        this.managerName = newManagerName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setServiceName(String newServiceName) {
        this.serviceName = newServiceName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

}
