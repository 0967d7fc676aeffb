package com.fs.dev.jms.plug;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerPlugin;

/**
 * installs QueueBroker into a broker (declared under &lt;plugins&gt; in conf/activemq.xml).
 */
public class QueueBrokerPlugin implements BrokerPlugin {
	public Broker installPlugin(Broker next) throws Exception {
		return new QueueBroker(next);
	}
}
