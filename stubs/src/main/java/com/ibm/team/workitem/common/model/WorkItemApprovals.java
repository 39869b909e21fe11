// Stand-in for the host platform's work item model: the known approval types and states, found by identifier.
package com.ibm.team.workitem.common.model;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import java.util.Collection;
import java.util.Map;

public class WorkItemApprovals {

	public static final IApprovalType APPROVAL_TYPE = new Value("approval"); //$NON-NLS-1$
	public static final IApprovalType REVIEW_TYPE = new Value("review"); //$NON-NLS-1$
	public static final IApprovalType VERIFICATION_TYPE = new Value("verification"); //$NON-NLS-1$

	public static final IApprovalState PENDING_STATE = new Value("pending"); //$NON-NLS-1$
	public static final IApprovalState APPROVED_STATE = new Value("approved"); //$NON-NLS-1$
	public static final IApprovalState REJECTED_STATE = new Value("rejected"); //$NON-NLS-1$

	private static final Value[] TYPES = { (Value) APPROVAL_TYPE, (Value) REVIEW_TYPE, (Value) VERIFICATION_TYPE };
	private static final Value[] STATES = { (Value) PENDING_STATE, (Value) APPROVED_STATE, (Value) REJECTED_STATE };

	/** The type with this identifier, or null. */
	public static IApprovalType getType(String identifier) {
		return find(TYPES, identifier);
	}

	/** The state with this identifier, or null. */
	public static IApprovalState getState(String identifier) {
		return find(STATES, identifier);
	}

	private static Value find(Value[] values, String identifier) {
		for (Value value : values) {
			if (value.getIdentifier().equals(identifier))
				return value;
		}
		return null;
	}

	private static class Value implements IApprovalType, IApprovalState {
		private final String fIdentifier;

		Value(String identifier) {
			fIdentifier = identifier;
		}

		public String getIdentifier() {
			return fIdentifier;
		}

		@Override
		public String toString() {
			return fIdentifier;
		}
	
		public String getDisplayName(LocalizationContext arg0) {
			return fIdentifier;
		}

		public String getDisplayName() {
			return getDisplayName(null);
		}

		/** The icon of the work item common plug-in named by the identifier, under the repository's public URL. */
		public java.net.URL getIconURL() {
			try {
				return new java.net.URL(new java.net.URL(new com.ibm.team.repository.service.AbstractService() {
				}.getPublicRepositoryURL()), "com.ibm.team.workitem.common/icons/obj16/" + fIdentifier + ".gif"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (java.net.MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Each approval descriptor, in order, with its approvals. */
	public static Map<IApprovalDescriptor, Collection<IApproval>> groupByApprovalDescriptors(IApprovals arg0) {
		Map<IApprovalDescriptor, Collection<IApproval>> result = new java.util.LinkedHashMap<IApprovalDescriptor, Collection<IApproval>>();
		for (IApprovalDescriptor descriptor : arg0.getDescriptors())
			result.put(descriptor, arg0.getContents(descriptor));
		return result;
	}

	/** The known approval states, in their order. */
	public static IApprovalState[] getStates() {
		return java.util.Arrays.copyOf(STATES, STATES.length, IApprovalState[].class);
	}

	/** The known approval types, in their order. */
	public static IApprovalType[] getTypes() {
		return java.util.Arrays.copyOf(TYPES, TYPES.length, IApprovalType[].class);
	}
}
