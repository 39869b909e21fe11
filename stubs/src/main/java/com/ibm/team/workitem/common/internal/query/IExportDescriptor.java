// Stand-in for the host platform's IExportDescriptor: describes one export format that clients can ask query results in.
package com.ibm.team.workitem.common.internal.query;

public interface IExportDescriptor {

	String getId();

	String getContentType();

	String getExtension();

	String getDescription();

	boolean isColumnsSupported();
}
