package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.workitem.common.internal.emailtemplates.Recipient;

/**
 * Wrapper for contributor information.
 */
public class ContributorWrapper extends AbstractAttributeWrapper {

	private final String fUserId;
	private final String fEMail;
	private final String fName;

	private IAttributeWrapper fNameWrapper;
	private IAttributeWrapper fEmailWrapper;
	private IAttributeWrapper fUserIdWrapper;

	private ContributorWrapper(ITemplateEncodingContext context, String userID, String name, String email) {
		super(context);
		fUserId = userID;
		fEMail = email;
		fName = name;
	}

	/**
	 * Create a new contributor wrapper
	 * @param context The template encoding context for this wrapper instance.
	 * @param contributor The contributor to prepare for presentation.
	 * @return ContributorWrapper for the given contributor.
	 * @throws IllegalArgumentException
	 */
	public static ContributorWrapper getInstanceFromContributor(ITemplateEncodingContext context, IContributor contributor) throws IllegalArgumentException {
		if (context == null) throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
		if (contributor == null) throw new IllegalArgumentException("contributor must not be null"); //$NON-NLS-1$
		// Name, user id and email are copied out here, so later changes to the contributor are not
		// reflected.
		return new ContributorWrapper(context, contributor.getUserId(), contributor.getName(), contributor.getEmailAddress());
	}

	public static ContributorWrapper getInstanceFromRecipient(ITemplateEncodingContext context, Recipient recipient) throws IllegalArgumentException {
		if (context == null || recipient == null) {
			throw new IllegalArgumentException();
		}

		return new ContributorWrapper(context, recipient.getId(), recipient.getName(), recipient.getEmailAddress());
	}

	/**
	 * @return The user ID of the given contributor.
	 */
	public IAttributeWrapper getUserId() {
		if (fUserIdWrapper == null) {
			fUserIdWrapper = new StringAttributeWrapper(fContext, fUserId);
		}
		return fUserIdWrapper;
	}

	/**
	 * @return The name of the given contributor.
	 */
	public IAttributeWrapper getName() {
		if (fNameWrapper == null) {
			fNameWrapper = new StringAttributeWrapper(fContext, fName);
		}
		return fNameWrapper;
	}

	/**
	 * @return The email address of the given contributor.
	 * If missing, <code>null</code> is returned instead.
	 */
	public IAttributeWrapper getEmailAddress() {
		// Returns null rather than an empty wrapper when no usable address exists, so templates
		// must test for it.
		if(!getHasEmail()) {
			return null;
		} else {
			if(fEmailWrapper == null) {
				fEmailWrapper = new StringAttributeWrapper(fContext, fEMail);
			}
			return fEmailWrapper;
		}
	}

	private boolean getHasEmail() {
		// An address counts only if longer than two characters and containing '@'; a null address
		// throws NullPointerException.
		if (fEMail.length() > 2 && fEMail.contains("@")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * ContributorWrapper defaults to its name when no formatting is provided.
	 */
	public String getRaw() {
		// The name is the default rendering.
		return getName().getRaw();
	}

}
