/*
 * Turns an incoming mail message into fields used for work-item import, or builds the same fields
 * directly through the second constructor. Parsing reads a work-item id from the subject, the
 * first sender and the CC addresses, then dispatches on content type. In plain text, quoted
 * replies are cut off, leading "name: value" lines become attributes, and the remaining lines
 * become the description. getBody writes attributes and description back in that same line format.
 * Raw text and HTML content of every part is collected in fPlainBody, and fIsPureHtml records
 * whether no plain-text part was found.
 */
package com.ibm.team.workitem.service.internal.importer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

public class EMail {
	
	private static final String SINLGE_QUOTE = "'";
	private static final String COLON = ":";
	private static final String EMPTY_STRING = "";
	private static final String SQUARE_BRACKETS_OPEN = "[";
	private static final String SQUARE_BRACKETS_CLOSE = "]";
	private static final String CONTENT_TYPE_TEXT = "text/plain";
	private static final String CONTENT_TYPE_HTML = "text/html";
	private static final String CONTENT_TYPE_MULTIPART = "multipart/";
	
	private static final String DESCRIPTION_TITLE = Messages.getString("WorkItemImporter.DESCRIPTION_TITLE"); //$NON-NLS-1$
	private static final String FIELD_AND_VALUE_SEPARATOR = ":";
	private static final String NEWLINE = "\r\n"; //$NON-NLS-1$

	
	
	/**
	 * The value -1 means the subject held no parseable id; hasWorkItemId tests for it.
	 */
	public int fWorkItemId = -1;
	public String fSender;
	public String fSubject;
	public String fDescription = EMPTY_STRING;
	public String fEmailBodyWithoutReply = EMPTY_STRING;
	public List<String> fCced = new ArrayList<String>();
	public Map<String, String> fAttributes = new HashMap<String, String> ();
	public boolean fIsPureHtml = false;	
	/**
	 * Holds the raw content of each text or HTML part, in the order read, separated by NEWLINE.
	 */
	public StringBuilder fPlainBody = new StringBuilder(EMPTY_STRING);
	
	private Message fMessage;
	
	/**
	 * A null message skips parsing, leaving every field at its default.
	 */
	public EMail( Message mailMsg ) throws IOException, MessagingException {
		fMessage = mailMsg;
		if (mailMsg != null) parse();
	}
	
	/**
	 * The given list and map are stored as they are, so later changes made through the caller's
	 * references show in getBody.
	 */
	public EMail( String sender, String subject, String description, List<String> cced, Map<String, String> attributes) {
		fSender = sender;
		fSubject = subject;
		fDescription = description;
		fCced = cced;
		fAttributes = attributes;
	}

	/**
	 * Writes each attribute as "name:value" plus NEWLINE, in HashMap iteration order, then the
	 * description heading and the description. This is the layout parseTextPlain reads back.
	 */
	public String getBody() {
		StringBuilder bodyBuilder = new StringBuilder();
		
		for (String attributeName : fAttributes.keySet()) {
			bodyBuilder.append(attributeName);
			bodyBuilder.append(FIELD_AND_VALUE_SEPARATOR);
			bodyBuilder.append(fAttributes.get(attributeName));
			bodyBuilder.append(NEWLINE);
		}
		
		bodyBuilder.append(DESCRIPTION_TITLE);
		bodyBuilder.append(FIELD_AND_VALUE_SEPARATOR);
		bodyBuilder.append(NEWLINE);
		bodyBuilder.append(fDescription);
		
		return bodyBuilder.toString(); 
	}
	
	
	public boolean hasWorkItemId() {
		if (fWorkItemId != -1) {
			return true;
		}
		return false;
	}
	
	private void parse() throws IOException, MessagingException {
		
		String contentType = fMessage.getContentType();
		fSubject = fMessage.getSubject();
		
		// The subject is parsed twice: once inside the check and once for the value.
		if (fSubject != null && doesSubjectLineContainWorkItemId(fSubject)) fWorkItemId = parseSubjectLineForWorkItemId(fSubject);
		extractSender();
		extractCced();
		
		// contentType is dereferenced here before the null checks of the later branches; every
		// multipart type (alternative, or mixed with an attachment) is treated as multipart.
		if (contentType.startsWith(CONTENT_TYPE_MULTIPART)) {
			parseMultiPart( fMessage );
		} else if (contentType != null && contentType.startsWith(CONTENT_TYPE_TEXT)) {
			parseTextPlain(fMessage);
		} else if (contentType != null && contentType.startsWith(CONTENT_TYPE_HTML)) {
			parseTextHtml(fMessage);
			fIsPureHtml = true;
		}
	}

