/*
 * Sits in the broker's filter chain around the next broker passed to the constructor. Connection
 * and session additions pass through unchanged, while each sent message is printed with its
 * content before it is forwarded, so the filter adds logging without altering routing.
 */
package com.fs.dev.jms.plug;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.Message;
import org.apache.activemq.command.SessionInfo;

public class QueueBroker extends BrokerFilter  {
	public QueueBroker(Broker next) {
		super(next);
		System.out.println(this+" started ...");
	}

	@Override
	public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
		super.addConnection(context, info);
	}
	@Override
	public void addSession(ConnectionContext context, SessionInfo info) throws Exception {
		super.addSession(context, info);
	}
	@Override
	public void send(ProducerBrokerExchange producerExchange, Message message) throws Exception {
		// Printing comes before forwarding, so a message is logged even if the next broker then
		// rejects it or throws.
		System.out.println("msg : "+message+", content="+message.getContent());
		super.send(producerExchange, message);
	}

	
	
}
