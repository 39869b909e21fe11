// Stand-in for the host platform's repository: an item or state that the store does not hold.
package com.ibm.team.repository.common;

public class ItemNotFoundException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public ItemNotFoundException(String message) {
		super(message);
	}

	public ItemNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public ItemNotFoundException(Throwable cause) {
		super(cause);
	}

	/** The item that the handle names is not found. */
	public ItemNotFoundException(IItemHandle handle) {
		super("Item not found: " + handle.getItemType().getName() + ' ' + handle.getItemId().getUuidValue()); //$NON-NLS-1$
	}
}
