// Stand-in for the host platform's work item model: a work item attribute.
package com.ibm.team.workitem.common.model;

public interface IAttribute {
}
