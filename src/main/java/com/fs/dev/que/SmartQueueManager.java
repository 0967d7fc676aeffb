/*
 * Keeps one SmartQueueInterface per bean name in a static table shared by all callers. The first
 * lookup for a name builds the instance through a new SmartQueue and caches it, and later lookups
 * return the cached instance. unlink closes every cached instance and empties the table, so the
 * next lookup builds a new one.
 */
package com.fs.dev.que;

import java.util.Hashtable;

public class SmartQueueManager {
    private static Hashtable<String,SmartQueueInterface> smhash = new Hashtable<String,SmartQueueInterface>();
	/**
	 * Takes the bean name from a new SmartQueue's getConfigName.
	 */
	public static SmartQueueInterface getSmartQueueInterface() throws Exception {
        SmartQueue sm = new SmartQueue();
        return getSmartQueueInterface(sm.getConfigName());
	}
	public static SmartQueueInterface getSmartQueueInterface(String beanName) throws Exception {
        // can't null
        if (beanName == null) {
            throw new Exception("Bean name or id is undefined");
        }
        SmartQueueInterface queueInterface = smhash.get(beanName);
        if (queueInterface == null) {
    		SmartQueue sm = new SmartQueue();
            queueInterface = sm.getSmartQueueInterface(beanName);
            smhash.put(beanName, queueInterface);
        }
        return queueInterface;
	}
    public static void unlink() throws Exception {
        if (smhash != null) {
            for (SmartQueueInterface sq : smhash.values()) {
                if (sq != null) {
                    // If one close throws, the remaining instances stay open and the table is not
                    // cleared.
                    sq.close();
                }
            }
            smhash.clear();
        }
    }
}
