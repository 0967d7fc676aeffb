package com.fs.dev.jms;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <code>QueueDispatcher</code> dispatches XML message to specific Service ...<br>
 * <pre>
 * ex. &lt;ncmb servicename='mylistener'/&gt;
 * </pre>
 * <code>QueueDispatcher</code> will dispatch the XML to servicename mylistener ... (name='mylistener')<br> 
 * if no service is named, the message is returned with attribute error='Service not found' to the return queue (QRETURN), then you can check the queue and know which message not sent ...<br> 
 * return message also can be modified by tag RETURN_MESSAGE<br>
 * ex. if define &lt;RETURN_MESSAGE&gt;myservice&lt;/RETURN_MESSAGE&gt; the attribute becomes error='myservice'<br>
 * defined in xml section<br>
 * <pre>
 *   &lt;service name='default'&gt;
 *     &lt;!-- queue= * --&gt;
 *     &lt;service naming='xxxxx'/&gt;
 *     &lt;service naming='xxxxx'/&gt;
 *   &lt;/service&gt;
 *   &lt;service name='mylistener'&gt;
 *     &lt;service naming='xxxx/xxx/xxx/'/&gt;
 *   &lt;/service&gt;
 * &lt;/queue&gt;
 * </pre>
 */
public class QueueDispatcher extends QueueReceive {
	/**
	 * One transport per dispatcher, created in initialize. Every dispatch reuses it and changes
	 * only its service name.
	 */
	private QueueTransport transportor;
    /**
     * Default attribute name on the root element. A non-blank VERIFYTAG setting replaces it at
     * construction. Matching uses the node name, so a prefixed attribute such as ns:servicename
     * does not match.
     */
    private String tagName = "servicename";

    public QueueDispatcher() {
        initialize();
    }

    public QueueDispatcher(String lookupName) {
        super(lookupName);
        initialize();
    }

