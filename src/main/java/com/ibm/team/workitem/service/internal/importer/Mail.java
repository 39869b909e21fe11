package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.repository.common.IContributorHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data bean class for handling e-mail information internally. Contains basic information
 * like subject, sender and recipients, optional body in HTML format and plain text
 * format, boolean to displays that the HTML content is pure and reference to referenced
 * work item id.
 */
public class Mail {

    public static final String NEWLINE = "\n"; //$NON-NLS-1$
    public static final String COLON = ":"; //$NON-NLS-1$
    public static final String SINGLE_QUOTE = "'"; //$NON-NLS-1$
    public static final String FIELD_AND_VALUE_SEPARATOR = COLON;
    
    private int fWorkItemId;
    private String fSubject;

    /** Entire plain text body */
    private String fBody;
    
    /** Plain text body stripped from history branches or HTML signature markup. Ready for being committed as message */
    private String fBodyWithoutReply;

    private Recipient fSender;
    private List<Recipient> fCcRecipients;
    
    private boolean fIsPureHtml;
    private StringBuilder fPlainBody;
    
    /**
     * Create an empty mail without a work item reference
     */
    public Mail() {
        // -1 marks a mail with no work item reference, and hasWorkItemId tests for exactly this
        // value.
        fWorkItemId = -1;
        fBody = ""; //$NON-NLS-1$
        fBodyWithoutReply = ""; //$NON-NLS-1$
        fCcRecipients = new ArrayList<Recipient>();
        fIsPureHtml = false;
        fPlainBody = new StringBuilder(""); //$NON-NLS-1$
    }
    
    /**
     * Java bean constructor
     * 
     * @param sender Sender address
     * @param subject Subject
     * @param body Body
     * @param ccAddresses List of CC
     */
    public Mail(Recipient sender, String subject, String body, List<Recipient> ccAddresses){
        
        // This constructor leaves fBodyWithoutReply null. ccAddresses is stored as given, so
        // addCcRecipient adds to the caller's list.
        fSender = sender;
        fSubject = subject;
        fBody = body;
        fCcRecipients = ccAddresses;
        fWorkItemId = -1;
        fPlainBody = new StringBuilder(""); //$NON-NLS-1$
    }
    
    public String getBody() {
        return fBody;
    }
    
    public String getBodyWithoutReply() {
        return fBodyWithoutReply;
    }
    
    public boolean hasWorkItemId() {
        if (getWorkItemId() != -1) {
            return true;
        }
        return false;
    }
    
    public int getWorkItemId() {
        return fWorkItemId;
    }

    public void setWorkItemId(int workItemId) {
        this.fWorkItemId = workItemId;
    }
    
    public Recipient getSender() {
        return fSender;
    }
    
    public void setSender(Recipient sender) {
        fSender = sender;
    }

    public String getSubject() {
        return fSubject;
    }
    
    public void setSubject(String subject) {
        fSubject = subject;
    }

    public void setBody(String body) {
        fBody = body;
    }
    
    public void setBodyWithoutReply(String bodyWithoutReply) {
        fBodyWithoutReply = bodyWithoutReply;
    }
    
    public List<Recipient> getCcRecipients() {
        // Read-only view; recipients can only be added through addCcRecipient.
        return Collections.unmodifiableList(fCcRecipients);
    }
    
    public void addCcRecipient(Recipient recipient) {
        fCcRecipients.add(recipient);
    }

    public boolean isIsPureHtml() {
        return fIsPureHtml;
    }

    public void setIsPureHtml(boolean isPureHtml) {
        fIsPureHtml = isPureHtml;
    }

    public String getPlainBody() {
        return fPlainBody.toString();
    }

    public void addPlainBody(String line) {
        // A newline goes only between lines, so adding "a" and then "b" gives "a\nb" with no
        // leading or trailing newline.
        if (fPlainBody.length() != 0) {
            fPlainBody.append(NEWLINE);
        }
        fPlainBody.append(line);
    }

    /** Java bean class. Contains email address and associated IContributorHandle if applicable */
    public static class Recipient {
        private final String fAddress;
        private final IContributorHandle fHandle;
        
        public Recipient(String address, IContributorHandle handle) {
            fAddress = address;
            fHandle = handle;
        }
        
        public String getAddress() {
            return fAddress;
        }
        public IContributorHandle getHandle() {
            return fHandle;
        }
    }
}
