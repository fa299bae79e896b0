/*
 * Checks the mail session by sending a short plain-text test message through it. Success means
 * Transport.send returned without a MessagingException.
 */
package com.welrelia.monitor.jmx.bean;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailServerAvailabilityMonitor extends ApplicationServerMonitor {

	@Override
	public String report() {
		// The no-argument form supplies a default recipient in the same toAddress key form that
		// report(String) reads.
		return report("toAddress=test@monitor-mail.example");
	}

	@Override
	public String report(String parameter) {
		Session mailSession = (Session) lookup("java:jboss/mail/Default");
		String toAddress = parametersAsMap(parameter).get("toAddress");
		try {
			MimeMessage m = new MimeMessage(mailSession);
			Address from = new InternetAddress("test@monitor-mail.example");
			// An address that fails to parse throws AddressException, a subclass of
			// MessagingException, so it is reported as a failure rather than thrown.
			Address[] to = new InternetAddress[] { new InternetAddress(toAddress) };
			m.setFrom(from);
			m.setRecipients(Message.RecipientType.TO, to);
			m.setSubject("Welrelia Monitor Mail Test");
			m.setContent("Test mail from MailServerAvailabilityMonitor", "text/plain");
			Transport.send(m);
			return reportOk();
		} catch (MessagingException e) {
			return reportFailure(e);
		}
	}

}