    /**
     * dispatch to specific service ...<br>
     * send message to the service named by an attribute of the XML root element (attribute name = servicename)
     * ex. &lt;ncmb servicename='serviceName'/&gt;
     * 
     * @param service
     *            - service name
     * @param message
     *            - XML message
     */
    public void dispatch(String service, String message) throws Exception {
        // Null arguments return without sending and without an error.
        if (null == service) {
            return;
        }
        if (null == message) {
            return;
        }
        transportor.setServiceName(service);
        transportor.send(message);
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * initialize parameter setting from configuration xml
     */
    private void initialize() {
        String configtag = (String) QueueConfig.getConfig("VERIFYTAG");
        if ((null != configtag) && (!configtag.trim().equals(""))) {
            setTagName(configtag);
        }
        transportor = new QueueTransport();
    }

    protected Document loadXML(String xml) throws Exception {
        // Null or empty text yields null, which onMessage treats as unparseable and returns
        // unchanged.
        if (null == xml) {
            return null;
        }
        if (xml.equals("")) {
            return null;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);

        // Message content is untrusted: do not resolve external entities
        try {
            // If the parser rejects one of these features, the exception is printed, the remaining
            // features in this block are not set, and parsing goes on.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException pce) {
            System.err.println(pce);
        }
        dbf.setExpandEntityReferences(false);

        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            System.err.println(pce);
        }

        // Set an ErrorHandler before parsing
        String outputEncoding = "UTF-8";
        OutputStreamWriter errorWriter = new OutputStreamWriter(System.err, outputEncoding);
        // Errors and fatal errors are rethrown as SAXException by the handler, so a malformed
        // message ends in the catch below and returns null. Warnings are only printed.
        db.setErrorHandler(new DOMErrorHandler(new PrintWriter(errorWriter, true)));

        try {
            System.out.println(db);
            return db.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException se) {
            se.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    /**
     * Main methos of receiver ...
     * 
     * Parameter:
     * -look ex. devtest/IBMQueuer/TEST0 = lookup to /devtest/IBMQueuer/TEST0, by lookup mechanism use to specific domain
     * domainName/queueProvider/queueName
     * -renew ex. true, false = flag of renew Queue Object, Queue Object will be occupied by receiver ..., be attention!!! if one Queue Object used repeated will raise exception!
     * -tag ex. tag name, default is 'servicename' = dispatch by tag, receiver will dispatch by content of relative tag, ex. servicename=service1
     * -t ex. 200 = interval of receiving ...
     * 
     * @param args
     */
    public static void main(String[] args) { // lookup - renew
        try {
            String lookupName = null;
            String tagName = null;
            boolean renew = false;
            int interval = 0;
            if (args.length > 0) {
                // A first argument not starting with '-' is taken as the lookup name; a later
                // -look overrides it.
                if (!args[0].startsWith("-")) lookupName = args[0];
                for (int i = 0, isz = args.length; i < isz; i++) {
                    String para = args[i];
                    if (para.equalsIgnoreCase("-look")) {
                        if (args.length > i + 1) {
                            lookupName = args[i + 1];
                        }
                    } else if (para.equalsIgnoreCase("-renew")) {
                        // -renew alone means true. When any token follows, it is true only for
                        // "true" or "1", so "-renew -t 200" leaves renew false.
                        renew = true;
                        if (args.length > i + 1) {
                            renew = (args[i + 1].equalsIgnoreCase("true")) || (args[i + 1].equals("1"));
                        }
                    } else if (para.equalsIgnoreCase("-tag")) {
                        if (args.length > i + 1) {
                            tagName = args[i + 1];
                        }
                    } else if (para.equalsIgnoreCase("-t")) {
                        if (args.length > i + 1) {
                            // A non-numeric interval throws NumberFormatException, which is caught
                            // below, and the dispatcher is never started.
                            interval = Integer.parseInt(args[i + 1]);
                        }
                    }
                }
            } else {
                // With no arguments the lookup name stays null, and the dispatcher is still built
                // and started.
                System.out.println("USAGE " + QueueDispatcher.class);
                System.out.println("\t-look lookup-name ex. jms://qserver:qport/qname");
                System.out.println("used default context ...");
            }
            QueueDispatcher qd = new QueueDispatcher(lookupName);
            qd.setRenewQueue(renew);
            // Zero or negative intervals are not applied.
            if (interval > 0) {
                qd.setInterval(interval);
            }
            if (null != tagName) {
                qd.setTagName(tagName);
            }
            System.out.println("receiving from " + qd.getLookupName());
            qd.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMessage(Message message) {
        // Stays true unless dispatch completes without an exception. Every other path ends at the
        // return queue.
        boolean returnflag = true;
        // Only support for XML message
        try {
            String returnText = null;
            // Non-text messages skip parsing and, like unparseable text, are returned unchanged.
            if (message instanceof TextMessage) {
                TextMessage text = (TextMessage) message;
                System.out.println("dispatching message ...");
                Document doc = loadXML(text.getText());
                if (null != doc) {
                    String serviceName = null;
                    Node node = doc.getDocumentElement();
                    for (int k = 0, ksz = node.getAttributes().getLength(); k < ksz; k++) {
                        Node attr = node.getAttributes().item(k);
                        if (getTagName().equals(attr.getNodeName())) {
                            serviceName = attr.getNodeValue();
                        }
                    }
                    if ((serviceName != null) && (!serviceName.trim().equals(""))) {
                        try {
                            dispatch(serviceName, text.getText());
                            returnflag = false;
                        } catch (Exception ex) {
                            // not sent: the message goes to the return queue below
                            ex.printStackTrace();
                        }
                    }
                    // check return queue ...
                    if (returnflag) {
                        // An empty or absent RETURN_MESSAGE gives the default text. For example,
                        // <ncmb/> with no service attribute is returned with error="Service not
                        // found" added to its root.
                        String retmsg = (String) QueueConfig.getConfig("RETURN_MESSAGE");
                        if ((null == retmsg) || (retmsg.equals(""))) {
                            retmsg = "Service not found";
                        }
                        Element elm = (Element) node;
                        elm.setAttribute("error", retmsg);
                        StringWriter writer = new StringWriter();
                        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
                        returnText = writer.toString();
                    }
                }
            }
            if (returnflag) { // not dispatch ...
                // Without a QRETURN setting, an undispatched message goes nowhere.
                String returner = (String) QueueConfig.getConfig("QRETURN");
                if (returner != null) {
                    QueueSend qs = new QueueSend(returner);
                    if (returnText == null) {
                        qs.send(message);
                    } else {
                        qs.send(returnText);
                    }
                    System.out.println("return to " + returner);
                }
            }
        } catch (Exception ex) {
            // Exceptions are only printed, so none escape onMessage.
            ex.printStackTrace();
        }
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    /**
     * DOMErrorHandler: general error handler ...
     */
    private static class DOMErrorHandler implements ErrorHandler {
        /**
         * Error handler to report errors and warnings
         */
        private PrintWriter out;

        /** Creates new DOMErrorHandler */
        DOMErrorHandler(PrintWriter out) {
            this.out = out;
        }

        /**
         * Returns a string describing parse exception details
         */
        private String getParseExceptionInfo(SAXParseException spe) {
            // The XML is parsed from a StringReader without a system ID, so this normally reads
            // "URI=null".
            String systemId = spe.getSystemId();
            if (systemId == null) {
                systemId = "null";
            }
            String info = "URI=" + systemId + " Line=" + spe.getLineNumber() + ": " + spe.getMessage();
            return info;
        }

        // The following methods are standard SAX ErrorHandler methods.
        @Override
        public void warning(SAXParseException spe) throws SAXException {
            out.println("Warning: " + getParseExceptionInfo(spe));
        }

        @Override
        public void error(SAXParseException spe) throws SAXException {
            String message = "Error: " + getParseExceptionInfo(spe);
            // Throwing here stops parsing; loadXML then returns null.
            throw new SAXException(message);
        }

        @Override
        public void fatalError(SAXParseException spe) throws SAXException {
            String message = "Fatal Error: " + getParseExceptionInfo(spe);
            throw new SAXException(message);
        }
    }

    static final String outputEncoding = "UTF-8";
}
