/*
 * Presents duration attributes by treating -1 as unset and formatting other non-negative values
 * with a DurationFormat whose largest output unit is hours.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.DurationFormat;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

public class DurationChangePresentation extends PrimitiveTypeChangePresentation {

	private DurationFormat fFormat;

	/**
	 * A stored -1 is mapped to null so it is handled like a missing value by the rest of the
	 * presentation.
	 */
	protected Object getObject(IAuditableServer accessService, IWorkItem workItem, IAttribute attribute)
			throws TeamRepositoryException {
		Long duration = (Long)super.getObject(accessService, workItem, attribute);
		if(duration != null && duration.intValue() == -1)
			return null;
		return duration;
	}

	/**
	 * Null, blank or negative values give the unassigned literal. The formatter is created lazily
	 * on first use and kept in a field, and synchronized guards that shared instance.
	 */
	protected synchronized String convertToString(LocalizationContext lc, Object value) {
		if(value == null || value.toString().trim().length() == 0 || (Long)value < 0)
			return getUnassigned(lc);
		if(fFormat == null) {
			fFormat = new DurationFormat();
			fFormat.setUpperBoundOutputUnit(DurationFormat.Units.Hours);
		}
		return fFormat.format(new Duration((Long)value));

	}
}
