// Stand-in for the host platform's link references and their factory (the link service library's
// referenceFactory()): an item reference holds an item handle, a URI reference a URI, each with a
// comment and extra info; two references are the same when they name the same item or URI.
package com.ibm.team.repository.service.host;

import java.net.URI;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.workitem.common.model.IAttachmentHandle;

public class References implements IReferenceFactory {

	public IURIReference createReferenceFromURI(URI uri) {
		return createReferenceFromURI(uri, null, null);
	}

	public IURIReference createReferenceFromURI(URI uri, String comment) {
		return createReferenceFromURI(uri, comment, null);
	}

	public IURIReference createReferenceFromURI(URI uri, String comment, String extraInfo) {
		return new UriReference(uri, comment, extraInfo);
	}

	public IItemReference createReferenceToItem(IAttachmentHandle attachment) {
		return createReferenceToItem((IItemHandle) attachment, null, null);
	}

	public IItemReference createReferenceToItem(IItemHandle item) {
		return createReferenceToItem(item, null, null);
	}

	public IItemReference createReferenceToItem(IItemHandle item, String comment) {
		return createReferenceToItem(item, comment, null);
	}

	public IItemReference createReferenceToItem(IItemHandle item, String comment, String extraInfo) {
		return new ItemReference(item, comment, extraInfo);
	}

	private abstract static class Reference implements IReference {
		private final String fComment;
		private final String fExtraInfo;

		Reference(String comment, String extraInfo) {
			fComment = comment;
			fExtraInfo = extraInfo;
		}

		abstract Object target();

		public boolean isItemReference() {
			return this instanceof IItemReference;
		}

		public boolean isURIReference() {
			return this instanceof IURIReference;
		}

		public String getComment() {
			return fComment;
		}

		public String getExtraInfo() {
			return fExtraInfo;
		}

		public ILink getLink() {
			return null;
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
	}

	private static class ItemReference extends Reference implements IItemReference {
		private final IItemHandle fItem;

		ItemReference(IItemHandle item, String comment, String extraInfo) {
			super(comment, extraInfo);
			fItem = item;
		}

		Object target() {
			return fItem.getItemId();
		}

		public IItemHandle getReferencedItem() {
			return fItem;
		}

		public Object resolve() {
			return fItem;
		}

		public URI createURI() {
			return URI.create("item:" + fItem.getItemType().getName() + "/" + fItem.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static class UriReference extends Reference implements IURIReference {
		private final URI fUri;

		UriReference(URI uri, String comment, String extraInfo) {
			super(comment, extraInfo);
			fUri = uri;
		}

		Object target() {
			return fUri;
		}

		public URI getURI() {
			return fUri;
		}

		public Object resolve() {
			return fUri;
		}

		public URI createURI() {
			return fUri;
		}
	}
}
