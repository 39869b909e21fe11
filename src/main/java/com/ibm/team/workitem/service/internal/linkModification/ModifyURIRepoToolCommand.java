/*
 * Performs a find-and-replace on the URIs of link ends for one work item link type, as an offline
 * repository tool. execute stops on a missing database, a failed login or a component version
 * mismatch, and otherwise runs findReplaceURIComponents between login and logout. That method
 * pages through all links of the given type and passes each URI end to replaceUri, which builds a
 * replacement reference or returns null. Changes are collected on a working copy of the link.
 * Links with at least one changed end go to saveLink, which logs the before and after values and
 * then stores the working copy.
 */
package com.ibm.team.workitem.service.internal.linkModification;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.internal.Messages;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

/**
 * Repository tool that allows a user to change the URIs of IURIReference items.
 * 
 */
public class ModifyURIRepoToolCommand extends LocalRepositoryCommand {

	/**
	 * Exit codes of execute; 0 comes from findReplaceURIComponents after a full run.
	 */
	private final static int RC_DATABASE_DOES_NOT_EXIST = 2;
	private final static int RC_FAILED_TO_LOGIN = 3;
	private final static int RC_COMPONENT_VERSION_MISMATCH = 4;
	private final static int RC_INVALID_LINK_TYPE = 5;
	
	private static final String LINKTYPEID_ARGUMENT = "linkTypeId";
	private static final String FIND_ARGUMENT = "find";
	private static final String REPLACE_ARGUMENT = "replace";
	
	@Override
	protected int execute() throws Exception {

		// This is set before the service registry starts and before any database check.
		setDoNotStartServerOnVersionMismatchError();
		TeamServiceRegistry.INSTANCE.start();

		if (!databaseExists()) {
			logDatabaseDoesNotExistMessage();
			return RC_DATABASE_DOES_NOT_EXIST;
		}
		
		boolean loginSuccessful = false;
		
		try {
	
			loginSuccessful = login();
			if (!loginSuccessful) {
				return RC_FAILED_TO_LOGIN;
			}
	
			// Validation runs after login, and a mismatch still passes through the finally block,
			// which logs out.
			if (!validateInstalledComponents()) {
				return RC_COMPONENT_VERSION_MISMATCH;
			}		
	
			
			return findReplaceURIComponents();
			
		} finally {
			if (loginSuccessful) {
				logout();
			}
		}
		
		
		
	}

	private int findReplaceURIComponents() throws TeamRepositoryException {
		
		String linkTypeId = getParameter(LINKTYPEID_ARGUMENT);
		String find = getParameter(FIND_ARGUMENT);
		String replace = getParameter(REPLACE_ARGUMENT);
		
		// The link type is checked before any service is used, so an unknown id returns code 5
		// without reading any links.
		if (!WorkItemLinkTypes.isValidLinkType(linkTypeId)) {
			logError(NLS.bind(Messages.getServerString("ModifyURIRepoToolCommand.LINKTYPE"), linkTypeId, new Object[0])); //$NON-NLS-1$
			return RC_INVALID_LINK_TYPE;
		}		
		
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
    	IReferenceFactory refFactory = linkServiceLibrary.referenceFactory();
		ILinkQueryPage linksPage = linkServiceLibrary.findLinks(new String[] { linkTypeId });
		
		// Counts changed ends rather than links: a link whose source and target both match adds 2.
		int totalUrisUpdated = 0;
		
		
		for (; linksPage != null; linksPage = linksPage.next()) {
			
			ILinkCollection linkCollection = linksPage.getLinks();
			for (Iterator<ILink> iterator = linkCollection.iterator(); iterator.hasNext();) {
					
				ILink link = iterator.next();
				// Changes go onto the working copy while link keeps its stored values, which
				// saveLink compares against for its before and after log lines.
				AuditableLink linkWorkingCopy = (AuditableLink)link.getWorkingCopy();
				
				boolean needsUpdate = false;
				
		        // Each end is cast to IURIReference only after isURIReference is checked, so ends
		        // of other types are skipped.
		        if (link.getSourceRef().isURIReference()) {
		        	IURIReference sourceRef= (IURIReference) link.getSourceRef();
		        	IURIReference replacementRef = replaceUri(refFactory, sourceRef, find, replace);
		        	if (replacementRef != null) {
		        		linkWorkingCopy.setSourceRef(replacementRef);
		        		totalUrisUpdated++;
		        		needsUpdate = true;
		        	}
		        }
		    
		        
		        if (link.getTargetRef().isURIReference()) {
		        	IURIReference targetRef= (IURIReference) link.getTargetRef();
		        	IURIReference replacementRef = replaceUri(refFactory, targetRef, find, replace);
		        	if (replacementRef != null) {
		        		linkWorkingCopy.setTargetRef(replacementRef);
		        		totalUrisUpdated++;
		        		needsUpdate = true;
		        	}
		        }
		        
		        // Links with no matching end are never saved.
		        if (needsUpdate) {
		        	saveLink(linkServiceLibrary, (AuditableLink)link, linkWorkingCopy);
		        }
			}
		}

        logInfo(NLS.bind(Messages.getServerString("ModifyURIRepoToolCommand.TOTAL_LINKS_MODIFIED"), Integer.valueOf(totalUrisUpdated), new Object[0])); //$NON-NLS-1$

		
		return 0;
	}

