/*
 * Holds a work item template's handle data together with its XML content and keeps the two in
 * step. When content is present, setting the id, name or description first rewrites the matching
 * element in the XML and only then updates the handle field. If the XML cannot be read or
 * rewritten, the error is logged and the handle field keeps its old value.
 */
package com.ibm.team.workitem.service.internal.template;

import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.internal.identifiers.IPublicAttribute;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateHandle;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.template.ITemplateAttributeIdentifiers;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;
import com.ibm.team.workitem.common.template.IWorkItemTemplateDescriptor;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.io.IOException;
import java.io.StringReader;

import org.eclipse.core.runtime.CoreException;

public class WorkItemTemplate extends WorkItemTemplateHandle implements IWorkItemTemplate {
	
	/**
	 * Null means the template has no content, and the setters then change only the handle fields.
	 */
	private String fXml;

	public WorkItemTemplate(String id, IProjectAreaHandle projectArea) {
		super(id, projectArea);
	}
	
	public WorkItemTemplate(IWorkItemTemplateDescriptor desc) {
		super(desc);
	}
	
	@Override
	public void setId(String identifier) {
		if (hasContent()) {
			try {
				// Runs before super.setId, so an exception here skips the handle update and the id
				// stays consistent with the XML.
				updateContent(ITemplateAttributeIdentifiers.IDENTIFIER, identifier, getContent());
				super.setId(identifier);
			} catch (IOException ex) {
				WorkItemServicePlugin.getDefault().log(ex.getMessage(), ex);
			} catch (CoreException ex) {
				WorkItemServicePlugin.getDefault().log(ex.getMessage(), ex);
			}
		} else {
			super.setId(identifier);
		}
	}

	@Override
	public void setName(String name) {
		if (hasContent()) {
			try {
				updateContent(ITemplateAttributeIdentifiers.NAME, name, getContent());
				super.setName(name);
			} catch (IOException ex) {
				WorkItemServicePlugin.getDefault().log(ex.getMessage(), ex);
			} catch (CoreException ex) {
				WorkItemServicePlugin.getDefault().log(ex.getMessage(), ex);
			}
		} else {
			super.setName(name);
		}
	}

	@Override
	public void setDescription(String description) {
		if (hasContent()) {
			try {
				updateContent(ITemplateAttributeIdentifiers.DESCRIPTION, description, getContent());
				super.setDescription(description);
			} catch (IOException ex) {
				WorkItemServicePlugin.getDefault().log(ex.getMessage(), ex);
			} catch (CoreException ex) {
				WorkItemServicePlugin.getDefault().log(ex.getMessage(), ex);
			}
		} else {
			super.setDescription(description);
		}
	}

	@Override
	public void setOwner(IContributorHandle owner) {
		super.setOwner(owner);
	}

	public void setContent(String xml) {	
		fXml = xml;
	}
	
	public String getContent() {
		return fXml;	
	}
	
	public boolean hasContent() {
		if (fXml != null)
			return true;
		
		return false;
	}

	private void updateContent(final Identifier<IPublicAttribute> attributeID, final String attributeValue, String templateContent) throws IOException, CoreException {
		// With a null value and present content, the XML is left as is, while the caller still
		// passes null to the superclass setter.
		if (attributeID == null || attributeValue == null || templateContent == null)
			return;

		// replace the text of the first child whose type ends with the attribute identifier
		XMLMemento memento = XMLMemento.createReadRoot(new StringReader(templateContent));
		IMemento[] children = memento.getChildren();
		if (children != null) {
			for (IMemento cur : children) {
				// Matching is by suffix, and only the first matching child is changed; with no
				// match the XML is reserialized without edits.
				if (cur.getType().endsWith(attributeID.getStringIdentifier())) {
					cur.putTextData(attributeValue);
					break;
				}
			}
		}
		
		// Replaces fXml with the rewritten document.
		setContent(memento.asXMLString());
	}

}
