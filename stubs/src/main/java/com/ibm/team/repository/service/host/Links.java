// Stand-in for the host platform's link service, behind ILinkService: links are items of the item
// store, and the service is its own service library (getServiceLibrary answers it as the library
// interface asked for). Note for other developers: the service and its library reach this class
// through PlatformProxy by method name and parameters; add a public method here (add only) when a
// caller needs one (e.g. finding links by their ends once ILink has members), and do not make this
// class implement the interfaces.
package com.ibm.team.repository.service.host;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public class Links {

	private final ItemStore fItems;

	public Links(ItemStore items) {
		fItems = items;
	}

	/** The library of the given interface: this service seen as that interface. */
	public Object getServiceLibrary(Class<?> libraryType) {
		return PlatformProxy.create(this, libraryType);
	}

	public Object saveLink(Object link) throws TeamRepositoryException {
		return fItems.saveItem(link);
	}

	/**
	 * Deletes the link: its states stay, with a last one that is archived (a link's history reads that as
	 * its removal); the queries of live links no longer find it. A deleted link stays as it is.
	 */
	public void deleteLink(IItemHandle link) throws TeamRepositoryException {
		LinkItem last = (LinkItem) fItems.fetchItem(link, null);
		if (!last.isArchived())
			fItems.saveItem(last.archived());
	}

	/** Whether deleted links are archived, their states kept: always here, as deleteLink archives each. */
	public boolean isAutoLinkArchivingEnabled() {
		return true;
	}

	/** The factory of the references that links join. */
	public IReferenceFactory referenceFactory() {
		return new References();
	}

	/** The stored links that have the reference at one end, in one page. */
	public ILinkQueryPage findLinks(IReference reference) {
		return linksAt(reference, false);
	}

	/** The stored links (deleted ones, archived, only when asked) that have the reference at one end, in one page. */
	private ILinkQueryPage linksAt(IReference reference, boolean archived) {
		LinkPage page = new LinkPage();
		for (Object item : fItems.select(item -> item instanceof ILink && (archived || !((ILink) item).isArchived()) && (reference.equals(((ILink) item).getSourceRef()) || reference.equals(((ILink) item).getTargetRef()))))
			page.fLinks.add((ILink) item);
		return page;
	}

	/** A single page of links. */
	static class LinkPage implements ILinkQueryPage {
		final LinkCollection fLinks = new LinkCollection();

		public ILinkCollection getLinks() {
			return fLinks;
		}

		public ILinkCollection getAllLinksFromHereOn() {
			return fLinks;
		}

		public ILinkQueryPage next() {
			return null;
		}
	}

	static class LinkCollection extends java.util.ArrayList<ILink> implements ILinkCollection {
		private static final long serialVersionUID = 1L;
	}

	/** Every stored state of the links, deleted ones too, that have the reference at one end, oldest first, in one page. */
	public ILinkQueryPage findAllLinkStates(IReference reference) throws TeamRepositoryException {
		LinkPage page = new LinkPage();
		for (ILink link : ((LinkPage) linksAt(reference, true)).fLinks)
			for (Object state : fItems.fetchAllStates((IItemHandle) link))
				page.fLinks.add((ILink) state);
		page.fLinks.sort(java.util.Comparator.comparing(ILink::getModified, java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder())));
		return page;
	}

	/** The stored links of the link type that have the reference at one end, in one page. */
	public ILinkQueryPage findLinks(String linkTypeId, IReference reference) {
		LinkPage page = new LinkPage();
		for (ILink link : ((LinkPage) findLinks(reference)).fLinks)
			if (linkTypeId.equals(link.getLinkTypeId()))
				page.fLinks.add(link);
		return page;
	}

	/** The stored links of these link types, in one page. */
	public ILinkQueryPage findLinks(String[] linkTypeIds) {
		java.util.List<String> types = java.util.Arrays.asList(linkTypeIds);
		LinkPage page = new LinkPage();
		for (Object item : fItems.select(item -> item instanceof ILink && !((ILink) item).isArchived() && types.contains(((ILink) item).getLinkTypeId())))
			page.fLinks.add((ILink) item);
		return page;
	}

	/** The stored links whose source is the reference, in one page. */
	public ILinkQueryPage findLinksBySource(IReference reference) {
		LinkPage page = new LinkPage();
		for (Object item : fItems.select(item -> item instanceof ILink && !((ILink) item).isArchived() && reference.equals(((ILink) item).getSourceRef())))
			page.fLinks.add((ILink) item);
		return page;
	}

	/** The stored links whose target is the reference, in one page. */
	public ILinkQueryPage findLinksByTarget(IReference reference) {
		LinkPage page = new LinkPage();
		for (Object item : fItems.select(item -> item instanceof ILink && !((ILink) item).isArchived() && reference.equals(((ILink) item).getTargetRef())))
			page.fLinks.add((ILink) item);
		return page;
	}

	/** The stored links of the link type. */
	public ILinkCollection findUnregisteredLinks(String linkTypeId) {
		return findLinks(new String[] { linkTypeId }).getLinks();
	}

	/** A new (unsaved) link of the link type from source to target. */
	public ILink createLink(String linkTypeId, IReference source, IReference target) {
		return com.ibm.team.links.common.factory.ILinkFactory.INSTANCE.createLink(linkTypeId, source, target);
	}

	public void deleteLinks(java.util.Collection<?> links) throws TeamRepositoryException {
		for (Object link : links)
			deleteLink((IItemHandle) link);
	}

	/**
	 * The stored links of these link types (archived ones only when asked) whose source is among the
	 * sources or (when matchAny, else and) whose target is among the targets; null references match nothing.
	 */
	public ILinkQueryPage findLinks(String[] linkTypeIds, boolean archived, IReference[] sources, Object sourceItemTypes, boolean matchSources, IReference[] targets, Object targetItemTypes, boolean matchAny) {
		java.util.List<String> types = java.util.Arrays.asList(linkTypeIds);
		java.util.List<IReference> from = sources == null ? java.util.Collections.<IReference> emptyList() : java.util.Arrays.asList(sources);
		java.util.List<IReference> to = targets == null ? java.util.Collections.<IReference> emptyList() : java.util.Arrays.asList(targets);
		LinkPage page = new LinkPage();
		for (Object item : fItems.select(item -> item instanceof ILink && types.contains(((ILink) item).getLinkTypeId()) && (archived || !((ILink) item).isArchived()))) {
			ILink link = (ILink) item;
			boolean source = from.contains(link.getSourceRef());
			boolean target = to.contains(link.getTargetRef());
			if (matchAny ? source || target : source && target)
				page.fLinks.add(link);
		}
		return page;
	}

	/** The stored links of the link type whose source is the reference. */
	public ILinkQueryPage findLinksBySource(String linkTypeId, IReference reference) {
		return findLinks(new String[] { linkTypeId }, false, new IReference[] { reference }, null, true, null, null, true);
	}

	/** The stored links of the link type whose target is the reference. */
	public ILinkQueryPage findLinksByTarget(String linkTypeId, IReference reference) {
		return findLinks(new String[] { linkTypeId }, false, null, null, false, new IReference[] { reference }, null, true);
	}
}
