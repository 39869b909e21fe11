/*
 * Holds the string keys for extension entries of change event state. They cover added and deleted
 * counts, comments and UUIDs, reference types, the predecessor state, deleted work item data,
 * enumeration, workflow and type ids, and a skip-mail flag.
 */
package com.ibm.team.workitem.service.internal.save.notify;

public interface IChangeEventStateExtensionConstants {
	String ADDED_COUNT= "_added_count";
	String ADDED_COMMENT= "_added_comment";
	String ADDED_UUID= "_added_uuid";
	String DELETED_COUNT= "_deleted_count";
	String DELETED_COMMENT= "_deleted_comment";
	String DELETED_UUID= "_deleted_uuid";
	String REFERENCE_TYPES= "reference_types";
	String PREDECESSOR_STATE_ID= "predecessor_state_id";
	String DELETED_WORKITEM_CREATION_EVENT= "deleted_workitem_creation_event";
	String DELETED_WORKITEM_REL_NAMED_LOC= "deleted_workitem_rel_named_loc";
	String ENUMERATION_ID = "enumeration_id";
	String WORKFLOW_ID = "workflow_id";
	String WORKITEM_TYPE_ID = "workitem_type_id";	
	String SKIP_MAIL = "skip_mail";	
}
