// Stand-in for the host platform's Recipient: a contributor that a notification mail goes to, with its relation to the work item and mail format.
package com.ibm.team.workitem.common.internal.emailtemplates;

import java.util.Set;

import com.ibm.team.repository.common.IContributor;

public class Recipient {

	/** How the recipient stands to the work item. */
	public enum Relation {
		UNKNOWN, MODIFIER, OWNER, CREATOR, SUBSCRIBER;

		public String getIdentifier() {
			return name().toLowerCase();
		}
	}

	private final String fId;
	private final String fUserId;
	private final String fName;
	private final String fEmailAddress;
	private final Relation fRelation;
	private final boolean fHtml;

	private Recipient(String id, String userId, String name, String emailAddress, Relation relation, boolean html) {
		fId = id;
		fUserId = userId;
		fName = name;
		fEmailAddress = emailAddress;
		fRelation = relation;
		fHtml = html;
	}

	public static Recipient createFromContributor(IContributor contributor, Relation relation, boolean html) {
		return new Recipient(contributor.getItemId().getUuidValue(), contributor.getUserId(), contributor.getName(), contributor.getEmailAddress(), relation, html);
	}

	/** Adds this recipient to the set unless it is archived-like (no usable mail address) or already there. */
	public void addToSetIfValid(Set<Recipient> recipients) {
		if (fEmailAddress == null || fEmailAddress.trim().indexOf('@') <= 0)
			return;
		for (Recipient recipient : recipients) {
			if (recipient.fId.equals(fId))
				return;
		}
		recipients.add(this);
	}

	/** Recipients are equal where they are the same contributor, so that a set of recipients mails each once. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Recipient && ((Recipient) obj).fId.equals(fId);
	}

	@Override
	public int hashCode() {
		return fId.hashCode();
	}

	public Relation getRelation() {
		return fRelation;
	}

	public boolean prefersHtmlFormat() {
		return fHtml;
	}

	public String getUserId() {
		return fUserId;
	}

	public String getId() { return fId; }
	public String getName() { return fName; }
	public String getEmailAddress() { return fEmailAddress; }
}
