/*
 * Save-time attribute processor that strips the ranking custom attribute from the new work item
 * when its value is null or an empty string. It always returns an OK status.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * participant to remove an empty ranking
 *
 */
public class APTRankingValueUpdater extends WorkItemAttributesUpdater.AttribtuesProcessor {

	public static final String DO_NOT_REMOVE_EMPTY_RANK_FOR_TESTS = "doNotRemoveEmptyRankForTests"; //$NON-NLS-1$
	public static final String RANKING_ATTRIBTUE_ID = "com.ibm.team.apt.attribute.planitem.newRanking._pm7NmRYUEd6L1tNIGdz5qQ"; //$NON-NLS-1$
	
	public APTRankingValueUpdater(IAuditableServer auditableServer) {
		super(auditableServer);
	}
	
	@Override
	public IStatus processAttributes(IWorkItem oldWorkItem, IWorkItem newWorkItem,
			Collection<IAttribute> attributes, ISaveParameter saveParameter)
			throws TeamRepositoryException {
		
		// When this flag is among the additional save parameters, the work item is left untouched,
		// empty ranking included.
		if (saveParameter.getAdditionalSaveParameters().contains(DO_NOT_REMOVE_EMPTY_RANK_FOR_TESTS)) {
			return Status.OK_STATUS;
		}
		
		for (IAttribute attribute : attributes) {
			String identifier = attribute.getIdentifier();
			if (RANKING_ATTRIBTUE_ID.equals(identifier)) {
				// Only attributes the new work item actually carries are read, so getValue is
				// never asked for an absent attribute.
				if (newWorkItem.hasAttribute(attribute)) {
					Object value = newWorkItem.getValue(attribute);
					// Only null and "" count as empty; any other value, such as " ", is kept.
					if (value == null || "".equals(value)) { //$NON-NLS-1$
						// remove the empty ranking value from the work item
						newWorkItem.removeCustomAttribute(attribute);
					}
				}
			}
		}
		return Status.OK_STATUS;
	}
}
