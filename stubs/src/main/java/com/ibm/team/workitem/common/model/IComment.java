// Stand-in for the host platform's work item model: one comment of a work item.
package com.ibm.team.workitem.common.model;

public interface IComment {
}
