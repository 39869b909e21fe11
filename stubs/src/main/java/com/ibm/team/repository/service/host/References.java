// Stand-in for the host platform's link references and their factory (the link service library's
// referenceFactory()): an item reference holds an item handle (of the item it is given: its type and item id), a URI reference a URI, each with a
// comment and extra info (see links.internal.links.Reference); two references are the same when they name
// the same item or URI.
package com.ibm.team.repository.service.host;

import java.net.URI;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.IItem;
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

	private static class ItemReference extends Reference implements IItemReference {
		private final IItemHandle fItem;

		ItemReference(IItemHandle item, String comment, String extraInfo) {
			super(comment, extraInfo);
			fItem = item instanceof IItem ? item.getItemType().createItemHandle(item.getItemId(), null) : item;
		}

		protected Object target() {
			return fItem.getItemId();
		}

		protected Reference copy() {
			return new ItemReference(fItem, getComment(), getExtraInfo());
		}

		public IItemHandle getReferencedItem() {
			return fItem;
		}

		public Object resolve() {
			return fItem;
		}

		/** The item's URI relative to the repository (itemOid/<type>/<item id>), as callers make it absolute with their repository's URI. */
		public URI createURI() {
			return com.ibm.team.repository.common.Location.itemLocation(fItem, null).toRelativeUri();
		}
	}

	private static class UriReference extends Reference implements IURIReference {
		private final URI fUri;

		UriReference(URI uri, String comment, String extraInfo) {
			super(comment, extraInfo);
			fUri = uri;
		}

		protected Object target() {
			return fUri;
		}

		protected Reference copy() {
			return new UriReference(fUri, getComment(), getExtraInfo());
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
