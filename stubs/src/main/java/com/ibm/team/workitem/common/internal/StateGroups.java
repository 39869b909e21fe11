// Stand-in for the host platform's StateGroups: the custom state groups of a project area (states and resolutions by group id).
package com.ibm.team.workitem.common.internal;

import java.util.List;
import java.util.Map;

import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;

public class StateGroups {

	private final Map<String, StateGroup> fGroups;

	public StateGroups(Map<String, StateGroup> groups) {
		fGroups = groups;
	}

	/** The group of that id, or null where the project area does not configure it. */
	public StateGroup getStateGroup(String id) {
		return fGroups.get(id);
	}

	public static String getMissingConfigurationMessage(String id) {
		return "The state group " + id + " is not configured in the project area."; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** One state group: its states and resolutions. */
	public static class StateGroup {
		private final List<Identifier<IState>> fStates;
		private final List<Identifier<IResolution>> fResolutions;

		public StateGroup(List<Identifier<IState>> states, List<Identifier<IResolution>> resolutions) {
			fStates = states;
			fResolutions = resolutions;
		}

		public List<Identifier<IState>> getRepositoryStateIds() {
			return fStates;
		}

		public List<Identifier<IResolution>> getRepositoryResolutionIds() {
			return fResolutions;
		}

		/** Whether the group has no states and no resolutions. */
		public boolean isEmpty() {
			return fStates.isEmpty() && fResolutions.isEmpty();
		}
	}

}
