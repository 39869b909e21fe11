/*
 * Stores work item templates in a project area's process specification. Each template becomes one
 * element in the "com.ibm.team.workitem.configuration.templates" configuration data, and its XML
 * body is kept as a process attachment at "/workitemtemplates/<id>.xml". Every write builds a
 * fresh ProcessSpecificationStore, queues adds or deletes on it, and applies them with a single
 * commitChanges call. Reads resolve the project area's process, collect the element identifiers,
 * fetch each attachment as UTF-8 text and parse it with XMLTemplateParser. The same identifier set
 * drives the duplicate check on add and the numbering of new identifiers.
 */
package com.ibm.team.workitem.service.internal.template;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.template.xml.IllegalFormatException;
import com.ibm.team.workitem.service.internal.template.xml.XMLTemplateParser;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;
import com.ibm.team.workitem.common.template.IWorkItemTemplateHandle;
import com.ibm.team.workitem.common.template.TemplateStorageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

/**
 * Implements manipulation of stored (and valid) WorkItem templates via ProcessSpecificationStore.
 */

public class TemplateProcessSpecificationStore implements IWorkItemTemplateStore {
	
	/**
	 * Prefix for the element's "content" value; together with the storage path and extension it
	 * gives, for id "T1", "processattachment:/workitemtemplates/T1.xml", which names the same
	 * attachment that addTemplates stores.
	 */
	public final static String WORKITEM_TEMPLATE_URI_HEADER = "processattachment:";
	public final static String WORKITEM_TEMPLATES_STORAGE_PATH = "/workitemtemplates/";
	public final static String WORKITEM_TEMPLATE_ATTACHMENT_EXTENSION = ".xml";

	private final IWorkItemCommon fItemCommon;
	private final IProjectAreaHandle fProjectAreaHandle;
	private final IProcessServerService fProcService;
	private final IContentService fContService;
	
	public TemplateProcessSpecificationStore(IProjectAreaHandle projectAreaHandle,
			IProcessServerService procService, IContentService contService, 
			IWorkItemCommon itemCommon) throws TeamRepositoryException {
		// Only itemCommon is checked here; the other services are kept as given and are first used
		// when a store method runs.
		Assert.isNotNull(itemCommon);
		fProjectAreaHandle = projectAreaHandle;
		fProcService = procService;
		fContService = contService;
		fItemCommon = itemCommon;
	}
	
	private IProjectArea fetchProjectArea() throws TeamRepositoryException {
		// Resolves the full project area on every call, so each write works on the area's state at
		// that moment.
		return (IProjectArea)fItemCommon.getAuditableCommon().resolveAuditable(
					fProjectAreaHandle, ItemProfile.PROJECT_AREA_FULL, null);
	}

