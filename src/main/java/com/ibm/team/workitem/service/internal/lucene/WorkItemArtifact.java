/*
 * Wraps one work item as a full-text artifact. The constructor resolves the item at its full
 * profile, unless it is already loaded that way, and loadFields then computes every indexed value
 * once, which the getters return. Name, content, tags and meta each join the text of those
 * attributes whose full-text kind matches and which the item has. When the mapping service has
 * mappings, the text comes from a copy of the item with URLs rewritten, leaving the stored item
 * unchanged. Container id, container context and language are always null.
 */
package com.ibm.team.workitem.service.internal.lucene;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IModified;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.AttributeServerLabelProviderFactory;
import com.ibm.team.workitem.service.internal.IServerLabelProvider;
import com.ibm.team.workitem.service.internal.urlrewriter.WorkItemURLRewriter;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class WorkItemArtifact implements IInformationArtifact, IModified {

	private URIReference fId;
	private String fName;
	private UUID fContext;
	private UUID fOwner;
	private String fContent;
	private String fTags;
	private String fMeta;
	private long fModified;
	private IWorkItem fWorkItem;
	
	public WorkItemArtifact(IWorkItemHandle workitem, IWorkItemServer workItemServer, IJPIMappingService jpiMappingService) throws TeamRepositoryException {
		try {
			// A handle that is already a full-profile work item is used as is, which saves a
			// repository round trip.
			if(workitem instanceof IWorkItem && IWorkItem.FULL_PROFILE.isMatched((IWorkItem)workitem)){
				fWorkItem = (IWorkItem) workitem;
			} else {
				IAuditableCommon auditableCommon = workItemServer.getAuditableCommon();
				fWorkItem = (IWorkItem) auditableCommon.resolveAuditable(workitem, IWorkItem.FULL_PROFILE, null);
			}
			loadFields(fWorkItem, workItemServer, jpiMappingService);
		} catch (TeamRepositoryException e) {
			// On failure the error is logged and construction fails, so no artifact with
			// null fields is handed out.
			LogFactory.getLog("com.ibm.team.workitem.service").error(e); //$NON-NLS-1$
			throw e;
		}
	}

	public IWorkItem getWorkItem() {
		return fWorkItem;
	}

	private void loadFields(IWorkItem workitem, IWorkItemServer workItemServer, IJPIMappingService jpiMappingService) throws TeamRepositoryException {
		// The rewritten copy feeds the id and all text fields, while getWorkItem still returns the
		// unrewritten fWorkItem.
		workitem = toWorkItemWithJPIs(workitem, jpiMappingService);

		// All attributes of the item's project area are fetched once and filtered four times
		// below, once for each full-text kind.
		List<IAttribute> allAttributes = workItemServer.findAttributes(workitem.getProjectArea(), null);
		IWorkflowInfo workflowInfo = workItemServer.findWorkflowInfo(workitem, null);
		fId = FulltextHelper.createURIReference(workitem, workItemServer);
		fContext = workitem.getContextId();
		fOwner = workitem.getProjectArea().getItemId();
		fName = getText(getAttributesOfKind(workitem, allAttributes, "_name"), workitem, workflowInfo, workItemServer); //$NON-NLS-1$
		fContent = getText(getAttributesOfKind(workitem, allAttributes, "_content"), workitem, workflowInfo, workItemServer); //$NON-NLS-1$
		fTags = getText(getAttributesOfKind(workitem, allAttributes, "_tags"), workitem, workflowInfo, workItemServer); //$NON-NLS-1$
		fMeta = getText(getAttributesOfKind(workitem, allAttributes, "_meta"), workitem, workflowInfo, workItemServer); //$NON-NLS-1$
		// -1 stands for a missing modification time.
		fModified = workitem.modified() != null ? workitem.modified().getTime() : -1;
	}

	public URIReference getId() {
		return fId;
	}
	
	public UUID getContext() {
		return fContext;
	}
	
	public UUID getOwner() {
		return fOwner;
	}
	
	public UUID getContainerContext() {
		// Do nothing
		return null;
	}
	
	public URIReference getContainerId() {
		// Do nothing
		return null;		
	}
	
	public Reader getContent() {
		// A new reader is made on each call, so the content can be read more than once. fContent
		// is never null after loadFields because getText always returns a string.
		return new StringReader(fContent);
	}

	public String getMeta() {
		return fMeta;
	}
	
	public String getName() {
		return fName;
	}
	
	public String getTags() {
		return fTags;
	}
	public String getLanguage() {
		// Do nothing
		return null;
	}
	
	public long modified() {
		return fModified;
	}
	
	
	/**
	 * Get the attributes from the workitem that match the kind string (which must be of the form _...)
	 * @throws TeamRepositoryException
	 */
	private List<IAttribute> getAttributesOfKind(IWorkItem workItem, List<IAttribute> allAttributes, String fullTextKind) throws TeamRepositoryException {
		List<IAttribute> attributesForKind = new ArrayList<IAttribute>();
		for (IAttribute attribute : allAttributes) {
			// An attribute counts only if its full-text kind matches and this work item has that
			// attribute.
			if (fullTextKind.equals(attribute.getFullTextKind())
					&& workItem.hasAttribute(attribute)) {
				attributesForKind.add(attribute);
			}
		}
		return attributesForKind;
	}
	
	/**
	 * @param attributes Must have all been checked!
	 */
	private String getText(List<IAttribute> attributes, IWorkItem workitem, IWorkflowInfo workflowInfo, IWorkItemServer workItemServer) {
		StringBuilder buffer = new StringBuilder();
		
		for (IAttribute attribute : attributes) {
			fillAttributes(buffer, attribute, workitem, workflowInfo, workItemServer);
			
		
			// A space follows each attribute's text so values do not run together. An empty
			// attribute list gives an empty string.
			buffer.append(" "); //$NON-NLS-1$
		}
		return buffer.toString();
	}


	private IWorkItem toWorkItemWithJPIs(IWorkItem workitem, IJPIMappingService jpiMappingService)
			throws TeamRepositoryException {
		
		if (!jpiMappingService.hasMappings()) {
			return workitem;
		}
		
		// The item is copied so the URL rewrite never changes the item returned by getWorkItem.
		IWorkItem newWorkitem = (IWorkItem) EcoreUtil.copy((EObject) workitem);
		new WorkItemURLRewriter().rewriteItemOnSave(jpiMappingService, newWorkitem);
		return newWorkitem;
		
	}


	private void fillAttributes(StringBuilder buffer, IAttribute attribute,
			IWorkItem workitem, IWorkflowInfo workflowInfo, IWorkItemServer workItemServer) {
		// Comments are written as plain text, one per line after a leading newline. Approvals
		// contribute only their descriptor names, separated by spaces.
		if (IWorkItem.COMMENTS_PROPERTY.equals(attribute.getIdentifier())){
			IComment[] comments = workitem.getComments().getContents();
			buffer.append("\n"); //$NON-NLS-1$
			for (int i = 0; i < comments.length; i++) {
				// Plain text of the HTML content
				buffer.append(comments[i].getHTMLContent().getPlainText());

				buffer.append("\n"); //$NON-NLS-1$
			}
			return;
		} 
		if (IWorkItem.APPROVALS_PROPERTY.equals(attribute.getIdentifier())){
			IApprovals approvals = workitem.getApprovals();
			List<IApprovalDescriptor> descriptors = approvals.getDescriptors();
			for (IApprovalDescriptor approvalDescriptor : descriptors) {
				buffer.append(approvalDescriptor.getName());
				buffer.append(" "); //$NON-NLS-1$
			}
			return;
		} 
		// Every other attribute's value is turned into text by a label provider made for that
		// attribute and the item's workflow.
		IServerLabelProvider labelProvider =  AttributeServerLabelProviderFactory.createLabelProvider(attribute, workflowInfo, null, workItemServer);
		buffer.append(labelProvider.getText(workitem.getValue(attribute)));

	
	}
	

}
