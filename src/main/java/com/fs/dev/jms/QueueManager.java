/*
 * Static factory that turns a QueueContext and a queue name into a provider object. Queue
 * overloads choose IBMProvider for provider IBM and AMQProvider otherwise, while topic overloads
 * always use AMQProvider. Overloads without a context build a new QueueContext from QueueConfig,
 * and overloads without a name use the context's queue name.
 */
package com.fs.dev.jms;

import java.io.Serializable;

public class QueueManager implements Serializable {
	private QueueManager() {
    }

    public static Queuer createQueuer(QueueContext context) throws Throwable {
        return createQueuer(context, context.getQueueName());
    }

    public static Queuer createQueuer(QueueContext context, String queueName) throws Throwable {
        return createQueuer(context, queueName, false);
    }

    /**
     * create Queuer ...
     * 
     * @param context
     */
    public static Queuer createQueuer(QueueContext context, String queueName, boolean browser) throws Throwable {
        // A null provider fails this test and takes the AMQProvider branch.
        if (QueueHandler.IBM.equalsIgnoreCase(context.getProvider())) {
            return IBMProvider.createQueuer(context, queueName, browser);
        } else {
            // APACHE AMQ ...
            return (Queuer) AMQProvider.getProvider(context, queueName, browser);
        }
    }

    public static Queuer createQueuer(String queueName) throws Throwable {
        // This QueueContext only supplies the configured QMANAGER. The two-argument overload then
        // builds another context.
        return createQueuer(new QueueContext().getQueueManagerName(), queueName);
    }

    public static Queuer createQueuer(String managerName, String queueName) throws Throwable {
        QueueContext context = new QueueContext();
        context.setQueueManagerName(managerName);
        return createQueuer(context, queueName, false);
    }

    public static Topics createTopic(QueueContext context) throws Throwable {
        return createTopic(context, context.getQueueName());
    }

    public static Topics createTopic(QueueContext context, String queueName) throws Throwable {
        return createTopic(context, queueName, false);
    }

    public static Topics createTopic(QueueContext context, String queueName, boolean browser) throws Throwable {
        // The result is cast to Topics, so any other return type fails here with
        // ClassCastException.
        return (Topics) AMQProvider.getProvider(context, queueName, browser);
    }

    public static Topics createTopic(String queueName) throws Throwable {
        return createTopic(new QueueContext().getQueueManagerName(), queueName);
    }

    public static Topics createTopic(String managerName, String queueName) throws Throwable {
        QueueContext context = new QueueContext();
        context.setQueueManagerName(managerName);
        return createTopic(context, queueName, false);
    }
}
