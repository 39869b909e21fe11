// Stand-in for the host platform's IItemValidator: checks a value of a property against the property's
// storage limit; a string longer, in UTF-8 bytes, than its column allows gives an
// IStringSizeConstraintErrorStatus. The limits are those of the column kinds: summaries are medium
// strings (32 KiB), other string properties (description, comment content) large strings (1 MiB).
package com.ibm.team.repository.common.validation;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.team.repository.common.IType;

public interface IItemValidator {

	int MEDIUM_STRING_BYTES = 32768;
	int LARGE_STRING_BYTES = 1048576;

	IItemValidator INSTANCE = new IItemValidator() {
		public IStatus validateAttribute(final IType type, final String propertyName, Object value) {
			if (!(value instanceof String))
				return Status.OK_STATUS;
			final int size = ((String) value).getBytes(StandardCharsets.UTF_8).length;
			final int max = "summary".equals(propertyName) ? MEDIUM_STRING_BYTES : LARGE_STRING_BYTES; //$NON-NLS-1$
			if (size <= max)
				return Status.OK_STATUS;
			class SizeError extends Status implements IStringSizeConstraintErrorStatus {
				SizeError() {
					super(IStatus.ERROR, "com.ibm.team.repository.common", type.getName() + '.' + propertyName + ": " + size + " > " + max + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}

				public String[] getPropertyPath() {
					return new String[] { propertyName };
				}

				public int getCurrentSizeInBytes() {
					return size;
				}

				public int getMaxSize() {
					return max;
				}
			}
			return new SizeError();
		}
	};

	/** OK, or an IStringSizeConstraintErrorStatus where the value is too long for the property. */
	IStatus validateAttribute(IType type, String propertyName, Object value);
}