	private void extractCced() throws MessagingException {
		InternetAddress[] ccdList = (InternetAddress[]) fMessage.getRecipients(Message.RecipientType.CC);
		if (ccdList != null) {
			for ( int idx = 0; idx < ccdList.length; idx++ ) {
				fCced.add(ccdList[idx].getAddress());
			}
		}
	}
	
	private void extractSender() throws MessagingException {
		// Only the first From address is kept; with no From header, fSender stays null.
		InternetAddress[] senderList = (InternetAddress[]) fMessage.getFrom();
		if (senderList != null && senderList.length >0 ) {
			fSender = senderList[0].getAddress();
		}
	}

	/**
	 * Reads the content of the given part; a nested multipart is read the same way and an attached
	 * file is skipped. A description newline is added after every other part, including HTML ones.
	 */
	private void parseMultiPart( Part mailMsg ) throws IOException,
			MessagingException {
		Multipart multiPartContent = (Multipart) mailMsg.getContent();
		//as soon as we find a plain text part, this mail is plain
		boolean allPartsAreHtml = true;
		for ( int idx = 0; idx < multiPartContent.getCount(); idx++ ) {
			BodyPart bodyPart = multiPartContent.getBodyPart(idx);
			if (Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition()))
				continue;
			String contentType = bodyPart.getContentType();
			if (contentType != null && contentType.startsWith(CONTENT_TYPE_TEXT)) {
				allPartsAreHtml = false;
				parseTextPlain(bodyPart);
			} else if (contentType != null && contentType.startsWith(CONTENT_TYPE_HTML)) {
				parseTextHtml(bodyPart);
			} else if (contentType != null && contentType.startsWith(CONTENT_TYPE_MULTIPART)) {
				parseMultiPart(bodyPart);
				// A nested multipart leaves its own result in fIsPureHtml, and this reads it back
				// before the outer loop overwrites it.
				if (!fIsPureHtml)
					allPartsAreHtml = false;
			}
			fDescription += NEWLINE;
		}
		fIsPureHtml = allPartsAreHtml;
	}
	
	/**
	 * Lines read "name: value" until the first non-empty line without a colon. From that line on,
	 * every line, colons included, belongs to the description. For example, "Priority: High", "",
	 * "Fix it", "Owner: x" gives Priority=High and the description "Fix it" NEWLINE "Owner: x".
	 */
	private void parseTextPlain(Part mailMsg) throws IOException, MessagingException {
		boolean descriptionStarted = false;
		StringBuilder description = new StringBuilder();
		fEmailBodyWithoutReply = removeQuotedReply(mailMsg.getInputStream());
		String[] lines = fEmailBodyWithoutReply.split(NEWLINE); 
		for (String line : lines) {
			if(descriptionStarted == false)
			{
				// The limit of 2 keeps later colons in the value, so "Due: 10:30" gives key "Due"
				// and value "10:30".
				String[] fieldValue = line.split(FIELD_AND_VALUE_SEPARATOR, 2);
				if (fieldValue.length == 2) {
					fAttributes.put(cleanFromGeneratedStrings(fieldValue[0]).trim(), cleanFromGeneratedStrings(fieldValue[1]).trim());
				} else {
					// empty lines before the description are skipped
					if (line.trim().length() != 0) {
						description.append(line.trim());
						descriptionStarted = true;
					}
				}
			} else {
				description.append(NEWLINE);
				description.append(line.trim());
			}
		}
		// The description is appended rather than replaced, so text from several plain parts
		// accumulates, separated by the newline parseMultiPart adds.
		fDescription += description.toString(); 
		
		if (fPlainBody.toString().length() != 0)
			fPlainBody.append(NEWLINE);
		fPlainBody.append((String) mailMsg.getContent());
	
	}
	
	/**
	 * Removes the localized required marker and square brackets, so labels written around a field
	 * name reduce to the bare name.
	 */
	private String cleanFromGeneratedStrings(String line) {
		String newLine = line.replace(Messages.getString("WorkItemImporter.REQUIRED"), EMPTY_STRING);
		newLine = newLine.replace(SQUARE_BRACKETS_CLOSE, EMPTY_STRING);
		newLine = newLine.replace(SQUARE_BRACKETS_OPEN, EMPTY_STRING);
		return newLine;
	}
	
	private String removeQuotedReply(InputStream input) 
			throws IOException, MessagingException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		String line = reader.readLine();
		
		StringBuilder nonReplyMessage = new StringBuilder();
		if (line != null) {
			nonReplyMessage.append(line);
		}
		
		// the first line is always kept; stop at the first line that starts a quoted reply
		line = reader.readLine();
		// A reply starts at a line that names the first To address together with the localized
		// "wrote" text or "From:", or at a line with the localized original-message or
		// general-rules text. That line and everything after it are dropped.
		while (line != null && !isGmailStyleReply(line) && !isLotusStyleReply(line) 
				&& !line.contains(Messages.getString("EMail.REPLY_START_ORIGINAL_MESSAGE"))
				&& !line.contains(Messages.getString("MailReceiverService.GENERAL_RULES_HEADING")))
		{
			nonReplyMessage.append(NEWLINE);
			nonReplyMessage.append(line);
			line = reader.readLine();
		} 

		reader.close();
		
		return removeTrailingEmptyLines(nonReplyMessage.toString());
	}
	
	private boolean isGmailStyleReply(String line){
		try {
			// When the message has no To recipient, this lookup throws, and the catch treats the
			// line as not being a reply start.
			InternetAddress mainReceiver = (InternetAddress) fMessage.getRecipients(Message.RecipientType.TO)[0];
			String mainReceiverAddress = mainReceiver.getAddress();
			if(line.contains(mainReceiverAddress)
					&& line.contains(Messages.getString("EMail.REPLY_START_WROTE"))) 
			{
				return true;
			}
			else {
				return false;
			}
		}catch(Exception e)
		{
			return false;
		}
	}
	
	private boolean isLotusStyleReply(String line){
		try {
			InternetAddress mainReceiver = (InternetAddress) fMessage.getRecipients(Message.RecipientType.TO)[0];
			String mainReceiverAddress = mainReceiver.getAddress();
			if(line.contains(mainReceiverAddress) && line.contains("From:")) 
			{
				return true;
			}
			else {
				return false;
			}
		}catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * For example, "a" NEWLINE "b" NEWLINE "  " becomes "a" NEWLINE "b". String.split already
	 * drops trailing empty strings, and the loop also removes lines that contain only whitespace.
	 * A body with nothing but blank lines takes the early return.
	 */
	private String removeTrailingEmptyLines(String body) {
		List<String> lines = new ArrayList<String>();

        for (String line : body.split(NEWLINE)) {
            lines.add(line);
        }
        
        for(int lineNumber = lines.size() - 1; (lineNumber >= 0) && (lines.get(lineNumber).trim().length() == 0); lineNumber--) {
            lines.remove(lineNumber);
        }
        
        if( lines.size() == 0 ){
            return NEWLINE.trim();
        }
        StringBuilder newBody = new StringBuilder(lines.get(0));
        for( int lineNumber = 1; lineNumber < lines.size(); lineNumber++ ){
            newBody.append(NEWLINE);
            newBody.append(lines.get(lineNumber));
        }
        return newBody.toString();
	}
	
	/**
	 * HTML content only goes into fPlainBody; it adds nothing to the description or attributes.
	 */
	private void parseTextHtml(Part mailMsg) throws MessagingException,
			IOException { 

		
		if (fPlainBody.toString().length() != 0)
			fPlainBody.append(NEWLINE);
		fPlainBody.append((String) mailMsg.getContent());
		
	}

	private boolean doesSubjectLineContainWorkItemId(String line) {
		if (parseSubjectLineForWorkItemId(line) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the text between the first pair of single quotes and takes the number before its first
	 * colon. For example, "Re: Task '42: Fix login' updated" splits into three pieces, and "42:
	 * Fix login" gives 42. A missing quote pair, a missing colon or a non-numeric prefix gives -1.
	 */
	private int parseSubjectLineForWorkItemId(String line) {
		int workItemId = -1;
		
		// The -1 limit keeps a trailing empty piece, so a subject ending in a closing quote still
		// yields three pieces.
		String[] summaryTokens = line.split(SINLGE_QUOTE, -1);
		if (summaryTokens.length > 2) {
			String[] tokens = summaryTokens[1].split(COLON);
			if (tokens.length > 1) {
				try {
					workItemId = Integer.parseInt(tokens[0]);
				} catch (Exception e) {
					workItemId = -1;
				}
			}
		}
		return workItemId;
	}
}
