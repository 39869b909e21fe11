// Stand-in for the host platform's TemplateErrorInfo: one error found while evaluating an e-mail template, with its kind and place.
package com.ibm.team.workitem.common.internal.emailtemplates;

public class TemplateErrorInfo {
	public enum ExceptionType {
		INVALID_REFERENCE, METHOD_INVOCATION_EXCEPTION, PARSE_ERROR, IO_EXCEPTION, EXCEPTION
	}

	private final ExceptionType fType;
	private int fColumn;
	private int fRow;
	private String fInfo;

	public TemplateErrorInfo(ExceptionType type) {
		fType = type;
	}

	public ExceptionType getType() {
		return fType;
	}

	public int getColumn() {
		return fColumn;
	}

	public void setColumn(int column) {
		fColumn = column;
	}

	public int getRow() {
		return fRow;
	}

	public void setRow(int row) {
		fRow = row;
	}

	public String getInfo() {
		return fInfo;
	}

	public void setInfo(String info) {
		fInfo = info;
	}
}
