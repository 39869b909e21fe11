// Stand-in for the host platform's ColumnHeaderDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;

public abstract class ColumnHeaderDTO {

	public void setAttributeId(String arg0) {
		}

	public void setAttributeType(String arg0) {
		}

	public void setLabel(String arg0) {
		}

	public void setIsOrderable(boolean arg0) {
		}

	public void setAlignment(String arg0) {
		}

	public void setIconOnly(boolean arg0) {
		}

	public void setLabelOnly(boolean arg0) {
		}

	public void setWidth(String arg0) {
		}

	public void setColor(String arg0) {
		}

	public void setInfo(LinkTypeDTO arg0) {
		}
}
