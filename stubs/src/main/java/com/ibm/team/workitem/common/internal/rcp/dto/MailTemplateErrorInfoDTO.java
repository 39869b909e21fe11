// Stand-in for the host platform's MailTemplateErrorInfoDTO: carries one error of a rendered template, with its place and kind.
package com.ibm.team.workitem.common.internal.rcp.dto;

public class MailTemplateErrorInfoDTO {

	private int fLine;
	private int fColumn;
	private String fExceptionType;
	private String fAdditionalInfo;

	public int getLine() { return fLine; }
	public void setLine(int line) { fLine = line; }
	public int getColumn() { return fColumn; }
	public void setColumn(int column) { fColumn = column; }
	public String getExceptionType() { return fExceptionType; }
	public void setExceptionType(String exceptionType) { fExceptionType = exceptionType; }
	public String getAdditionalInfo() { return fAdditionalInfo; }
	public void setAdditionalInfo(String additionalInfo) { fAdditionalInfo = additionalInfo; }
}
