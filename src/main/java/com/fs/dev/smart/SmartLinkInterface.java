package com.fs.dev.smart;

/**
 * a smart link: a connection that sends messages to its host.
 */
public interface SmartLinkInterface {

	public String getHost();

	public String getUser();

	public String getTarget();

	public boolean connect() throws Exception;

	/**
	 * The tests call connect before send; once SmartQueueManager.unlink has run, a send on the
	 * same link throws.
	 */
	public void send(String message) throws Exception;
}
