/*
 * Turns a mail message into a Mail record holding its subject, its sender and cc addresses mapped
 * to contributors, its body text and a work item id. parse drives the flow: it reads the headers
 * first, then finds the first TO address, and walks the body by content type only when that
 * address exists, recursing into nested multipart parts. Plain text parts are cut at the first
 * line that starts a quoted reply or the general rules, and their trailing blank lines are
 * dropped. HTML parts only feed the raw body list. The work item id is read last, from the filled
 * Mail.
 */
package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

/**
 * This class parses all emails which are retrieved from the repositories POP3 account. It retrieves all important
 * data and stores it in a formatted manner.
 *
 */
public class MailParser {
    
    /* MIME types */
    /**
     * Text content type.
     */
    public static final String CONTENT_TYPE_TEXT = "text/plain";
    
    /**
     * HTML text content type.
     */
    public static final String CONTENT_TYPE_HTML = "text/html";
    
    /**
     * Multipart content types (alternative, mixed), by their common prefix.
     */
    public static final String CONTENT_TYPE_MULTIPART = "multipart/";
    
    /**
     * Resolves each sender and cc address to a contributor handle, which is stored beside the
     * address in a Mail.Recipient.
     */
    private final ContributorMapping fContributorMapping;
    
    public MailParser(ContributorMapping contributorMapping) {
    	fContributorMapping = contributorMapping;
    }

    /**
     * Parses all necessary data from the message and stores it in a Mail object.
     * @param input the jMail message
     * @return the Mail object with all relevant information
     * @throws IOException if the body cannot be parsed
     * @throws MessagingException if the content-type cannot be retrieved, the sender cannot be parsed or the 
     * 								subject line cannot be parsed
     */
    public Mail parse(final Message input) throws IOException, MessagingException {
        // The content type is read once from the top-level message and chooses which body parser
        // runs.
        Mail result = new Mail();
        String contentType = input.getContentType();

        result.setSubject(input.getSubject());
        extractSender(input, result);
        extractCced(input, result);	        
        String toAddress = extractRecipientAddress(input);

        // Without a readable first TO address no body is parsed, because reply detection needs
        // that address; the Mail then carries only subject, sender and cc.
        if (toAddress != null) {
            if (contentType.startsWith(CONTENT_TYPE_MULTIPART)) {
                parseMultiPart(input, toAddress, result);
            } else if (contentType != null && contentType.startsWith(CONTENT_TYPE_TEXT)) {
                parsePlainText(input, toAddress, result);
            } else if (contentType != null && contentType.startsWith(CONTENT_TYPE_HTML)) {
                parseHtmlText(input, result);
                // A single HTML message is marked pure HTML here, while multipart messages set the
                // flag inside parseMultiPart.
                result.setIsPureHtml(true);
            }
        }
        
        // The id is extracted from the finished Mail, so this must run after the body is parsed;
        // -1 means no id was found, and the id is then left unset.
        int itemId = new MailWorkItemIdExtract().parse(result);
        if (itemId != -1) {
        	result.setWorkItemId(itemId);
        }
        return result;
    }

    @SuppressWarnings("boxing")
	private String extractRecipientAddress(final Message input) {
		String toAddress = null;
		Exception exception = null;
		try {
			Address[] recipients = input.getRecipients(Message.RecipientType.TO);
			if (recipients != null && recipients.length > 0) {
				toAddress = ((InternetAddress)recipients[0]).getAddress();
			}
		} catch (Exception e) {
			exception = e;
		}
		// The log entry is written for a missing recipient list as well as for an exception, and
		// it is skipped when the plugin instance is not available.
		if (toAddress == null) {
	    	WorkItemServicePlugin logger = WorkItemServicePlugin.getDefault();
			if (logger != null) {
	    		logger.log(Messages.getString("MailParser.ERROR_CANNOT_PARSE_MAIL_ADDRESS_OF_FIRST_RECIPIENT"), exception); //$NON-NLS-1$
	    	}
		}
		return toAddress;
	}

	private void extractCced(final Message input, final Mail result) throws MessagingException {
		InternetAddress[] ccdList = (InternetAddress[])input.getRecipients(Message.RecipientType.CC);
		if (ccdList != null) {
	        // Every cc address becomes a recipient, even when the mapping finds no contributor for
	        // it.
	        for (int idx = 0; idx < ccdList.length; idx++) {
	        	String address = ccdList[idx].getAddress();
	        	result.addCcRecipient(new Mail.Recipient(address, this.fContributorMapping.getContributor(address)));
	        }
		}
	}

	private void extractSender(final Message input, final Mail result) throws MessagingException {
		InternetAddress[] senderList = (InternetAddress[])input.getFrom();
        // Only the first From address counts as the sender; with no From header the sender stays
        // unset.
        if (senderList != null && senderList.length > 0) {
        	String address = senderList[0].getAddress();
        	IContributorHandle contributor = this.fContributorMapping.getContributor(address);
			result.setSender(new Mail.Recipient(address, contributor));
        }
	}

