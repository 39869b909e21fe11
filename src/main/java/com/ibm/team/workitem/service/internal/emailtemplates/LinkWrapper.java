/*
 * Presents a link reference to templates as its URL, comment and link type ID, each wrapped in the
 * shared encoding context. Each wrapper is built once, on first request. How the URL is formed
 * depends on the kind of reference, and the plain form is the URL.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.net.URI;

/**
 * Wrapper class for link information
 */
public class LinkWrapper extends AbstractAttributeWrapper{

	private final IReference fReference;
	private final IWorkItemServer fWorkItemServer;
	private final IRepositoryItemService fReporitoryItemService;

	private IAttributeWrapper fComment;
	private IAttributeWrapper fLinkType;
	private IAttributeWrapper fUrl;

	public LinkWrapper(ITemplateEncodingContext context, IReference reference,
			IWorkItemServer workItemServer, IRepositoryItemService reporitoryItemService) {
		super(context);
		this.fReference = reference;
		this.fWorkItemServer=workItemServer;
		this.fReporitoryItemService=reporitoryItemService;
	}



	public IAttributeWrapper getURL() throws TeamRepositoryException {
		// A failed fetch leaves the cache empty, so the next call tries again.
		if(this.fUrl==null){
			URI uri;
			if (fReference.isItemReference()) {
				IItemReference itemRef = (IItemReference) fReference;
				// Item references are resolved against the repository so a location can be built
				// under the public repository URI.
				IItem item = fReporitoryItemService.fetchItem(itemRef.getReferencedItem(),null);
				String idPropName = ((ItemType)item.getItemType()).idPropertyName();
				// Item types with an ID property get a named location, others an item location.
				if (idPropName != null) {
					uri = Location.namedLocation(item, fWorkItemServer.getAuditableServer().getPublicRepositoryURI()).toAbsoluteUri();
				} else {
					uri = Location.itemLocation(item, fWorkItemServer.getAuditableServer().getPublicRepositoryURI()).toAbsoluteUri();
				}
			} else if (fReference.isURIReference()) {
				IURIReference uriRef = (IURIReference) fReference;
				uri = uriRef.getURI();
			} else  {
				// A reference that is neither an item nor a URI reference builds its own URI.
				uri = fReference.createURI();
			}
			this.fUrl= new StringAttributeWrapper(fContext,uri.toString());
		}
		return fUrl;
	}


	public IAttributeWrapper getComment() {
		if(fComment==null){
			fComment= new StringAttributeWrapper(fContext,fReference.getComment());
		}
		return fComment;
	}

	public IAttributeWrapper getLinkTypeId() {
		if(fLinkType==null){
			ILink link = fReference.getLink();
			// A reference without a link yields a wrapper around null.
			fLinkType= new StringAttributeWrapper(fContext,link!=null ? link.getLinkTypeId() : null);
		}
		return fLinkType;
	}

	public String getRaw() {
		try {
			return getURL().getRaw();
		} catch (TeamRepositoryException e) {
			// getRaw declares no checked exception, so a repository failure is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}



}
