/*
 * Holds SMTP connection settings and sender addresses as a mutable bean: each setter stores its
 * value unchecked and each getter returns it, so any field read before being set comes back null,
 * except the port.
 */
package syrelor.server;

public class TrackerNotificationParameters
{
	private String smtpServer;
	/**
	 * Defaults to 25, the standard SMTP port, until setSMTPPort replaces it; any int is accepted,
	 * including zero or negatives.
	 */
	private int smtpPort = 25;
	private String smtpUsername;
	private String smtpPassword;
	private String fromAddress;
	private String replyToAddress; 
	
	public void setSMTPServer(String smtpServer)
	{
		this.smtpServer = smtpServer;
	}
	
	public void setSMTPPort(int smtpPort)
	{
		this.smtpPort = smtpPort;
	}
	
	public void setSMTPUsername(String smtpUsername)
	{
		this.smtpUsername = smtpUsername;
	}

	public void setSMTPPassword(String smtpPassword)
	{
		this.smtpPassword = smtpPassword;
	}

	public void setFromAddress(String fromAddress)
	{
		this.fromAddress = fromAddress;
	}
	
	public void setReplyToAddress(String replyToAddress)
	{
		this.replyToAddress = replyToAddress;
	}
	
	public String getSMTPServer()
	{
		return this.smtpServer;
	}

	public int getSMTPPort()
	{
		return this.smtpPort;
	}
	
	public String getSMTPUsername()
	{
		return this.smtpUsername;
	}
	
	public String getSMTPPassword()
	{
		return this.smtpPassword;
	}

	public String getFromAddress()
	{
		return this.fromAddress;
	}
	
	public String getReplyToAddress()
	{
		return this.replyToAddress;
	}
	
}
