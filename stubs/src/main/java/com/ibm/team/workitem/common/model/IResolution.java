// Stand-in for the host platform's work item model: a workflow resolution.
package com.ibm.team.workitem.common.model;

public interface IResolution {
}
