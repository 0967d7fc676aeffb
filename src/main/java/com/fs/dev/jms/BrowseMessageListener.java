package com.fs.dev.jms;

import java.util.Enumeration;

/**
 *	Listener of a queue browser.
 * 
 */
public interface BrowseMessageListener
{
	/**
	 * Call when a browser has new messages.
	 * 
	 * @param msgs	received messages
	 */
	public void browseMessage(Enumeration msgs);
}
