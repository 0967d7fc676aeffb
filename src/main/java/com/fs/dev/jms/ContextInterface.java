package com.fs.dev.jms;

/**
 * <p/>Title: jms</p>
 * <p/>Description: interface of QueueContext</p>
 * 
 * @see 	QueueContext
 */
public interface ContextInterface 
{
	/**
	 * returns current host of queue manager.
	 * 
	 * @return	a host name or ip address
	 */
	public java.lang.String getHost();

	/**
	 * returns channel name current connect to.
	 * 
	 * @return	channel name
	 */
	public java.lang.String getChannel();

	/**
	 * returns port number current loaded
	 * 
	 * @return	port number
	 */
	public int getPort();

	/**
	 * returns provider name.
	 * 
	 * @return	provider
	 */
	public java.lang.String getProvider();
	
	/**
	 * returns queue manager name.
	 * 
	 * @return	queue manager name
	 */
	public java.lang.String getQueueManagerName();

	/**
	 * returns password for current queue manager authentication.
	 * 
	 * @return	user password
	 */
	public java.lang.String getPassword();

	/**
	 * returns a queue name open for current context user.
	 * 
	 * @return	user queue name
	 */
	public java.lang.String getQueueName();

	/**
	 * returns a service name.
	 * 
	 * @return	service name
	 */
	public java.lang.String getServiceName();

	/**
	 * returns url of current context.
	 * 
	 * @return	url of current context
	 */
	public java.lang.String getURL();

	/**
	 * returns current username.
	 * 
	 * @return	username
	 */
	public java.lang.String getUser();

	/**
	 * checks if current connect type with slave (browser).
	 * @return	true if browsing
	 */
	public boolean isBrowser();
	
	/**
	 * replaces current used queue.
	 * 
	 * @param 	queuename queue name
	 */
	public void setQueueName(java.lang.String queuename);
	
	/**
	 * returns queue manager connection code set id (IBM queue only)
	 */
	public int getCCSID();
	
	/**
	 * Returns the category; "TOPIC", ignoring case, selects a topic connection, and any other
	 * value, null included, selects a queue.
	 */
	public java.lang.String getCategory();
	
	/**
	 * Returns the type; "RECEIVER" or "REPLYER", ignoring case, adds a receiver or request and
	 * response producers to a non-browser queue connection.
	 */
	public java.lang.String getType();
	
	/**
	 * The type is read when a connection is built, so a change affects only connections built
	 * afterwards.
	 */
	public void setType(java.lang.String type);
}