	private IAuditableCommonProcess fetchAuditableProcess() throws TeamRepositoryException {
		return fItemCommon.getAuditableCommon().getProcess(fProjectAreaHandle, null);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.template.IWorkItemTemplateStore#addTemplate(com.ibm.team.workitem.common.template.IWorkItemTemplate, boolean)
	 */
	public void addTemplate(IWorkItemTemplate template, boolean overwrite)
			throws TeamRepositoryException {
		// A single template goes through the batch path, so it gets the same duplicate check and
		// single commit.
		Assert.isNotNull(template);
		addTemplates(Collections.singletonList(template), overwrite);
	}

	public void addTemplates(List<IWorkItemTemplate> templates,
			boolean overwrite) throws TeamRepositoryException {
		Assert.isNotNull(templates);
		// Existing identifiers are read once, before any change is queued.
		Set<String> templateIdentifiers = new HashSet<String>(getTemplateIdentifiers());
		IProjectArea projectArea = fetchProjectArea();
		ProcessSpecificationStore store = new ProcessSpecificationStore(
				projectArea, getSpecificationDataIdentifier(), 
				getSpecificationDataNamespace(), getAttributeName(), fProcService, fContService);
		for(IWorkItemTemplate template:templates) {
			Assert.isNotNull(template.getContent());
			String templateId = template.getId();
			// With overwrite false, an identifier that already exists, or that appeared earlier in
			// the same list, throws; commitChanges is then never reached by this call.
			if(templateIdentifiers.contains(templateId) && !overwrite)
				throw new TemplateStorageException(Messages.getString("TemplateProcessSpecificationStore.ERROR_TEMPLATE_ID_EXISTS")); //$NON-NLS-1$
			// The element holds only metadata and a content reference; the template body is passed
			// separately as the attachment.
			String elementContent = createSpecificationElement(template);
			store.addSpecificationElement(
					templateId, elementContent, getSpecificationAttachmentStoragePath(templateId), template.getContent());
			// Recording the id makes a second template with the same id in this list count as a
			// duplicate.
			templateIdentifiers.add(templateId);
		}
		store.commitChanges();
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.template.IWorkItemTemplateStore#deleteTemplate(java.lang.String)
	 */
	public void deleteTemplate(String identifier)
			throws TeamRepositoryException {
		Assert.isNotNull(identifier);
		deleteTemplates(Collections.singletonList(identifier));
	}
	
	public void deleteTemplates(List<String> identifiers) throws TeamRepositoryException {
		// A null list returns without resolving the project area or committing anything.
		if(identifiers == null) return;
		IProjectArea projectArea = fetchProjectArea();
		ProcessSpecificationStore store = new ProcessSpecificationStore(
				projectArea, getSpecificationDataIdentifier(), 
				getSpecificationDataNamespace(), getAttributeName(),
				fProcService, fContService);
		for(String identifier:identifiers) {
			// Each identifier removes both its element and its attachment at the path derived from
			// that identifier.
			store.deleteSpecificationElement(identifier, getSpecificationAttachmentStoragePath(identifier));
		}
		store.commitChanges();
	}
	
	private String getSpecificationAttachment(
			String identifier) throws TeamRepositoryException {
		String attachmentPath = getSpecificationAttachmentStoragePath(identifier);
		// The path must match the one used when adding, or the attachment is not found.
		IProcessAttachment attmnt = 
			fetchAuditableProcess().getProcessAttachment(
				attachmentPath, null);
		// No attachment at the path yields null, which loadTemplate returns unchanged.
		if(attmnt != null) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			fContService.retrieveContent(
					attmnt.getContent(), outStream);		
			try {
				return outStream.toString("UTF-8"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException ex) {
				throw new TeamRepositoryException(ex, ex.getLocalizedMessage());
			}
		} else 
			return null;		
	}	

	private Set<String> getSpecificationElementIdentifiers() throws TeamRepositoryException {
		Set<String> result = new HashSet<String>();
		// Reads the identifier attribute from each element; the result is empty when the
		// configuration data or its elements are absent.
		IProcessConfigurationData confData = fetchAuditableProcess().
				findProcessConfiguration(getSpecificationDataIdentifier(), null);
		if(confData != null) {
			IProcessConfigurationElement elems[] = confData.getElements();
			if(elems != null) {
				for(int idx = 0;idx < elems.length;idx++) {
					String cur = elems[idx].getAttribute(getAttributeName());
					// Elements with a missing or empty identifier attribute are skipped, and
					// repeated identifiers collapse in the set.
					if(cur != null && cur.length() > 0) {
						result.add(cur);						
					}					
				}
				return result;				
			}
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.template.IWorkItemTemplateStore#loadTemplate(java.lang.String)
	 */
	public String loadTemplate(String id) throws TeamRepositoryException {
		return getSpecificationAttachment(id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.template.IWorkItemTemplateStore#getTemplates()
	 */
	public Set<IWorkItemTemplateHandle> getTemplates() throws TeamRepositoryException {
		return getValidTemplates(false);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.template.IWorkItemTemplateStore#getAvailableTemplates()
	 */
	public Set<IWorkItemTemplateHandle> getAvailableTemplates() throws TeamRepositoryException {
		return getValidTemplates(true);
	}
	
	public Set<IWorkItemTemplateHandle> getValidTemplates(boolean ignoreInvalidTemplates) throws TeamRepositoryException {
		Set<IWorkItemTemplateHandle> result = new HashSet<IWorkItemTemplateHandle>();
		XMLTemplateParser parser = new XMLTemplateParser(fProjectAreaHandle,fItemCommon);
		// Templates are listed from the elements, and an element whose attachment is missing is
		// skipped without error.
		for(String curId:getSpecificationElementIdentifiers()) {
			String curXML = loadTemplate(curId);
			if(curXML != null) {
				IWorkItemTemplate curTemplate = null;
				try {
					curTemplate = parser.parseTemplate(curXML);
				}
				catch(IllegalFormatException e) {
					// With ignoreInvalidTemplates true a malformed template is left out; with
					// false the first parse failure aborts the whole listing.
					if(!ignoreInvalidTemplates)
						throw e;
				}
				if(curTemplate != null)
					result.add(curTemplate);				
			}
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.template.IWorkItemTemplateStore#getTemplateIdentifiers()
	 */
	public Set<String> getTemplateIdentifiers() throws TeamRepositoryException {
		return getSpecificationElementIdentifiers();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.template.IWorkItemTemplateStore#getValidTemplateIdentifier()
	 */
	public String getValidTemplateIdentifier()
			throws TeamRepositoryException {		
		// New identifiers use the prefix plus one more than the highest numeric suffix found: ids
		// ending in 3 and 7 give suffix 8, and no matching ids give suffix 1.
		List<Integer> existingIDs = new ArrayList<Integer>();
		for(String cur:getTemplateIdentifiers()) {
			if(cur.startsWith("com.ibm.team.workitem.template")) { //$NON-NLS-1$
				String tail = cur.substring("com.ibm.team.workitem.template".length()); //$NON-NLS-1$
				// A suffix that is not a decimal integer makes Integer.parseInt throw
				// NumberFormatException out of this method.
				existingIDs.add(Integer.parseInt(tail));				
			}
		}
		int max = 0;
		if(!existingIDs.isEmpty()) {
			max = existingIDs.get(0);
			int len = existingIDs.size();
			for(int idx = 1;idx < len;idx++)
				max = Math.max(max, existingIDs.get(idx));
		}
		return "com.ibm.team.workitem.template"+String.valueOf(max+1); //$NON-NLS-1$
	}
	
	private String getSpecificationAttachmentStoragePath(String identifier) {
		// For id "T1" this returns "/workitemtemplates/T1.xml".
		return WORKITEM_TEMPLATES_STORAGE_PATH+identifier+WORKITEM_TEMPLATE_ATTACHMENT_EXTENSION;		
	}

	private String getAttributeName() {
		// The same attribute name is written into each element and read back when listing
		// identifiers, so both sides must agree.
		return "identifier"; //$NON-NLS-1$
	}

	private String getSpecificationDataIdentifier() {
		return "com.ibm.team.workitem.configuration.templates"; //$NON-NLS-1$;
	}
	
	private String getSpecificationDataNamespace() {
		return "http://com.ibm.team.workitem/templates"; //$NON-NLS-1$
	}

	private String createSpecificationElement(
			IWorkItemTemplate template) throws TeamRepositoryException {
		// Builds a template element carrying the id, name, description and the attachment URI of
		// the body.
		XMLMemento memento = XMLMemento.createWriteRoot("template"); //$NON-NLS-1$
		memento.putString(getAttributeName(), template.getId());
		memento.putString("name", template.getName()); //$NON-NLS-1$
		memento.putString("description", template.getDescription()); //$NON-NLS-1$
		memento.putString("content", WORKITEM_TEMPLATE_URI_HEADER+ //$NON-NLS-1$
				WORKITEM_TEMPLATES_STORAGE_PATH+template.getId()+
				WORKITEM_TEMPLATE_ATTACHMENT_EXTENSION);		
		String elementContent = null;	
		try {
			elementContent = memento.asXMLString();
			// Any text before the first "<template" is dropped, and a newline plus indent(4) is
			// prepended so the element can sit nested inside the specification.
			elementContent = "\n"+ProcessSpecificationStore.indent(4)+ //$NON-NLS-1$
				elementContent.substring(elementContent.indexOf("<template")); //$NON-NLS-1$
		} catch(IOException ex) {
			throw new TeamRepositoryException(ex);
		}
		return elementContent;
	}

}
