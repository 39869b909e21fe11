// Stand-in for the host platform's work item component: reads auditable items for the work item services.
package com.ibm.team.workitem.common;

public interface IAuditableCommon {
}
