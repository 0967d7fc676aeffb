/*
 * Runs a queue consumer that turns each received message into an outgoing e-mail. main parses
 * command-line flags, registers a MailReceive as listener on a QueueReceive built with the
 * MAIL_RECEIVE name, sets its log file and starts it. Each message text is parsed as XML whose
 * root attributes carry server, protocol, addresses, subject and body; notifyMessage copies them
 * into a new FSMail and sends it.
 */
package com.fs.util;

import com.fs.dev.jms.QueueMessageListener;
import com.fs.dev.jms.QueueReceive;
import com.fs.dom.DOMReader;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

public class MailReceive implements QueueMessageListener {

    /**
     * Tries the URL first, then four classpath names in fixed order, and returns the first stream
     * that opens, or null if none does; exceptions are swallowed so the next location is still
     * tried. The caller is responsible for closing the stream.
     */
    InputStream getMailInputStream(URL url) {
        InputStream is = null;
        //-- from url loader
        if (url != null) {
            try {
                is = url.openStream();
                System.out.println("loading " + url);
            } catch (Exception e) {
            }
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        String filename = "mail_config.xml";

        if (is == null) {
            try {
                //	returns null on any problem
                is = cl.getResourceAsStream(filename);
                System.out.println("loading " + filename);
            } catch (Exception e) {
            }
        }
        if (is == null) {
            try {
                //	returns null on any problem
                is = cl.getResourceAsStream("/" + filename);
                System.out.println("loading /" + filename);
            } catch (Exception e) {
            }
        }
        if (is == null) {
            try {
                //	returns null on any problem
                is = cl.getResourceAsStream("META-INF/" + filename);
                System.out.println("loading META-INF/" + filename);
            } catch (Exception e) {
            }
        }
        if (is == null) {
            try {
                //	returns null on any problem
                is = cl.getResourceAsStream("/META-INF/" + filename);
                System.out.println("loading /META-INF/" + filename);
            } catch (Exception e) {
            }
        }
        return (is);
    }

    public static void main(String[] args) {
        try {
            String lookupName = null;
            boolean renew = false;
            boolean oneStop = false;
            int interval = 0;
            String dir = "";
            String file = "mail_receive.xml";

            // The first argument becomes the lookup name even when it is a flag; a later -look
            // value replaces it.
            if (args.length > 0) {
                lookupName = args[0];
                int l = args.length;
                for (int j = 0; j < l; j++) {
                    String para = args[j];
                    if (para.equalsIgnoreCase("-look")) {
                        if (args.length > j + 1) {
                            lookupName = args[j + 1];
                        }
                    } else if (para.equalsIgnoreCase("-renew")) {
                        renew = true;
                        if (args.length > j + 1) {
                            renew = (args[j + 1].equalsIgnoreCase("true") || args[j + 1].equals("1"));
                        }
                    } else if (para.equalsIgnoreCase("-dir")) {
                        if (args.length > j + 1) {
                            dir = args[j + 1];
                        }
                    } else if (para.equalsIgnoreCase("-f")) {
                        if (args.length > j + 1) {
                            file = args[j + 1];
                        }
                    } else if (para.equalsIgnoreCase("-onestop")) {
                        oneStop = true;
                    } else if (para.equalsIgnoreCase("-t")) {
                        if (args.length > j + 1) {
                            // A non-numeric value throws NumberFormatException, caught below, so
                            // the receiver is never started.
                            interval = Integer.parseInt(args[j + 1]);
                        }
                    }
                }
            }
            MailReceive mr = new MailReceive();
            QueueReceive qr = new QueueReceive(lookupName, "MAIL_RECEIVE");
            qr.setRenewQueue(renew);
            qr.setOneStop(oneStop);
            // Zero or negative values leave the receiver's own interval unchanged.
            if (interval > 0) {
                qr.setInterval(interval);
            }
            qr.addQueueMessageListener(mr);
            qr.logging(dir + file);
            qr.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Missing to, cc, bcc or msg attributes leave FSMail's empty defaults; a missing protocol or
     * mailserver reaches sendMail as null and makes it return false. Send failures are reported
     * only by FSMail's own output.
     */
    public void notifyMessage(String message) {
        System.out.println("mail receive : " + message);
        try {
            DOMReader reader = new DOMReader();
            reader.loadXML(message);
            Hashtable attrs = reader.getRootAttributes();
            String mailserver = (String) attrs.get("mailserver");
            String protocol = (String) attrs.get("protocol");
            String from = (String) attrs.get("from");
            String to = (String) attrs.get("to");
            String cc = (String) attrs.get("cc");
            String bcc = (String) attrs.get("bcc");
            String subject = (String) attrs.get("subject");
            String msg = (String) attrs.get("msg");

            FSMail mail = new FSMail();
            mail.setProtocol(protocol);
            mail.setMailserver(mailserver);
            mail.setSender(from);
            if (to != null) {
                mail.setReciever(to);
            }
            if (cc != null) {
                mail.setRecieverCC(cc);
            }
            if (bcc != null) {
                mail.setRecieverBCC(bcc);
            }
            mail.setSubject(subject);
            if (msg != null) {
                mail.setMessage(msg);
            }
            mail.sendMail();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
