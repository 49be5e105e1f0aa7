package syrelor.server.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class J2EEMailProcessorUtil {
    
    private String smtpServer;
    private String user;
    private String password;
    private int port = 25;
    
    public J2EEMailProcessorUtil(String smtpServer, String user, String password) {
        // The server is required, but user and password may be null to send without
        // authentication. The port stays 25 until setPort is called.
        if (null == smtpServer || 0 == smtpServer.length()) {
            throw new IllegalArgumentException("SMTP server must be specified.");
        }
        this.smtpServer = smtpServer;
        this.user = user;
        this.password = password;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    public void sendEmail(EmailMessage email) {
        try {
            Date date = email.date;
            String from = email.fromEmail;
            String sender = email.senderEmail;
            String replyTo = email.replyToEmail;
            String organization = email.organization;
            String to = email.getTo();
            String cc = email.getCc();
            String bcc = email.getBcc();
            String subject = email.subject;
            String content = email.content;
    
            if (from == null || from.length() == 0) {
                throw new IllegalArgumentException("No \"From:\" address specified.");
            }
            if (to == null || to.length() == 0) {
                throw new IllegalArgumentException("No \"To:\" address specified.");
            }

            // Empty strings still count as credentials. SMTP AUTH is turned on only when both user
            // and password are non-null.
            boolean authentication = user != null && password != null;
            
            Properties properties = new Properties();
            properties.setProperty("mail.smtp.host", smtpServer);
            properties.setProperty("mail.smtp.port", String.valueOf(port));
            properties.setProperty("mail.debug", String.valueOf(false));
            properties.setProperty("mail.smtp.auth", String.valueOf(authentication));
            
            javax.mail.Session session = null;
            if (authentication) {
                Authenticator authenticator = new Authenticator() {
                    PasswordAuthentication passwordAuthentication = new PasswordAuthentication(user, password);
                    
                    public PasswordAuthentication getPasswordAuthentication() {
                        return passwordAuthentication;
                    }
                };
                
                // getInstance builds a new session on every send, so port or credential changes
                // take effect on the next call.
                session = javax.mail.Session.getInstance(properties, authenticator);
            } else {
                session = javax.mail.Session.getInstance(properties);
            }
            
            MimeMessage message = new MimeMessage(session);

            message.setFrom(new InternetAddress(email.fromEmail));
            
            message.setRecipients(Message.RecipientType.TO, 
                                   InternetAddress.parse(to, false));
            if (cc != null && cc.length() > 0) {
                message.setRecipients(Message.RecipientType.CC, 
                                  InternetAddress.parse(cc, false));
            }
            if (bcc != null && bcc.length() > 0) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
            }
            if (sender != null && sender.length() > 0) {
                // Sender, Reply-To and Organization are written as raw header strings and are not
                // parsed as addresses.
                message.setHeader("Sender", sender);
            }
            if (replyTo != null && replyTo.length() > 0) {
                message.setHeader("Reply-To", replyTo);
            }
            if (organization != null && organization.length() > 0) {
                message.setHeader("Organization", organization);
            }
            
            if (subject != null && subject.length() > 0) {
                message.setSubject(subject);
            }
            
            // In an "alternative" multipart the plain-text content comes first, then each MIME
            // part in list order. Readers that honour alternatives usually show the last part they
            // can render.
            if (email.mimeData != null && email.mimeData.size() > 0) {
                // Build a multi-part message for all the MIME data
                Multipart multipart = new MimeMultipart("alternative");
                
                // If we have MIME data, set content as the text part
                MimeBodyPart content_part = new MimeBodyPart();
                content_part.setText(content);
                multipart.addBodyPart(content_part);
                
                for (EmailMessage.MimeData mime : email.mimeData) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.setContent(mime.content, mime.mimeType);
                    multipart.addBodyPart(part);
                }
                message.setContent(multipart);
            } else {
                // Else just send the content as plain text
                message.setText(content);
            }        
            message.setSentDate(date);
    
            // Send message
            Transport.send(message);
        } catch (Exception e) {
            // Every failure reaches callers as a RuntimeException that keeps the original message
            // and cause. This includes the missing From and To checks above.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
