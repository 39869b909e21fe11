// Stand-in for the host platform's work item model: the stored form of a comment, its content kept as XML text; an EMF object of the model's Comment class.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.workitem.common.model.IComment;
import java.sql.Timestamp;
import com.ibm.team.repository.common.UUID;

public class Comment extends com.ibm.team.repository.common.model.Helper implements IComment {

	private String fContent;

	public Comment(String content) {
		fContent = content;
	}

	/** The content as XML text. */
	public String getContent() {
		return fContent;
	}

	public void setContent(String content) {
		fContent = content;
	}

	public com.ibm.team.repository.common.IContributorHandle getCreator() {
		return fCreator;
	}

	public com.ibm.team.foundation.common.text.XMLString getHTMLContent() {
		return com.ibm.team.foundation.common.text.XMLString.createFromXMLText(fContent);
	}

	private Timestamp fCreationDate;

	public Object setCreationDate(Timestamp arg0) {
		fCreationDate = arg0;
		return null;
	}

	public java.sql.Timestamp getCreationDate() {
		return fCreationDate;
	}

	private UUID fInternalId = UUID.generate();

	/** The id of the comment within its work item. */
	public UUID getInternalId() {
		return fInternalId;
	}

	private com.ibm.team.repository.common.IContributorHandle fCreator;

	public void setCreator(com.ibm.team.repository.common.IContributorHandle creator) {
		fCreator = creator;
	}

	public void setInternalId(UUID arg0) {
		fInternalId = arg0;
	}

	/** A comment is an EMF object of the work item model's Comment class. */
	@Override
	public org.eclipse.emf.ecore.EClass eClass() {
		return ModelPackage.eINSTANCE.getComment();
	}

	/** The value of a feature of the Comment class, read from this comment. */
	@Override
	public Object eGet(org.eclipse.emf.ecore.EStructuralFeature feature, boolean resolve) {
		switch (feature.getName()) {
		case "content": return fContent; //$NON-NLS-1$
		case "creator": return fCreator; //$NON-NLS-1$
		case "creationDate": return fCreationDate; //$NON-NLS-1$
		default: return super.eGet(feature, resolve);
		}
	}
}
