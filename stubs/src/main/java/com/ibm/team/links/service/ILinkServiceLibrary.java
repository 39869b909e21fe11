// Stand-in for the host platform's ILinkServiceLibrary: declared from the calls that the work item service makes.
package com.ibm.team.links.service;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import java.util.List;

public interface ILinkServiceLibrary {

	com.ibm.team.links.common.factory.IReferenceFactory referenceFactory();

	ILinkQueryPage findLinks(IReference arg0);

	ILinkQueryPage findLinksBySource(String arg0, IReference arg1);

	ILinkQueryPage findLinks(String arg0, IReference arg1);

	void deleteLink(ILink arg0) throws com.ibm.team.repository.common.TeamRepositoryException;

	void saveLink(ILink arg0);

	ILinkQueryPage findLinksBySource(IItemReference arg0) throws com.ibm.team.repository.common.TeamRepositoryException;

	void deleteLinks(java.util.Collection<ILink> arg0);

	/** The links of that link type whose target is the reference. */
	ILinkQueryPage findLinksByTarget(String linkTypeId, IReference target);

	/** Whether links are archived rather than deleted when their item goes. */
	boolean isAutoLinkArchivingEnabled() throws com.ibm.team.repository.common.TeamRepositoryException;

	/** Every stored state of the links that have the referenced item at one end. */
	ILinkQueryPage findAllLinkStates(IItemReference reference) throws com.ibm.team.repository.common.TeamRepositoryException;

	/**
	 * The links of these link types whose sources are among the source references and (or, when
	 * <code>matchAny</code>) whose targets are among the target references.
	 */
	ILinkQueryPage findLinks(String[] linkTypeIds, boolean archived, IReference[] sources, Object sourceItemTypes, boolean matchSources, IReference[] targets, Object targetItemTypes, boolean matchAny) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** All links of these link types. */
	ILinkQueryPage findLinks(String[] linkTypeIds) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The links whose source is the reference. */
	ILinkQueryPage findLinksBySource(IReference source) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The links whose target is the reference. */
	ILinkQueryPage findLinksByTarget(IReference target) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The links of a link type that is no longer registered. */
	com.ibm.team.links.common.ILinkCollection findUnregisteredLinks(String linkTypeId) throws com.ibm.team.repository.common.TeamRepositoryException;

	default com.ibm.team.links.common.ILink createLink(String linkTypeId, com.ibm.team.links.common.IReference source, com.ibm.team.links.common.IReference target) {
		return null;
	}
}
