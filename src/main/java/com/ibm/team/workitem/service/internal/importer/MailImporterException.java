package com.ibm.team.workitem.service.internal.importer;

/**
 * Super class of all exceptions that could occur during mail import. Collects additional
 * information about the mail.
 */
public class MailImporterException extends Exception {

    /**
     * Keeps the serialized form of this exception compatible across builds.
     */
    private static final long serialVersionUID = -5575041260660882338L;

    /**
     * Null unless set through the mail constructor or setMail.
     */
    public Mail             fMail;

    /**
     * Exception for the Mail importer action
     * 
     * @param message Message providing more details about this exception
     */
    public MailImporterException(final String message) {

        // The cause is explicitly null; use the Throwable constructors to keep a cause.
        super(message, null);
    }

    /**
     * Exception for the Mail importer action
     * 
     * @param message Message providing more details about this exception
     * @param mail Additional details about where the exception occurred
     */
    public MailImporterException(final String message, Mail mail) {

        super(message, null);
        fMail = mail;
    }
    
    /**
     * Exception for the Mail importer action
     * 
     * @param cause Cause of exception
     */
    public MailImporterException(final Throwable cause) {

        super(cause);
    }

    /**
     * Exception for the Mail importer action
     * 
     * @param message Message providing more details about this exception
     * @param cause Cause of exception
     */
    public MailImporterException(final String message, final Throwable cause) {

        super(message, cause);
    }

    /**
     * Java bean method, sets Mail
     * 
     * @param mail Mail to set
     */
    public void setMail(Mail mail) {

        this.fMail = mail;
    }

    /**
     * Exception indicating that a request to a HTTP server issued by the importer did not
     * succeed with a HTTP 200 status code.
     */
    public static class RequestException extends Exception {


        /**
         * RequestException, MissingAttributesException and UserNotEnabledException extend
         * Exception directly, not MailImporterException, so a catch for MailImporterException does
         * not catch them.
         */
        public RequestException(final String message) {

            super(message, null);
        }
    }
    
    /**
     * Exception indicating a missing mail attribute in the mail's header section
     */
    public static class MissingAttributesException extends Exception {

        /**
         * @param message Message providing more details about this exception
         */
        public MissingAttributesException(final String message) {

            super(message);
        }
    }
    
    /**
     * Exception indicating that a user is not enabled to use the mail feature. 
     */
    public static class UserNotEnabledException extends Exception {

        /**
         * Exception indicating that a user is not enabled to use the mail feature. 
         * 
         * @param message Message providing more details about this exception
         */
        public UserNotEnabledException(final String message) {

            // The cause is explicitly null; only the message describes the failure.
            super(message, null);
        }
    }
}
