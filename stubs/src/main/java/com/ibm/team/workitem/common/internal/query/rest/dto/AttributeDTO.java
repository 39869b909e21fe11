// Stand-in for the host platform's AttributeDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public abstract class AttributeDTO {

	public void setLabel(String arg0) {
		}

	public void setId(String arg0) {
		}

	public void setAttributeTypeId(String arg0) {
		}

	public void setExternalId(String arg0) {
		}

	public void setIsEnumeration(boolean arg0) {
		}

	public Object getDependentAttributes() {
		return null;
	}

	public void setNullValue(Object arg0) {
		}

	public void setImageURL(String arg0) {
		}

	public void setIsLink(boolean arg0) {
		}

	public Object getValueProvider() {
		return null;
	}

	public void setHasValueSet(Object arg0) {
		}

	public void setHasNullValue(Object arg0) {
		}
}
