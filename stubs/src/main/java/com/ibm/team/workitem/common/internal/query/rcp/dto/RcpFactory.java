// Stand-in for the host platform's RcpFactory (query DTOs): creates the plain beans that carry query results, group counts and export descriptors to clients.
package com.ibm.team.workitem.common.internal.query.rcp.dto;

public class RcpFactory {

	public static final RcpFactory eINSTANCE = new RcpFactory();

	public Result createResult() {
		return new Result();
	}

	public ResultPage createResultPage() {
		return new ResultPage();
	}

	public GroupCount createGroupCount() {
		return new GroupCount();
	}

	public ExportDescriptor createExportDescriptor() {
		return new ExportDescriptor();
	}
}
