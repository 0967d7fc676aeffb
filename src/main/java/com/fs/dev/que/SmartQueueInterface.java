/*
 * Declares the operations the adapter forwards to its queue handle, on top of the base
 * QueueInterface. These cover receiving text or whole Messages, sending text or Messages,
 * answering an incoming message, and request exchanges that either return the reply text or pass
 * it to a listener, with an optional correlation ID. Every method declares Exception.
 */
package com.fs.dev.que;

import com.fs.dev.jms.QueueInterface;

import javax.jms.Message;
import javax.jms.MessageListener;

public interface SmartQueueInterface extends QueueInterface {
    public String receive() throws Exception;
    public Message receiveMessage() throws Exception;
    public void request(Message incomingMessage, MessageListener listener) throws Exception;
    public String request(String outgoingText) throws Exception;
    public void request(String outgoingText, String correlateID, MessageListener listener) throws Exception;
    public void response(Message incomingMessage, Message outgoingMessage) throws Exception;
    public void response(Message incomingMessage, String responseText ) throws Exception;
    public void send(Message outgoingMessage) throws Exception;
    public void send(Message incomingMessage, Message outgoingMessage) throws Exception;
    public void send(Message incomingMessage, String outgoingText) throws Exception;
    public void send(String outgoingText) throws Exception;
    public void sendMessage(String outgoingText) throws Exception;
}
