package com.fs.dev.jms;

import javax.jms.MessageListener;

/**
 * subscriber interface for topic
 */
public interface TopicSubscriberInterface extends Runnable, MessageListener {

}
