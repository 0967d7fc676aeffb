/*
 * Adds a lookup to ContextInterface that resolves a name to an object.
 */
package com.fs.dev.jms;

public interface QueueContextInterface extends ContextInterface {

    public Object lookup(String name) throws Throwable;
}