	private IURIReference replaceUri(IReferenceFactory refFactory, IURIReference currentUriRef, String find, String replace) {
		
		String uri = currentUriRef.getURI().toString();
		
		// null tells the caller to leave this end unchanged.
		if (!uri.contains(find)) {
			return null;
		}
		
		uri = uri.replace(find, replace);
		
		try {
			// The original reference's comment is carried over onto the new reference.
			return refFactory.createReferenceFromURI(new URI(uri), currentUriRef.getComment());
		} catch (URISyntaxException e) {
			// An edited string that is not a valid URI is logged with the replace text and returns
			// null, so this end stays as it was while the other end can still be updated.
			logError(NLS.bind(Messages.getServerString("ModifyURIRepoToolCommand.INVALID_URI_REPLACEMENT"), replace, new Object[0])); //$NON-NLS-1$
			return null;
		}
	}
	
	 
    private void saveLink(ILinkServiceLibrary linkServiceLibrary, AuditableLink databaseLink, AuditableLink workingLink) throws TeamRepositoryException {

    	
    	//source
        IReference databaseSourceRef = databaseLink.getSourceRef();
        IReference workingSourceRef = workingLink.getSourceRef();

    	if ((databaseSourceRef.getComment() != null) && (databaseSourceRef.getComment().length() != 0))
        	logExtraInfo(NLS.bind(Messages.getServerString("ModifyURIRepoToolCommand.SOURCE_OBJECT_COMMENT"), databaseSourceRef.getComment(), new Object[0])); //$NON-NLS-1$        
    		
    	// The before and after lines appear only when the URI text differs; the working end is
    	// cast as a URI reference because it is either the original URI end or a replacement
    	// created from a URI.
    	if (databaseSourceRef.isURIReference() && !((IURIReference)databaseSourceRef).getURI().toString().equals(((IURIReference)workingSourceRef).getURI().toString())) {	
			logExtraInfo(NLS.bind(Messages.getServerString("ModifyURIRepoToolCommand.SOURCE_URI_BEFORE"), ((IURIReference)databaseSourceRef).getURI().toString(), new Object[0])); //$NON-NLS-1$
			logExtraInfo(NLS.bind(Messages.getServerString("ModifyURIRepoToolCommand.SOURCE_URI_AFTER"), ((IURIReference)workingSourceRef).getURI().toString(), new Object[0])); //$NON-NLS-1$        	
        }

        //target
        IReference databaseTargetRef = databaseLink.getTargetRef();
        IReference workingTargetRef = workingLink.getTargetRef();
    
    	// Comments are logged whenever present and non-empty, even for an end whose URI did not
    	// change.
    	if ((databaseTargetRef.getComment() != null) && (databaseTargetRef.getComment().length() != 0))
        	logExtraInfo(NLS.bind(Messages.getServerString("ModifyURIRepoToolCommand.TARGET_OBJECT_COMMENT"), databaseTargetRef.getComment(), new Object[0])); //$NON-NLS-1$        
    		
    	if (databaseTargetRef.isURIReference() && !((IURIReference)databaseTargetRef).getURI().toString().equals(((IURIReference)workingTargetRef).getURI().toString())) {	
			logExtraInfo(NLS.bind(Messages.getServerString("ModifyURIRepoToolCommand.TARGET_URI_BEFORE"), ((IURIReference)databaseTargetRef).getURI().toString(), new Object[0])); //$NON-NLS-1$
			logExtraInfo(NLS.bind(Messages.getServerString("ModifyURIRepoToolCommand.TARGET_URI_AFTER"), ((IURIReference)workingTargetRef).getURI().toString(), new Object[0])); //$NON-NLS-1$        	
        }
        
    	// Only the working copy is saved; the stored link passed in is used just for the log
    	// output.
    	linkServiceLibrary.saveLink(workingLink);
	}

}
