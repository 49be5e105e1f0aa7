/*
 * Runs as a daemon thread. Every five seconds it loads each notification not yet marked sent,
 * collects the non-empty e-mail addresses of its recipient users and mails it through an SMTP
 * helper built from the notification parameters. Every processed notification, mailed or not, is
 * then saved as sent with a newly reserved revision number and the current time as its modified
 * date. An exception ends only the current pass: it is logged, the loop sleeps and tries again,
 * and notifications not yet saved as sent are found in a later pass.
 */
package syrelor.server.app;

import syrelor.data.id.RecordID;
import syrelor.data.record.Notification;
import syrelor.data.record.User;
import syrelor.data.search.NotificationSearch;
import syrelor.server.TrackerNotificationParameters;
import syrelor.server.persistence.TrackerPersistence;
import syrelor.server.util.EmailMessage;
import syrelor.server.util.J2EEMailProcessorUtil;
import syrelor.server.util.TextProcessorUtil;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * SyreLor simple tasks and issue tracking program.
 * Background mailer: sends the unsent notification records to the e-mail addresses of their
 * recipients and marks them sent.
 */
public class EmailProcessor implements Runnable
{
	/** Time in milliseconds between two looks for unsent notifications. */
	private static final long INTERVAL = 5000;

	private Log log = LogFactoryImpl.getLog(getClass());
	private TrackerPersistence persistence;
	private TrackerNotificationParameters parameters;

	public EmailProcessor(TrackerPersistence persistence, TrackerNotificationParameters parameters)
	{
		this.persistence = persistence;
		this.parameters = parameters;
	}

	public void startProcessorThread()
	{
		Thread thread = new Thread(this, "SyreLor e-mail notifications");
		// The daemon flag keeps this loop from holding the JVM open at exit.
		thread.setDaemon(true);
		thread.start();
	}

	public void run()
	{
		// Only an interrupt during the sleep ends the loop.
		while (true)
		{
			try
			{
				processNotifications();
			}
			catch (Exception e)
			{
				log.error("Trouble sending notifications", e);
			}
			try
			{
				Thread.sleep(INTERVAL);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private void processNotifications()
	{
		// A new mailer is built from the current parameter values at each pass.
		J2EEMailProcessorUtil mailer = new J2EEMailProcessorUtil(parameters.getSMTPServer(),
				parameters.getSMTPUsername(), parameters.getSMTPPassword());
		mailer.setPort(parameters.getSMTPPort());

		NotificationSearch search = new NotificationSearch();
		// Lists only notifications whose sent flag is false, so a record saved as sent below is
		// not picked up again.
		search.setSent(Boolean.FALSE);
		for (RecordID notificationID : persistence.findRecords(search))
		{
			Notification notification = (Notification)persistence.loadRecord(notificationID);

			EmailMessage email = new EmailMessage();
			for (RecordID userID : notification.getRecipients())
			{
				User user = (User)persistence.loadRecord(userID);
				// Users that fail to load, or that have no address or an empty one, are skipped
				// without notice.
				if (user != null && user.getEmail() != null && user.getEmail().length() > 0)
				{
					email.to.add(user.getEmail());
				}
			}

			// a notification without any reachable recipient is done as well
			if (!email.to.isEmpty())
			{
				email.date = new Date();
				email.fromEmail = parameters.getFromAddress();
				email.replyToEmail = parameters.getReplyToAddress();
				email.subject = notification.getName();
				email.content = notification.getMessage();
				try
				{
					// The content is also turned from Textile into HTML and attached as a UTF-8
					// HTML part. If that rendering throws, the parts are cleared.
					email.mimeData.add(new EmailMessage.MimeData(TextProcessorUtil.textile(email.content), "text/html; charset=UTF-8"));
				}
				catch (Exception e)
				{
					// send the plain text only
					email.mimeData.clear();
				}
				mailer.sendEmail(email);
			}

			// Set even when no recipient had an address, and reached only after sendEmail returns.
			// If sending throws, the loop's catch leaves this notification and all later ones in
			// the list unsent for the next pass.
			notification.setSent(true);
			notification.setRevisionNumber(persistence.reserveRevisionNumber());
			notification.setModifiedDate(new Date());
			persistence.saveRecord(notification);
		}
	}
}
