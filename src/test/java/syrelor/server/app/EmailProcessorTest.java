/*
 * Starts the whole server program with notification mail pointed at an in-process GreenMail SMTP
 * server, gives the admin an email address, then stores an unsent Notification directly into the
 * persistence. The test waits for one message and checks its subject, recipient and both body
 * parts. It then polls until the stored notification is flagged as sent. The model is fetched from
 * TrackerModelRegistration, where the server program left it, and the registrations are cleared at
 * the end.
 */
package syrelor.server.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import syrelor.data.id.RecordID;
import syrelor.data.record.Notification;
import syrelor.data.record.User;
import syrelor.server.TrackerModel;
import syrelor.server.controller.TrackerGlobalContext;
import syrelor.server.persistence.TrackerModelRegistration;
import syrelor.server.persistence.TrackerPersistence;

/** With an SMTP host set, the server mails an unsent notification record to its recipient and marks it sent. */
class EmailProcessorTest {
    @TempDir File dir;

    @Test
    void mailsUnsentNotification() throws Exception {
        // Port 0 with dynamicPort lets GreenMail pick a free port, which is then passed to the
        // server as smtp_port.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        smtp.start();
        // the server program turns notifications on when an SMTP host is set
        ServerApplication.main(new String[] { "db_filename=" + new File(dir, "db").getPath(),
            "http_port=" + ServerApplicationTest.freePort(), "stream_port=" + ServerApplicationTest.freePort(),
            "smtp_host=127.0.0.1", "smtp_port=" + smtp.getSmtp().getPort(), "smtp_from=tracker@tracker.test" });
        TrackerModel model = TrackerModelRegistration.getTrackerModel(null);
        try {
            TrackerGlobalContext.initContext();
            RecordID admin = model.authenticateUser("admin", "admin".getBytes());
            User user = (User) model.getRecord(admin);
            // The recipient address checked below comes from this email on the admin record.
            user.setEmail("admin@tracker.test");
            model.saveRecord(user);

            TrackerPersistence persistence = model.getTrackerPersistence();
            Notification notification = new Notification();
            notification.setName("Issue changed");
            notification.setMessage("The issue *Größe* is complete.");
            notification.setRecipients(Arrays.asList(admin));
            notification.setSent(false);
            // The notification is saved through the persistence itself, so the test reserves its
            // ID and revision number and sets its modified date.
            notification.setID(persistence.reserveRecordID());
            notification.setRevisionNumber(persistence.reserveRevisionNumber());
            notification.setModifiedDate(new Date());
            persistence.saveRecord(notification);

            // Waits up to 10 s for one incoming message.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("Issue changed", mail.getSubject());
            assertEquals("admin@tracker.test", mail.getAllRecipients()[0].toString());
            // a plain part and the textile HTML part, both read back in the characters they were written in
            MimeMultipart parts = (MimeMultipart) mail.getContent();
            assertTrue(((String) parts.getBodyPart(0).getContent()).contains("The issue *Größe* is complete."));
            assertTrue(((String) parts.getBodyPart(1).getContent()).contains("<strong>Größe</strong>"));
            // The sent flag is polled up to 50 times at 100 ms, 5 s in all, since the mail can
            // arrive before the flag is stored.
            for (int i = 0; i < 50 && !((Notification) persistence.loadRecord(notification.getID())).isSent(); i++) {
                Thread.sleep(100);
            }
            assertTrue(((Notification) persistence.loadRecord(notification.getID())).isSent());
        } finally {
            // Cleanup runs even on failure: the context is cleared, the server's registrations are
            // dropped and the SMTP server is stopped.
            TrackerGlobalContext.clearContext();
            TrackerModelRegistration.clearRegistrations();
            smtp.stop();
        }
    }
}
