package syrelor.server.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SyreLor simple tasks and issue tracking program.
 * An e-mail to be sent by J2EEMailProcessorUtil: headers, plain text content and alternative MIME parts.
 */
public class EmailMessage {

    /** Alternative content of the message, e.g. an HTML version of the text. */
    public static class MimeData {
        public Object content;
        public String mimeType;

        public MimeData(Object content, String mimeType) {
            this.content = content;
            this.mimeType = mimeType;
        }
    }

    public Date date;
    public String fromEmail;
    public String senderEmail;
    public String replyToEmail;
    public String organization;
    public String subject;
    public String content;
    public List<MimeData> mimeData = new ArrayList<MimeData>();
    public List<String> to = new ArrayList<String>();
    public List<String> cc = new ArrayList<String>();
    public List<String> bcc = new ArrayList<String>();

    /** @return the addresses of the "To:" recipients, comma separated */
    public String getTo() {
        return String.join(", ", to);
    }

    /** @return the addresses of the "Cc:" recipients, comma separated */
    public String getCc() {
        return String.join(", ", cc);
    }

    /** @return the addresses of the "Bcc:" recipients, comma separated */
    public String getBcc() {
        return String.join(", ", bcc);
    }
}