    /**
     * Parses parts in order and decides whether the whole tree holds only HTML text; this part is
     * pure HTML unless a plain text part or a non-pure nested multipart is found.
     */
    private void parseMultiPart(final Part input, final String toAddress, final Mail result)
            throws IOException, MessagingException {
        Multipart multiPartContent = (Multipart) input.getContent();
        boolean allPartsAreHtml = true;
        for (int idx = 0; idx < multiPartContent.getCount(); idx++) {
            BodyPart bodyPart = multiPartContent.getBodyPart(idx);
            /* an attached file is no part of the mail's text */
            if (Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition()))
                continue;
            String contentType = bodyPart.getContentType();
            if (contentType != null && contentType.startsWith(CONTENT_TYPE_TEXT)) {
            	allPartsAreHtml = false;
                parsePlainText(bodyPart, toAddress, result);
            } else if (contentType != null && contentType.startsWith(CONTENT_TYPE_HTML)) {
                parseHtmlText(bodyPart, result);
            } else if (contentType != null && contentType.startsWith(CONTENT_TYPE_MULTIPART)) {
                parseMultiPart(bodyPart, toAddress, result);
                if (!result.isIsPureHtml())
                    allPartsAreHtml = false;
            }
            // A newline follows every part that is not an attachment, including parts of an
            // unhandled type, so the texts of separate parts stay on separate lines.
            result.setBody(new StringBuilder(String.valueOf(result.getBody())).append("\n").toString()); //$NON-NLS-1$
        }
        result.setIsPureHtml(allPartsAreHtml);
    }

    private void parsePlainText(final Part input, final String toAddress, final Mail result)
            throws IOException, MessagingException {
        // The reply-free text is built from the part's decoded string, and toAddress lets the
        // reply detectors spot a quoted header that names the repository's own mailbox.
        String body = removeQuotedReply(new StringReader((String) input.getContent()), toAddress);
        // Each plain part replaces the reply-free body, so when there are several text parts the
        // last one is kept.
        result.setBodyWithoutReply(body);
        result.setBody(new StringBuilder(String.valueOf(result.getBody())).append(body).toString());
        // The full text, quoted reply included, is kept separately from the trimmed body.
        result.addPlainBody((String) input.getContent());
    }

    private void parseHtmlText(final Part input, final Mail result) throws MessagingException, IOException {
        result.addPlainBody((String) input.getContent());
    }
    
    private boolean doesSubjectLineContainWorkItemId(final String line) {
        if (parseSubjectLineForWorkItemId(line) != -1) {
            return true;
        }
        return false;
    }
    
    private int parseSubjectLineForWorkItemId(final String line) {
        // Example: "Re: '123: Fix login' done" splits on quotes into three tokens, and its middle
        // token splits on ':' into "123" and " Fix login", which gives 123. Text that does not
        // form a number gives -1.
        String[] summaryTokens = line.split("'"); //$NON-NLS-1$
        if (summaryTokens.length > 2) {
	        String[] tokens = summaryTokens[1].split(":"); //$NON-NLS-1$
	        if (tokens.length > 1) {
	            try {
	                return Integer.parseInt(tokens[0]);
	            } catch (Exception ex) {
	                
	            }
	        }
        }
        return -1;
    }
    
    private String removeQuotedReply(final Reader body, final String toAddress)
            throws IOException, MessagingException {

        /* the text as the charset of its part decodes it */
        BufferedReader reader = new BufferedReader(body);

        /* retrieve the first line */
        String line = reader.readLine();
        // The first line is always kept, so a marker there never cuts the text.
        StringBuilder nonReplyMessage = new StringBuilder();
        nonReplyMessage.append(line);
        
        /* search lines for beginning of quoted reply or general rules */
        while (null != (line = reader.readLine())) {
            
            // Reading stops at the first line that matches any marker, and every later line is
            // dropped, including text that follows a quoted block.
            if (isGmailStyleReply(line, toAddress)
            		|| isLotusStyleReply(line, toAddress)
                    || line.contains(Messages.getString("Mail.REPLY_START_ORIGINAL_MESSAGE")) //$NON-NLS-1$
                    || line.contains(Messages.getString("MailReceiverService.GENERAL_RULES_HEADING"))) { //$NON-NLS-1$
                break;
            }
            
            nonReplyMessage.append("\n"); //$NON-NLS-1$
            nonReplyMessage.append(line);
        }
        reader.close();
        
        return removeTrailingEmptyLines(nonReplyMessage.toString());
    }

	private boolean isGmailStyleReply(final String line, final String toAddress) {
		// Matches a line that names the receiving address together with the localized "wrote"
		// phrase of a quoted reply header.
		if (line != null && line.contains(toAddress) && line.contains(Messages.getString("Mail.REPLY_START_WROTE"))) { //$NON-NLS-1$
			return true;
			
		}
		return false;
	}

	private boolean isLotusStyleReply(final String line, final String toAddress) {
		// Matches a quoted header line that holds both "From:" and the receiving address.
		if (line != null && line.contains(toAddress) && line.contains("From:")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
    
    /**
     *  Return string without trailing empty lines
     */
    private String removeTrailingEmptyLines(final String body) {
    	List<String> lines = new ArrayList<String>();
    	// Trailing empty strings are already dropped by split, and the loop below removes the
    	// trailing lines that hold only whitespace. Example: "a\n\n  \n" splits into "a", "" and "
    	// ", and both blank lines are removed, which leaves "a".
    	for (String line : body.split("\n")) { //$NON-NLS-1$
    		lines.add(line);
    	}
    	
    	for (int lineNumber = lines.size()-1; lineNumber>=0; lineNumber--) {
    		if (lines.get(lineNumber).trim().length()==0) {
    			lines.remove(lineNumber);
    		} else {
    			break;
    		}
    	}
    	if (lines.size() == 0) {
    		// Trimming a lone newline yields an empty result for a body made only of blank lines.
    		return "\n".trim(); //$NON-NLS-1$
    	} else {
    		StringBuilder newBody = new StringBuilder(lines.get(0));
    		for (int lineNumber = 1; lineNumber<lines.size(); lineNumber++) {
    			newBody.append("\n"); //$NON-NLS-1$
    			newBody.append(lines.get(lineNumber));
    		}
    		return newBody.toString();
    	}
    }
}
