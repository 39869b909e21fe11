/*
 * Turns the time-code list in a project area's time tracking process configuration into change
 * events for the time sheet entry shape feed. populateItems reads at most one time-code list per
 * project area, and the overrides findPreviousItem and isSame pick the earlier list and compare it
 * with the current one. The generate methods then save a change event under a creation, deletion
 * or modification category. The category strings are the ones
 * TimeSheetEntryShapeChangeEventResource maps to TRS change types. The inner TimeCode gives each
 * parsed entry value equality over its id and label.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.timesheet;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.service.internal.AbstractProjectItemChangeEventGenerator;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TimeSheetEntryShapeChangeEventGenerator extends AbstractProjectItemChangeEventGenerator {

    /**
     * Configuration point id passed to getProjectConfigurationData to fetch the time tracking
     * process data.
     */
    private static final String TIMETRACKING_CONFIG_POINT =
            "com.ibm.team.tpt.timetracking";
    /**
     * Used twice: as the required id attribute of the configuration element, and as the element
     * name of each single time code.
     */
    private static final String TIMECODE_ELEMENT = "timecode";
    private static final String TIMECODE_LIST_ELEMENT = "timecodes";
    private static final String TIMECODES_CONFIG = "configuration";
    private static final String ID = "id";
    private static final String NAME = "name";

    @Override
    protected boolean isSame(Object currentItem, Object previousItem)
            throws TeamRepositoryException {
        // Both arguments are lists produced by populateItems, so the casts hold only for items
        // that method built.
        List<IWorkItemCommon.ITimeCode> currentTimeCodeList = (List<IWorkItemCommon.ITimeCode>) currentItem;
        List<IWorkItemCommon.ITimeCode> previousTimeCodeList = (List<IWorkItemCommon.ITimeCode>) previousItem;

        // Lists of different length are never the same, which also lets the loop below skip the
        // reverse check.
        if (currentTimeCodeList.size() != previousTimeCodeList.size()) {
            return false;
        }

        // Each current code must have an equal code somewhere in the previous list; order is
        // ignored, so [A,B] and [B,A] compare the same. Counts are not matched, so [A,A,B] and
        // [A,B,B] also compare the same.
        for (IWorkItemCommon.ITimeCode timeCode1 : currentTimeCodeList) {
            boolean found = false;
            for (IWorkItemCommon.ITimeCode timeCode2 : previousTimeCodeList) {
                // TimeCode.equals compares id, label and the owning generator instance.
                if (timeCode1.equals(timeCode2)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected List<? extends Object> populateItems(IProjectArea projectArea)
            throws TeamRepositoryException {
        // The result holds either nothing or exactly one list, because the loop stops at the first
        // matching configuration element.
        List<List<IWorkItemCommon.ITimeCode>> timeCodeLists = new ArrayList<List<IWorkItemCommon.ITimeCode>>();

        // A null result means the project area has no time tracking configuration, and an empty
        // list is returned.
        IProcessConfigurationData data = getProjectConfigurationData(projectArea, TIMETRACKING_CONFIG_POINT, null);
        if (data != null) {
            IProcessConfigurationElement[] dataElements = data.getElements();
            if (dataElements != null) {
                for (IProcessConfigurationElement ele : dataElements) {
                    // Only an element named "configuration" whose id attribute is "timecode" holds
                    // time codes.
                    if (ele.getName().equals(TIMECODES_CONFIG) &&
                            ele.getAttribute(ID).equals(TIMECODE_ELEMENT)) {
                        if (ele.getChildren() != null) {
                            IProcessConfigurationElement[] children = ele.getChildren();
                            if ((children != null) && (children.length != 0)) {
                                // Only the first child is read; getTimecodeList returns an empty
                                // list unless that child is named "timecodes".
                                IProcessConfigurationElement configChild = children[0];
                                List<IWorkItemCommon.ITimeCode> timeCodeList = getTimecodeList(configChild);
                            	// Empty lists are not added, so a configuration without any time
                            	// code yields no item at all instead of an empty one.
                            	if (timeCodeList != null && !timeCodeList.isEmpty()){
                            		timeCodeLists.add(getTimecodeList(configChild));
                            	}
                            }
                        }
                        // only the first time code configuration is considered
                        break;
                    }
                }
            }
        }
        return timeCodeLists;
    }

    @Override
    protected Object findPreviousItem(Collection<? extends Object> previousItems, Object currentItem) {
        // service time codes: expect only one
        if (!previousItems.isEmpty()) {
            // The current item is not used to match; the first previous item is taken, which fits
            // populateItems producing at most one list per project area.
            return previousItems.iterator().next();
        }

        // no previous configuration
        return null;
    }

    @Override
    protected void generateCreationChangeEvent(Object item, IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        // Each event has the project area id as context and process area. It is stamped with the
        // current time for TRS ordering and saved right away, so every call persists one new
        // event.
        IChangeEvent changeEvent = (IChangeEvent)IChangeEvent.ITEM_TYPE.createItem();
        changeEvent.setContextId(projectAreaHandle.getItemId());
        changeEvent.setProcessArea(projectAreaHandle);
        // This category must stay equal to the one TimeSheetEntryShapeChangeEventResource maps to
        // a Creation type and the provider lists in getChangeCategories.
        changeEvent.setCategory("com.ibm.team.feeds.timeSheetEntry.shape.statesCreate");
        getWorkItemServer().setChangeEventModifiedTimeForTRS(changeEvent, new Timestamp(System.currentTimeMillis()));
        getChangeEventService().save(changeEvent);
    }

    @Override
    protected void generateDeletionChangeEvent(Object item, IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        IChangeEvent changeEvent = (IChangeEvent)IChangeEvent.ITEM_TYPE.createItem();
        changeEvent.setContextId(projectAreaHandle.getItemId());
        changeEvent.setProcessArea(projectAreaHandle);
        // Must match the delete category recognised by the change event resource and the provider.
        changeEvent.setCategory("com.ibm.team.feeds.timeSheetEntry.shape.statesDelete");
        getWorkItemServer().setChangeEventModifiedTimeForTRS(changeEvent, new Timestamp(System.currentTimeMillis()));
        getChangeEventService().save(changeEvent);
    }

    @Override
    protected void generateModifyChangeEvent(Object item, IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        IChangeEvent changeEvent = (IChangeEvent)IChangeEvent.ITEM_TYPE.createItem();
        changeEvent.setContextId(projectAreaHandle.getItemId());
        changeEvent.setProcessArea(projectAreaHandle);
        // Must match the change category that the resource maps to a Modification type.
        changeEvent.setCategory("com.ibm.team.feeds.timeSheetEntry.shape.statesChange");
        getWorkItemServer().setChangeEventModifiedTimeForTRS(changeEvent, new Timestamp(System.currentTimeMillis()));
        getChangeEventService().save(changeEvent);
    }

    private List<IWorkItemCommon.ITimeCode> getTimecodeList(IProcessConfigurationElement element)
            throws TeamRepositoryException {
        // Never returns null: a wrong element name or no children give an empty list.
        ArrayList<IWorkItemCommon.ITimeCode> result = new ArrayList<IWorkItemCommon.ITimeCode>();
        if (TIMECODE_LIST_ELEMENT.equals(element.getName())) {
            IProcessConfigurationElement[] childElementList = element.getChildren();
            if ((childElementList != null) && (childElementList.length > 0)) {
                for (IProcessConfigurationElement childElement : childElementList) {
                    // Children with any other name are skipped. Missing id or name attributes are
                    // kept as nulls, which TimeCode's equals and hashCode accept.
                    if (childElement.getName().equals(TIMECODE_ELEMENT)) {
                        String id = childElement.getAttribute(ID);
                        String label = childElement.getAttribute(NAME);
                        IWorkItemCommon.ITimeCode timeCode = new TimeCode(id, label);
                        result.add(timeCode);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Non-static inner class, so every instance carries a reference to the generator that built
     * it, and equality depends on that generator as well.
     */
    private class TimeCode implements IWorkItemCommon.ITimeCode {

        private final String fLabel;
        private final String fId;

        public TimeCode(String id, String label) {

            fId = id;
            fLabel =  label;
        }

        public String getTimeCodeId() {

            return fId;
        }

        public String getTimeCodeLabel() {

            return fLabel;
        }

        @Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Starts from 1 and folds in the outer instance, the id and the label, each multiplied
			// by 31, so equal codes from the same generator hash the same. A null field
			// contributes 0.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((fId == null) ? 0 : fId.hashCode());
			result = prime * result + ((fLabel == null) ? 0 : fLabel.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Exact class match rather than instanceof, so other ITimeCode implementations are
			// never equal to a TimeCode.
			if (getClass() != obj.getClass())
				return false;
			TimeCode other = (TimeCode) obj;
			// Codes built by two different generator instances are unequal even with identical id
			// and label.
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (fId == null) {
				if (other.fId != null)
					return false;
			} else if (!fId.equals(other.fId))
				return false;
			if (fLabel == null) {
				if (other.fLabel != null)
					return false;
			} else if (!fLabel.equals(other.fLabel))
				return false;
			return true;
		}

		private TimeSheetEntryShapeChangeEventGenerator getOuterType() {
			return TimeSheetEntryShapeChangeEventGenerator.this;
		}

    }
}
