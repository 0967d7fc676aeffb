package com.fs.dev.smart;

import com.fs.dev.que.SmartQueueManager;

public class SmartLinkManager {
	private SmartLinkManager() {
	}

	/**
	 * returns the smart link bean of that name from smart_config.xml.
	 */
	public static SmartLinkInterface getSmartLinkInterface(String beanName) throws Exception {
		return (SmartLinkInterface) SmartQueueManager.getSmartQueueInterface(beanName);
	}
}
