// Stand-in for the host platform's ExportDescriptor: one export format (id, content type, file extension) as sent to clients.
package com.ibm.team.workitem.common.internal.query.rcp.dto;

import com.ibm.team.workitem.common.internal.query.IExportDescriptor;

public class ExportDescriptor implements IExportDescriptor {

	private String fId;
	private String fContentType;
	private String fExtension;
	private String fDescription;
	private boolean fColumnsSupported;

	public String getId() {
		return fId;
	}

	public void setId(String id) {
		fId = id;
	}

	public String getContentType() {
		return fContentType;
	}

	public void setContentType(String contentType) {
		fContentType = contentType;
	}

	public String getExtension() {
		return fExtension;
	}

	public void setExtension(String extension) {
		fExtension = extension;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	public boolean isColumnsSupported() {
		return fColumnsSupported;
	}

	public void setColumnsSupported(boolean columnsSupported) {
		fColumnsSupported = columnsSupported;
	}
}
