/*
 * Loads a queue bean from a Spring XML config and uses it from the command line, either sending
 * text, issuing requests, or listening on the queue and passing what arrives to a launcher object.
 * The config name and file default to smartqueue and smart_config.xml, may be replaced by the
 * smart.name and smart.file system properties in the constructor, and then by setters.
 * getSmartQueueInterface reads the config through getInputStream, builds a bean factory over its
 * bytes and returns the named bean. When listening, this object is registered on the receiver and
 * forwards each string or message event through firedLauncher to listeners created from the
 * launcher class name.
 */
package com.fs.dev.que;

import com.fs.dev.jms.MessageEvent;
import com.fs.dev.jms.QueueMessageListener;
import com.fs.dev.jms.QueueReceive;
import com.fs.dev.jms.QueueResponse;
import com.fs.dev.jms.QueueSend;
import com.fs.dev.jms.QueuerInterface;
import com.fs.dev.jms.ReceiveMessageListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.util.Random;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ByteArrayResource;

/**
 * Title:        Java Smart Queue System<p>
 * Description:  JMS Solution<p>
 */
public class SmartQueue
        implements QueueMessageListener, ReceiveMessageListener, Serializable {
    
    private static String SMART_CONFIG = "smart_config.xml";
    private String configName = "smartqueue";
    private String configFile = SMART_CONFIG;
    private String launcher;
    /**
     * Both fields hold the launcher instance when it implements the matching interface; one object
     * can fill both, and either may stay null.
     */
    private QueueMessageListener listener = null;
    private ReceiveMessageListener recieveListener = null;
    
    /**
     * SmartQueue
     */
    public SmartQueue() {
        // Runs before any setter, so -name and -file applied after construction take precedence
        // over the smart.name and smart.file properties.
        initialize();
    }
    
    /**
     * main
     * @param args
     */
    public static void main(String[] args) {
        // Arguments are scanned in one pass, each flag reading the argument after it as its value;
        // value arguments are scanned too but match no flag unless they spell one. For example
        // '-msg hi -req' sets msg to hi and request to true, while '-req -msg hi' makes request
        // false because Boolean.valueOf("-msg") is false.
        try {
            if (args.length > 0) {
                boolean request = false;
                boolean cmdline = false;
                String msg = null;
                int counter = 0;
                String para;
                
                SmartQueue sm = new SmartQueue();
                
                int length = args.length;
                for (int i = 0; i < length; i++) {
                    para = args[i];
                    
                    if (para.equalsIgnoreCase("-class")) {
                        if (args.length > i + 1) {
                            sm.setLauncher(args[i + 1]);
                        }
                    } else if (para.equalsIgnoreCase("-file")) {
                        if (args.length > i + 1) {
                            sm.setConfigFile(args[i + 1]);
                        }
                    } else if (para.equalsIgnoreCase("-name")) {
                        if (args.length > i + 1) {
                            sm.setConfigName(args[i + 1]);
                        }
                    } else if (para.equalsIgnoreCase("-msg")) {
                        if (args.length > i + 1) {
                            msg = args[i + 1];
                        }
                    } else if (para.equalsIgnoreCase("-cmd")) {
                        // A trailing -cmd or -req with no argument after it means true; any
                        // following argument other than true, in any case, makes it false.
                        cmdline = true;
                        if (args.length > i + 1) {
                            cmdline = Boolean.valueOf(args[i + 1]).booleanValue();
                        }
                    } else if (para.equalsIgnoreCase("-req")) {
                        request = true;
                        if (args.length > i + 1) {
                            request = Boolean.valueOf(args[i + 1]).booleanValue();
                        }
                    } else if (para.equalsIgnoreCase("-loop")) {
                        if (args.length > i + 1) {
                            // A non-numeric count throws NumberFormatException, caught by the
                            // outer handler, which prints it and ends main.
                            counter = Integer.parseInt(args[i + 1]);                    
                        }
                    }
                }
                
                // A launcher name selects listening mode even if creating the launcher instance
                // failed, since createQueueListener only prints its error.
                if (sm.getLauncher() != null) {
                    SmartQueueInterface qi = sm.getSmartQueueInterface();
                    
                    // With -req this object serves requests through the responser; otherwise it
                    // only consumes from the receiver.
                    if (request) {
                        QueueResponse qr = qi.getResponser();
                        qr.setRenewQueue(true);
                        // This instance is added as both listener kinds, so each arrival is
                        // printed and handed on to the launcher listeners; the anonymous listener
                        // added next also answers it.
                        qr.addQueueMessageListener(sm);
                        qr.addReceiveMessageListener(sm);
                        qr.addReceiveMessageListener(new ReceiveMessageListener() {
                            public void notifyMessage(MessageEvent event) {
                                Message message = event.getMessage();
                                System.out.println("notify message : " + message);
                                try {
                                    // The reply echoes the request body after 'Auto response : ';
                                    // a message that is not a TextMessage fails the cast, and the
                                    // Throwable catch prints it so notifyMessage returns normally.
                                    qr.getQueuer().response(message,"Auto response : " + ((TextMessage)message).getText() );
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        qr.start();
                    } else {
                        QueueReceive qr = qi.getReceiver();
                        qr.setRenewQueue(true);
                        qr.addQueueMessageListener(sm);
                        qr.addReceiveMessageListener(sm);
                        qr.start();
                    }
                } else {
                    // With no launcher the settings are printed; if there is neither a message nor
                    // command-line mode, nothing further happens and main returns.
                    System.out.println("cmd = " + cmdline + ", msg=" + msg);
                    if (msg != null) {
                        // A request burst needs both -req and a positive -loop; otherwise the
                        // message is sent once with a plain send.
                        if (request && counter > 0) {
                            SmartQueueInterface qi = sm.getSmartQueueInterface();
                            QueuerInterface qer = qi.getQueuer();
                            
                            for (int k = 0; k < counter; k++) {
                                try {
                                    // Each request gets its own random hex string from
                                    // createRandomString as the second argument, and the callback
                                    // prints the correlation ID of whatever reply arrives.
                                    qer.request(msg,sm.createRandomString(),new MessageListener() {
                                        public void onMessage(Message message) {
                                            try {
                                                System.out.println("Auto receive after request id=" + message.getJMSCorrelationID() + " : " + message);
                                            } catch (Exception e) {}
                                        }
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            
                            // Replies arrive asynchronously; any not delivered within this
                            // one-second wait are never printed, because System.exit ends the JVM.
                            Thread.sleep(1000);
                            System.exit(0);                        
                        } else {
                            SmartQueueInterface qi = sm.getSmartQueueInterface();
                            QueuerInterface q = qi.getQueuer();
                            
                            q.send(msg);
                            System.out.println("send to " + qi.getQueueName() + " success ...");
                            Thread.sleep(1000);
                            System.exit(0);
                        }
                    } else if (cmdline) {
                        // Interactive mode reads lines from standard input until end of input or a
                        // line equal to bye or exit in any case; blank or whitespace-only lines
                        // are skipped without sending.
                        BufferedReader rd = new BufferedReader( new InputStreamReader(System.in));
                        SmartQueueInterface qi = sm.getSmartQueueInterface();
                        QueuerInterface qer = qi.getQueuer();
                        
                        if (request) {
                            System.out.println("Enter message or 'bye' or 'exit' to quit ...");
                            System.out.print("CMD>");
                            String cmd = rd.readLine();
                            while (cmd != null) {
                                if (!cmd.equalsIgnoreCase("bye") &&
                                        !cmd.equalsIgnoreCase("exit")) {
                                    if ( cmd.trim().length() > 0 ) {
                                        try {
                                            qer.request(cmd,sm.createRandomString(),new MessageListener() {
                                                public void onMessage(Message message) {
                                                    try {
                                                        System.out.println("Auto receive after request id=" + message.getJMSCorrelationID() + " : " + message);
                                                        // The prompt is printed again here because the reply
                                                        // lands after the loop has already printed its own
                                                        // prompt and is waiting on readLine.
                                                        System.out.print("CMD>");
                                                    } catch (Exception e) {}
                                                }
                                            });
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } else {
                                    break;
                                }
                                System.out.print("CMD>");
                                cmd = rd.readLine();
                            }                        
                        } else {
                            // Plain interactive sends go through a QueueSend from the interface
                            // rather than the queuer used for requests.
                            QueueSend qs = qi.getSender();
                            qs.setRenewQueue(true);
                            System.out.println("Enter message or 'bye' or 'exit' to quit ...");
                            System.out.print("CMD>");
                            String cmd = rd.readLine();
                            while (cmd != null) {
                                if (!cmd.equalsIgnoreCase("bye") &&
                                        !cmd.equalsIgnoreCase("exit")) {
                                    if ( cmd.trim().length() > 0 ) {
                                        try {
                                            qs.send(cmd);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } else {
                                    break;
                                }
                                System.out.print("CMD>");
                                cmd = rd.readLine();
                            }
                        }
                        System.exit(0);
                    }
                }
            } else {
                // Usage is shown only when there are no arguments at all; unknown flags are passed
                // over without a message.
                usage();
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    
    public static void usage() {
        System.out.println("USAGE " + SmartQueue.class);
        System.out.println("\t-class launch-class");
        System.out.println("\t-file config file");
        System.out.println("\t-name config name");
        System.out.println("\t-msg message text");
        System.out.println("\t-cmd command line (true/false)");
        System.out.println("\t-req request & response (true/false)");
        System.out.println("\t-loop number of loop counter");
    }
    
    /**
     * Blank or whitespace-only property values are ignored, so the defaults stay in place.
     */
    private void initialize() {
        String smartname= System.getProperty("smart.name" );
        String smartfile= System.getProperty("smart.file" );
        
        if (smartname != null &&
                !smartname.trim().equals("")) {
            this.setConfigName(smartname);
        }
        if ( smartfile != null &&
                !smartfile.trim().equals("") ) {
            this.setConfigFile(smartfile );
        }
    }
    
    /**
     * The class must be loadable by Class.forName and have an accessible no-argument constructor;
     * on any failure the trace is printed and both listener fields keep their earlier values. A
     * later launcher replaces a listener only for the interfaces its class implements, and an
     * instance implementing neither is created and dropped.
     */
    protected void createQueueListener() {
        if (getLauncher() != null) {
            try {
                System.out.println("launch " + getLauncher());
                Object object = Class.forName(getLauncher()).newInstance();
                if (object instanceof QueueMessageListener) {
                    listener = (QueueMessageListener) object;
                }
                if (object instanceof ReceiveMessageListener) {
                    recieveListener = (ReceiveMessageListener) object;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * A raw JMS message is wrapped in a MessageEvent with this object as source before reaching
     * the receive listener; a null message or a missing listener is ignored.
     */
    protected void firedLauncher(Message message) throws Exception {
        if (message == null) {
            return;
        }
        
        if (getReceiveMessageListener() != null) {
            getReceiveMessageListener().notifyMessage(new MessageEvent(this,message));
        }
    }
    
    /**
     * Events pass on unchanged, keeping their original source.
     */
    protected void firedLauncher(MessageEvent event) throws Exception {
        if (event == null) {
            return;
        }
        
        if (getReceiveMessageListener() != null) {
            getReceiveMessageListener().notifyMessage(event);
        }
    }
    
    /**
     * Plain text goes to the queue message listener, not the receive listener.
     */
    protected void firedLauncher(String message) throws Exception {
        if (message == null) {
            return;
        }
        
        if (getQueueMessageListener()!= null) {
            getQueueMessageListener().notifyMessage(message);
        }
        
    }
    
    /**
     * Sources are tried in a fixed order. The given URL is opened first, but if the smart.config
     * property names an existing path, that file is returned instead: configFile inside it when it
     * is a directory, or the path itself when it is a file. Otherwise, if the URL gave no stream,
     * the context class loader is asked for configFile, then /configFile, META-INF/configFile and
     * /META-INF/configFile, and the result is null when nothing is found.
     */
    protected InputStream getInputStream(URL url) {
        InputStream is = null;
        
        if (url != null) {
            try {
                is = url.openStream();
                System.out.println("loading " + url);
            } catch (Exception e) {}
        }
        
        String filename = getConfigFile();
        String propname = "smart.config";
        String filedir =System.getProperty( propname);
        
        try {
            if (filedir != null) {
                File f = new File(filedir);
                if (f.exists() ) {
                    if (f.isDirectory()) {
                        String fullfilename = filedir + System.getProperty("file.separator") + filename;
                        
                        System.out.println("loading " + fullfilename);
                        return new FileInputStream(fullfilename);
                    } else {
                        System.out.println("loading " + filedir);
                        return new FileInputStream(filedir);
                    }
                }
            }
        } catch (Exception ex) {
            // A path that exists but cannot be opened is reported here, and the search falls
            // through to the class loader.
            ex.printStackTrace();
        }
        
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        
        
        // The class loader steps run only while no stream has been found, so a stream opened from
        // the URL is returned as is.
        if (is == null) {
            try {
                is = classLoader.getResourceAsStream(filename);
                System.out.println("loading " + filename);
            } catch (Exception e) {}
        }
        
        if (is == null) {
            try {
                is = classLoader.getResourceAsStream("/" + filename);
                System.out.println("loading /" + filename);
            } catch (Exception e) {}
        }
        
        if (is == null) {
            try {
                is = classLoader.getResourceAsStream("META-INF/" + filename);
                System.out.println("loading META-INF/" + filename);
            } catch (Exception e) {}
        }
        
        if (is == null) {
            try {
                is = classLoader.getResourceAsStream("/META-INF/" + filename);
                System.out.println("loading /META-INF/" + filename);
            } catch (Exception e) {}
        }
        
        return is;
    }
    
    /**
     * Long.toHexString prints the value as unsigned without leading zeros, so the result has 1 to
     * 16 lowercase hex digits; for example 255 gives ff and -1 gives ffffffffffffffff.
     */
    public String createRandomString() {
        // unseeded so that calls within the same millisecond still differ
        Random random = new Random();
        long randomLong = random.nextLong();
        return Long.toHexString(randomLong);
    }

    /**
     * getConfigFile
     *
     * @return String
     */
    public String getConfigFile() {
        return configFile;
    }
    /**
     * getConfigName
     *
     * @return String
     */
    public String getConfigName() {
        return configName;
    }
    /**
     * getLauncher
     *
     * @return String
     */                                                                                 
    public String getLauncher() {
        return launcher;
    }
    /**
     * getQueueMessageListener
     *
     * @return QueueMessageListener
     */
    public QueueMessageListener getQueueMessageListener() {
        return listener;
    }
    /**
     * getReceiveMessageListener
     *
     * @return ReceiveMessageListener
     */
    public ReceiveMessageListener getReceiveMessageListener() {
        return recieveListener;
    }
    /**
     * getSmartQueueInterface
     * @throws Exception
     * @return SmartQueueInterface
     */
    public SmartQueueInterface getSmartQueueInterface() throws Exception {
        // Uses the current configName, so setConfigName or -name must be applied before this call.
        return getSmartQueueInterface(this.getConfigName());
    }
    /**
     * getSmartQueueInterface
     *
     * @throws Exception
     * @return SmartQueueInterface
     */
    public SmartQueueInterface getSmartQueueInterface(String beanName) throws Exception {
        // Each call reloads the config and builds a new bean factory, so beans from separate calls
        // are not shared. If getInputStream finds no source, is is null and readAllBytes throws
        // NullPointerException to the caller; a bean that does not implement SmartQueueInterface
        // fails the cast with ClassCastException.
        SmartQueueInterface result= null;
        
        ByteArrayResource resource;
        // Reading all bytes lets the stream close right away, and the factory then parses from
        // memory.
        try (InputStream is= this.getInputStream(null)) {
            resource= new ByteArrayResource(is.readAllBytes());
        }
        
        BeanFactory factory=new XmlBeanFactory( resource );
        
        // getBean is called twice on one factory; under Spring's default singleton scope both
        // calls return the same object, so the printed bean is the one returned.
        System.out.println( factory.getBean(beanName));
        
        result=(SmartQueueInterface)factory.getBean(beanName);
        
        System.out.println( result.getUser() + "@" + result.getHost() + "/" + result.getQueueName() + " -> " + result.getURL());
        
        return result;
    }
    /**
     * notifyMessage
     *
     * @param event MessageEvent
     */
    public void notifyMessage(MessageEvent event) {
        // Called by the receiver or responser this object is registered on; any exception from the
        // launcher listener is printed and not rethrown to that caller.
        System.out.println( this + " : " + event );
        try {
            firedLauncher(event);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * notifyMessage
     *
     * @param message String
     */
    public void notifyMessage(String message) {
        // String messages get the same handling but are routed to the queue message listener.
        System.out.println( this + " : " + message );
        try {
            firedLauncher(message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * setConfigFile
     *
     * @param fileName String
     */
    public void setConfigFile(String fileName) {
        this.configFile = fileName;
    }
    /**
     * setConfigName
     *
     * @param configName String
     */
    public void setConfigName(String configName) {
        this.configName = configName;
    }
    /**
     * setLauncher
     *
     * @param launcher String
     */
    public void setLauncher(String launcher) {
        // Assigning the name creates the instance immediately, so a later setQueueMessageListener
        // or setReceiveMessageListener overrides what the launcher provided, and setting the
        // launcher again overrides those.
        this.launcher = launcher;
        this.createQueueListener();
    }
    /**
     * setQueueMessageListener
     *
     * @param listener QueueMessageListener
     */
    public void setQueueMessageListener(QueueMessageListener listener) {
        this.listener = listener;
    }
    /**
     * setReceiveMessageListener
     *
     * @param listener ReceiveMessageListener
     */
    public void setReceiveMessageListener(ReceiveMessageListener listener) {
        this.recieveListener = listener;
    }
}
