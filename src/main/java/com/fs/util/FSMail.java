/*
 * Builds and sends one e-mail through JavaMail from string fields that callers fill in by setter
 * before calling sendMail. sendMail adds the protocol string as a session property key with the
 * mail server as its value. It splits the comma-separated TO, CC and BCC lists into address arrays
 * and sends with Transport.send. It returns a boolean and keeps the text of any caught exception
 * in error_msg.
 */
package com.fs.util;

import java.io.Serializable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class FSMail implements Serializable{

    /**
     * Used as a key of the JavaMail session properties, not as a protocol name alone; main sets it
     * to mail.smtp.host so that mailserver becomes the SMTP host.
     */
    public String protocol   = "";
    public String mailserver = "";
    
    public String sender = "";
    /**
     * Comma-separated address lists; an empty string gives zero tokens and so an empty address
     * array.
     */
    public String reciever     = "";
    public String reciever_cc  = "";
    public String reciever_bcc = "";
    public String subject    = "";
    public String message    = "";

    /**
     * Passed to setContent, so the body is sent as HTML in this charset.
     */
    public String content_type = "text/html;charset=windows-874";
    
    /**
     * Holds the text of the last exception caught by sendMail; sendMail never clears it, so a
     * success after a failure keeps the old text.
     */
    public String error_msg = "";

    //-- Constracture
    public FSMail() {
    }
    
    //-- Getter & Setter Method
    public String getErrorMsg() {
        return error_msg;
    }
    public String getMailserver() {
        return mailserver;
    }
    public String getMessage() {
        return message;
    }
    public String getProtocol() {
        return protocol;
    }
    public String getReciever() {
        return reciever;
    }
    public String getRecieverBCC() {
        return reciever_bcc;
    }
    public String getRecieverCC() {
        return reciever_cc;
    }
    public String getSender() {
        return sender;
    }
    public String getSubject() {
        return subject;
    }
    
    /**
     * Returns true only when Transport.send returns without throwing; each catch prints the
     * exception, stores its text through setErrorMsg and falls through to return false.
     */
    public boolean sendMail() {
        try { 
            Properties props = new Properties();
            
            //-- Spectfy the Protocol and SMTPHost
            props.put(getProtocol(), getMailserver()); 
            Session session = Session.getInstance(props);
             
            //-- create a MimeMessage object
            InternetAddress from = new InternetAddress( getSender() );
            Message message = new MimeMessage(session);

            //-- Specfy the FROM, TO , SUBJECT of this message
            message.setFrom(from);
            
            int num = 0;
            StringTokenizer tok_to = new StringTokenizer(getReciever(),",");
            num = tok_to.countTokens();
            InternetAddress[] to_address  = new InternetAddress[num];

            for(int i=0;i<num;i++) {
                to_address[i] = new InternetAddress(tok_to.nextToken());
            }
            message.setRecipients(Message.RecipientType.TO, to_address);
            
            StringTokenizer tok_cc = new StringTokenizer(getRecieverCC(),",");
            num = tok_cc.countTokens();
            InternetAddress[] cc_address  = new InternetAddress[num];
            
            for(int i=0;i<num;i++) {
                cc_address[i] = new InternetAddress(tok_cc.nextToken());
            }
            message.addRecipients(Message.RecipientType.CC, cc_address);
            
            StringTokenizer tok_bcc = new StringTokenizer(getRecieverBCC(),",");
            num = tok_bcc.countTokens();
            InternetAddress[] bcc_address  = new InternetAddress[num];
            
            for(int i=0;i<num;i++) {
                bcc_address[i] = new InternetAddress(tok_bcc.nextToken());
            }
            message.addRecipients(Message.RecipientType.BCC, bcc_address);
            
            message.setSubject(getSubject());
             
            //-- Set the plain text content
            message.setText(getMessage());

            //-- Set the HTML content
            message.setContent(getMessage() , content_type);
            
            //-- Send Message
            Transport.send(message);

            return true;
            
        } catch (SendFailedException e) {
            e.printStackTrace();
            System.out.println( e.toString() );
            setErrorMsg( e.toString() );
        } catch (MessagingException e) {   
            e.printStackTrace();
            System.out.println( e.getMessage() );
            setErrorMsg( e.getMessage() );
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println( ex.toString() );
            setErrorMsg( ex.toString() );
        }
        return false;
    }
    
    public void setErrorMsg() {
    
    }
    public void setErrorMsg(String _ErrorMsg) {
        this.error_msg = _ErrorMsg;
    }
    public void setMailserver(String _mailserver) {
        this.mailserver=_mailserver;
    }
    public void setMessage(String _message) {
        this.message=_message;
    }
    public void setProtocol(String _protocol) {
        this.protocol=_protocol;
    }
    
    public void setReciever(String _reciever) {
        this.reciever=_reciever;
    }
    public void setRecieverBCC(String _reciever_bcc) {
        this.reciever_bcc=_reciever_bcc;
    }
    public void setRecieverCC(String _reciever_cc) {
        this.reciever_cc = _reciever_cc;
    }
    
    public void setSender(String _sender) {
        this.sender=_sender;
    }
    public void setSubject(String _subject) {
        this.subject=_subject;
    }
    
    /**
     * Takes the mail server from the mailserver system property when set, otherwise from the
     * built-in default.
     */
    public static void main(String[] args) {
        try {
            FSMail mailer = new FSMail();

            mailer.setProtocol("mail.smtp.host");
            mailer.setMailserver(System.getProperty("mailserver", "192.168.100.4"));
            mailer.setSender("sender@mail.example");
            mailer.setReciever("receiver@mail.example");

            mailer.setSubject("Testing Send Mail");
            mailer.setMessage("Hello i test send mail");
            
            if (mailer.sendMail()) {
                System.out.println("send mail from : " + mailer.getSender()  + " to : " + mailer.getReciever());
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
}
