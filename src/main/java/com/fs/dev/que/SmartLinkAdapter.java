/*
 * Presents the queue adapter it extends through SmartLinkInterface, so code written for that link
 * API can push text onto a queue. Message-bearing calls (accept, reject, response, approve, the
 * typed send overloads and request with an extension) drop their target, title, type and extension
 * arguments and pass only the message text to the inherited send or request. Listener, account,
 * subscription and mode calls do nothing, and the remaining settings are only held in fields for
 * their getters. The main method looks up a link bean by name, connects, sends one message and
 * exits.
 */
package com.fs.dev.que;

import com.fs.dev.smart.SmartLinkInterface;
import com.fs.dev.smart.SmartLinkListener;
import com.fs.dev.smart.SmartLinkManager;
import com.fs.dev.smart.SmartRosterListener;

public class SmartLinkAdapter extends SmartQueueAdapter implements SmartLinkInterface {

    /**
     * Interval, timeout, target, resource and extension are only stored by the setters and
     * returned by the getters; no other method in this class reads them.
     */
    private int interval = 0;
    private int timeout = 0;
    private String target = null;
    private String resource = null;
    private String extension = null;

    public SmartLinkAdapter() {
    }

    /**
     * Command-line test: -name picks the bean (default smartlinkqueue) and -msg the text (default
     * Hello World); each flag takes the following argument, and a flag at the end with no argument
     * after it keeps the default.
     */
    public static void main(String[] args) {
        try {
            String beanName = "smartlinkqueue";
            String msg = "Hello World";

            if (args.length > 0) {
                int length = args.length;
                for (int i = 0; i < length; i++) {
                    String para = args[i];
                    if (para.equalsIgnoreCase("-name")) {
                        if (args.length > i + 1) {
                            beanName = args[i + 1];
                        }
                    } else if (para.equalsIgnoreCase("-msg")) {
                        if (args.length > i + 1) {
                            msg = args[i + 1];
                        }
                    }
                }
            }

            // The object comes from SmartLinkManager by bean name, so it may be any
            // SmartLinkInterface implementation, not necessarily this class.
            SmartLinkInterface si = SmartLinkManager.getSmartLinkInterface(beanName);

            System.out.println("login to " + si.getHost() + " as user : " + si.getUser() + " default target : " + si.getTarget());
            si.connect();
            System.out.println("Connected");

            si.send(msg);
            System.out.println("send to " + si.getHost() + " success ...");

            // The one-second pause comes before System.exit, which ends the JVM at once; on an
            // exception the trace is printed and exit is not called.
            Thread.sleep(1000);
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //********************************************************************************************************
    // smartlinkinterface
    //********************************************************************************************************
    public void accept(String target, String message) throws Exception {
        this.send(message);
    }

    public void accept(String target, String message, String extension) throws Exception {
        this.send(message);
    }

    public void addSmartLinktListener(SmartLinkListener listener) {
    }

    public void addSmartRosterListener(SmartRosterListener listener) {
    }

    public boolean approve(String message, String title) throws Exception {
        this.send(message);
        // Reports false after sending, whatever the message or title.
        return false;
    }

    public boolean approve(String message, String title, String extension) throws Exception {
        this.send(message);
        return false;
    }

    public boolean connect() throws Exception {
        // Returns true without opening anything; isConnected reports state from the inherited
        // queuer field instead.
        return true;
    }

    public void createAccount() throws Exception {
    }

    public void deleteAccount() throws Exception {
    }

    public void disconnect() throws Exception {
        close();
    }

    public String getAutocreateaccount() {
        return null;
    }

    public String getExtension() {
        return extension;
    }

    public int getInterval() {
        return interval;
    }

    public String getProperty(String key) {
        return null;
    }

    public String getResource() {
        return resource;
    }

    public String getStatus(String target) {
        return null;
    }

    public String getTarget() {
        return target;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isAvailable(String target) {
        return false;
    }

    public boolean isConnected() throws Exception {
        // Connection state is only whether the inherited queuer field is set.
        if (queuer == null) {
            return false;
        }
        return true;
    }

    public void reconnect() throws Exception {
    }

    public void reject(String target, String message) throws Exception {
        this.send(message);
    }

    public void reject(String target, String message, String extension) throws Exception {
        this.send(message);
    }

    public void removeSmartLinkListener(SmartLinkListener listener) {
    }

    public void removeSmartRosterListener(SmartRosterListener listener) {
    }

    public String request(String message, String extension) throws Exception {
        // The extension is dropped; the reply comes from the inherited single-argument request.
        return request(message);
    }

    public void response(String target, String message) throws Exception {
        this.send(message);
    }

    public void response(String target, String message, String extension) throws Exception {
        this.send(message);
    }

    /**
     * Unlike the other response overloads, this one sends nothing.
     */
    public void response(String target, String message, String packageid, String extension) throws Exception {
    }

    public void send(String message, String type) throws Exception {
        send(message);
    }

    public void send(String message, String type, String extension) throws Exception {
        send(message);
    }

    public void setAutocreateaccount(String _autocreateaccount) {
    }

    public void setAutoreconnect(boolean connect) {
    }

    public void setExtension(String xml) {
        extension = xml;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setMode(int mode) {
    }

    public void setProperty(String key, String value) {
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void subscribe(String target) {
    }
}
