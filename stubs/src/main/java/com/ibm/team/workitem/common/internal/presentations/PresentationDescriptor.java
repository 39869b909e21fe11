// Stand-in for the host platform's PresentationDescriptor: one presentation of a section (a kind, or an attribute shown by its type's default kind).
package com.ibm.team.workitem.common.internal.presentations;

import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.Identifier;

public class PresentationDescriptor extends AbstractPresentationDescriptor {
	private final String fKind;
	private final Identifier<IAttribute> fAttributeId;
	private final String fLabel;
	private final String fDescription;

	public PresentationDescriptor(String elementId, String kind, Identifier<IAttribute> attributeId, String label, String description) {
		super(elementId);
		fKind = kind;
		fAttributeId = attributeId;
		fLabel = label;
		fDescription = description;
	}

	public String getKind() {
		return fKind;
	}

	public Identifier<IAttribute> getAttributeId() {
		return fAttributeId;
	}

	public String getLabel() {
		return fLabel;
	}

	public String getDescription() {
		return fDescription;
	}
}
