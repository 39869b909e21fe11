// Stand-in for the host platform's IMailerService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

import javax.mail.MessagingException;

public interface IMailerService {

	String getDefaultSender();

	void sendMail(String sender, String to, String subject, String content, String cc) throws MessagingException;

	boolean isMailEnabled();

	void sendMultipartMail(String sender, String to, String subject, javax.mail.Multipart content, String cc) throws MessagingException;
}
