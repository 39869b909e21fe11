/*
 * Declares an empty public class with no fields or methods.
 */
package com.ibm.team.workitem.service.internal;

public class WorkItem_1_0_ProcessMigrationHelper {

}
