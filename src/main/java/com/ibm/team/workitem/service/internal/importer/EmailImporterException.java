/*
 * Exception types for the e-mail importer. The outer exception can carry the e-mail involved and a
 * list of attributes; its attribute-list constructor uses an empty message, so the attributes are
 * read from fAttributes. The nested types carry either lists of missing or wrongly valued
 * attributes, the latter thrown by EMailWorkItem.toXml, or just a message.
 */
package com.ibm.team.workitem.service.internal.importer;

import java.util.List;

public class EmailImporterException extends Exception
{
	private static final long serialVersionUID = -5575041260660882338L;
	
	public List<Attribute> fAttributes;
	public EMail fEmail;

	public EmailImporterException(String message)
	{
		super(message, null);		
	}
	public EmailImporterException(String message, EMail email)
	{
		super(message, null);	
		this.fEmail = email;
	}
	/**
	 * The message is empty; the attributes that were not supplied travel in fAttributes.
	 */
	public EmailImporterException(List<Attribute> missingAttributes, EMail email) {
		super("", null); //$NON-NLS-1$
		this.fAttributes = missingAttributes;
		this.fEmail = email;
	}
	public EmailImporterException(Throwable e) {
		super(e);
	}
	public EmailImporterException(String string, Throwable e) {
		super(string, e);
	}
	/**
	 * Lets a caller attach the e-mail afterwards, for example to an exception built from a
	 * Throwable.
	 */
	public void setEmail(EMail email) {
		this.fEmail = email;
	}
	
	public static class MissingAttributesException extends Exception
	{
		public List<Attribute> fMissingAttributes;
				
		public MissingAttributesException(List<Attribute> missingAttributes)
        {
            fMissingAttributes = missingAttributes;
        }
	}
	
	public static class WrongAttributeValueException extends Exception
	{
		public List<Attribute> fAttributesWithWrongValues;
				
		/**
		 * Despite its name, the parameter holds the attributes whose e-mail values had no entry in
		 * their value map.
		 */
		public WrongAttributeValueException(List<Attribute> missingAttributes)
        {
            fAttributesWithWrongValues = missingAttributes;
        }
	}
		
	public static class RequestException extends Exception
	{	
		public RequestException(String message)
        {
            super(message, null);
        }
	}
	
	public static class UserNotEnabledException extends Exception
	{	
		public UserNotEnabledException(String message)
        {
            super(message, null);
        }
	}

}
