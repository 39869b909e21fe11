// Stand-in for the host platform's StringSizeConstraintErrorStatus: the error status that item validation gives for a string property longer than its column allows.
package com.ibm.team.repository.common.internal.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus;

public class StringSizeConstraintErrorStatus extends Status implements IStringSizeConstraintErrorStatus {

	private final String[] fPropertyPath;
	private final int fCurrentSizeInBytes;
	private final int fMaxSize;

	public StringSizeConstraintErrorStatus(String[] propertyPath, int currentSizeInBytes, int maxSize) {
		super(IStatus.ERROR, "com.ibm.team.repository.common", String.join(".", propertyPath) + ": " + currentSizeInBytes + " > " + maxSize); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		fPropertyPath = propertyPath;
		fCurrentSizeInBytes = currentSizeInBytes;
		fMaxSize = maxSize;
	}

	public String[] getPropertyPath() {
		return fPropertyPath;
	}

	public int getCurrentSizeInBytes() {
		return fCurrentSizeInBytes;
	}

	public int getMaxSize() {
		return fMaxSize;
	}
}
