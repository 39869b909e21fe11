// Stand-in for the host platform's Reference: one end of a link (an item or a URI reference) with its comment and extra info; a reference that stands at an end of a link (the one it was made with, or a stored state of it) knows that link.
package com.ibm.team.links.internal.links;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;

public abstract class Reference implements IReference {

	private String fComment;
	private final String fExtraInfo;
	private ILink fLink;

	protected Reference(String comment, String extraInfo) {
		fComment = comment;
		fExtraInfo = extraInfo;
	}

	/** What the reference names: an item id or a URI; two references are the same when they name the same. */
	protected abstract Object target();

	/** A copy of this reference, standing at no link. */
	protected abstract Reference copy();

	/** This reference standing at an end of the link where it stands at none yet, else a copy of it that does. */
	public Reference boundTo(ILink link) {
		if (fLink == null) {
			fLink = link;
			return this;
		}
		Reference copy = copy();
		copy.fComment = fComment;
		copy.fLink = link;
		return copy;
	}

	public Object setComment(String comment) {
		fComment = comment;
		return null;
	}

	public String getComment() {
		return fComment;
	}

	public String getExtraInfo() {
		return fExtraInfo;
	}

	public ILink getLink() {
		return fLink;
	}

	public boolean isItemReference() {
		return this instanceof IItemReference;
	}

	public boolean isURIReference() {
		return this instanceof IURIReference;
	}

	public boolean sameDetailsExcludingCommentAs(IReference other) {
		return equals(other) && (fExtraInfo == null ? other.getExtraInfo() == null : fExtraInfo.equals(other.getExtraInfo()));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Reference && other.getClass() == getClass() && target().equals(((Reference) other).target());
	}

	@Override
	public int hashCode() {
		return target().hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(target());
	}
}
