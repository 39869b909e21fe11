// Stand-in for the host platform's ValidationResultDTO: whether a value is valid and, where it is too long, by how much.
package com.ibm.team.workitem.common.internal.validation.dto;

public class ValidationResultDTO {

	private boolean fValid;
	private long fExceededSizeInBytes;
	private int fMaxSizeInBytes;
	private String fValidatedValue;

	public boolean isValid() {
		return fValid;
	}

	public void setValid(boolean valid) {
		fValid = valid;
	}

	public long getExceededSizeInBytes() {
		return fExceededSizeInBytes;
	}

	public void setExceededSizeInBytes(long exceededSizeInBytes) {
		fExceededSizeInBytes = exceededSizeInBytes;
	}

	public int getMaxSizeInBytes() {
		return fMaxSizeInBytes;
	}

	public void setMaxSizeInBytes(int maxSizeInBytes) {
		fMaxSizeInBytes = maxSizeInBytes;
	}

	public String getValidatedValue() {
		return fValidatedValue;
	}

	public void setValidatedValue(String validatedValue) {
		fValidatedValue = validatedValue;
	}
}
