// Stand-in for the host platform's QuickInformationConfigurationManager: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.presentations;

import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import java.util.List;
public abstract class QuickInformationConfigurationManager {
	public static class QuickInformationConfigurationEntry {
		public static final String HIDDEN_DISPLAY_NAME = "Hidden"; //$NON-NLS-1$

		private final String fKind;
		private final String fTitle;
		private final java.util.Map<String, String> fProperties;

		public QuickInformationConfigurationEntry(String kind, String title, java.util.Map<String, String> properties) {
			fKind = kind;
			fTitle = title;
			fProperties = properties;
		}

		public String getKind() {
			return fKind;
		}

		public String getTitle() {
			return fTitle;
		}

		public String getProperty(String name) {
			return fProperties.get(name);
		}
	}

	/** The endpoint among the given ones whose id is the given id, or null. */
	public static IEndPointDescriptor findEndpointDescriptor(List<IEndPointDescriptor> endPoints, String endPointId) {
		for (IEndPointDescriptor endPoint : endPoints) {
			if (endPointId.equals(endPoint.getId()))
				return endPoint;
		}
		return null;
	}

	/** The entries of the quick information configuration of the project area; the stand-in process configures none. */
	public List<QuickInformationConfigurationEntry> getQuickInformationEntries(IProjectAreaHandle projectArea, String configurationId, IProgressMonitor monitor) {
		return new java.util.ArrayList<QuickInformationConfigurationEntry>();
	}
}
