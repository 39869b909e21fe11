// Stand-in for the host platform's IWorkItemRestService: the REST interface for reading and saving work items and the values, presentations and settings the web editor shows.
package com.ibm.team.workitem.common.internal.rest;

import java.io.IOException;

import com.ibm.team.calm.foundation.common.internal.rest.dto.PickerDescriptionDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.workitem.common.internal.query.rest.dto.AttributeDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ValueProviderDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.AccessContextDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.CategoryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.EditorPresentationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.MailConfigDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.MultiOperationReportDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.OperationReportDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ProcessAreaDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ProjectAreaDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.QuickInformationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ReleaseDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.TimeCodeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.UIItemSetDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WikiDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemCategoryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemEditableProperties;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemTeamAreaDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemTimeLineDTO;
import com.ibm.team.workitem.common.model.IWorkItem;

public interface IWorkItemRestService extends ITeamRestService {

	/** A work item by item id or number (or a new one of a type), or a draft, with what to include. */
	public static class ParmsGetWorkItem2 {
		public String itemId;
		public String id;
		public String draftId;
		public String projectAreaItemId;
		public String typeId;
		public String categoryItemId;
		public String[] attributes;
		public Boolean includeAttributes;
		public Boolean includeLinks;
		public Boolean includeApprovals;
		public Boolean includeHistory;
		public Boolean includeLinkHistory;
		public Boolean absoluteURIs;
	}

	/** Several work items by state or item id (s), with the attributes (a) and what to include. */
	public static class ParmsGetWorkItems {
		public String[] s;
		public String[] a;
		public Boolean includeLinks;
		public Boolean includeApprovals;
	}

	/** A new work item or a change to one: attribute values, link and approval commands, a workflow action. */
	public static class ParmsPostWorkItem2 {
		public String itemId;
		public String stateId;
		public String projectAreaItemId;
		public String[] attributeIdentifiers;
		public String[] attributeValues;
		public String[] updateLinks;
		public String[] updateApprovals;
		public String[] additionalSaveParameters;
		public String action;
		public Boolean sanitizeHTML;
		public boolean doNotAutoAdd;
		public Boolean move;
		public Boolean copyAttachments;
		public Boolean absoluteURIs;
	}

	public static class ParmsPostWorkItemN {
		public String[] postWorkItemParams;
	}

	public static class ParmsGetUsesTimeRemaining {
		public String projectAreaItemId;
	}

	public static class ParmsPostSplitWorkItem {
		public String itemId;
		public String stateId;
		public String newOwnerId;
		public Boolean absoluteURIs;
	}

	public static class ParmsBulkUpdate {
		public String[] itemIds;
		public String[] attributeIdentifiers;
		public String[] attributeValues;
		public Boolean absoluteURIs;
	}

	public static class ParmsGetEditorPresentation {
		public String projectAreaItemId;
		public String itemId;
		public String typeId;
		public String target;
	}

	public static class ParmsGetQuickInfoPresentation {
		public String projectAreaItemId;
		public String workItemTypeId;
		public String configurationId;
	}

	public static class ParmsGetAttributes {
		public String projectAreaItemId;
		public Boolean iconsOnly;
		public String filter;
		public String attributeType;
	}

	public static class ParmsGetAllValues {
		public String itemId;
		public String newWorkItem;
		public String projectAreaItemId;
		public String typeId;
		public String categoryItemId;
		public String intervalItemId;
		public String[] changedAttributeIdentifiers;
		public String[] changedAttributeValues;
		public String resolutionId;
		public String workflowActionId;
		public Boolean ignoreScriptBasedAttributeAdvisors;
		public Boolean ignoreDependencies;
		public String[] ids;
		public Boolean absoluteURIs;
		public Boolean includeArchived;
	}

	public static class ParmsGetHasWorkItemChanged {
		public String itemId;
		public String stateId;
		public String[] targetLinkItemIds;
		public String[] targetLinkTypes;
	}

	public static class ParmsGetDynaCacheWorkItemStateId {
		public String id;
	}

	public static class ParmsGetAllQueryableValues {
		public String projectAreaItemId;
		public String attributeId;
		public Boolean includeArchived;
	}

	public static class ParmsGetValues {
		public String itemId;
		public String projectAreaItemId;
		public String typeId;
		public String categoryItemId;
		public String intervalItemId;
		public String[] attributeIdentifiers;
		public String[] attributeValues;
		public String status;
		public String actionId;
		public String attributeName;
		public Boolean absoluteURIs;
		public Boolean includeArchived;
	}

	public static class ParmsApprovals {
		public Boolean absoluteURIs;
	}

	public static class ParmsGetLinkTypes {
		public String projectAreaItemId;
		public Boolean absoluteURIs;
	}

	public static class ParmsGetPickerDescription {
		public String serviceDocumentLocation;
		public String projectAreaItemId;
		public String workItemLinkTypeId;
	}

	public static class ParmsGetEnumerationValues {
		public String projectAreaItemId;
		public String enumerationId;
		public Boolean absoluteURIs;
		public Boolean includeArchived;
	}

	public static class ParmsGetRequiredAttributeDescriptors {
		public String projectAreaItemId;
	}

	public static class GetDynamicAttributesPropertiesDescriptors {
		public String projectAreaItemId;
	}

	/** The older form of a work item read: by item id or number, or a new one of a type. */
	public static class ParmsGetWorkItem {
		public String itemId;
		public String id;
		public String newWorkItem;
		public String projectAreaItemId;
		public String typeId;
		public Boolean absoluteURIs;
	}

	/** The older form of a work item save: one field a value, link lists, a comment, subscribers, attachments. */
	public static class ParmsPostWorkItem {
		public String id;
		public String itemId;
		public String stateId;
		public String projectAreaItemId;
		public String type;
		public String summary;
		public String description;
		public String severity;
		public String foundIn;
		public String categoryItemId;
		public String tags;
		public String ownerItemId;
		public String priority;
		public String intervalItemId;
		public long duration;
		public long dueDate;
		public String[] blocks;
		public String[] dependsOn;
		public String[] duplicateOf;
		public String[] related;
		public String[] parent;
		public String[] children;
		public String comment;
		public String[] addSubscriber;
		public String[] removeSubscriber;
		public String[] addAttachment;
		public String[] removeAttachment;
		public String state;
		public String resolution;
		public String[] attributeIdentifiers;
		public String[] attributeValues;
		public String[] updateApproval;
	}

	public static class ParmsGetContributors {
		public String nameFilter;
		public Integer startIndex;
		public Integer count;
	}

	public static class ParmsGetTeamMembers {
		public String projectAreaItemId;
		public String[] forcedUserItemIds;
	}

	public static class ParmsGuessCategory {
		public String projectAreaItemId;
		public String workItemId;
		public String itemSummary;
		public String itemContent;
	}

	public static class ParmsGetContributorMailConfig {
		public String uuid;
	}

	public static class ParmsPostContributorMailConfig {
		public String uuid;
		public String configuration;
	}

	public static class ParmsGetReleases {
		public String projectAreaItemId;
		public boolean includeArchived;
	}

	public static class ParmsPostReleases {
		public String projectAreaItemId;
		public String releases;
	}

	public static class ParmsGetAttachmentsCount {
		public String workItemId;
	}

	public static class ParmsGetWorkItemCategories {
		public String projectAreaItemId;
	}

	public static class ParmsPostWorkItemCategories {
		public String projectAreaItemId;
		public String categories;
	}

	public static class ParmsGetWorkItemTeamAreas {
		public String projectAreaItemId;
	}

	public static class ParmsGetWorkItemTimelines {
		public String projectAreaItemId;
	}

	public static class ParmsPostDeleteWorkItems {
		public String[] workItemIds;
	}

	public static class ParamsPostWikiSource {
		public String wikiSource;
	}

	public static class ParmsGetIterations {
		public String projectAreaItemId;
		public Boolean includeArchived;
		public Boolean requireDeliverable;
	}

	public static class ParmsGetTimeCodes {
		public String projectAreaItemId;
	}

	public static class ParmsGetAllProjectAreas {
		public String nameFilter;
		public boolean hideArchivedProjects;
		public boolean onlyArchivedProjects;
	}

	public static class ParmsGetProcessAreaHierarchy {
		public String projectAreaItemId;
	}

	public static class ParamsGetAccessContexts {
		public String projectAreaItemId;
		public String contextId;
		public String nameFilter;
		public String workItemItemId;
	}

	public static class ParamsGetPLEConfig {
		public String projectAreaItemId;
		public String itemHandle;
		public String linkTypeId;
	}

	public static class ParamsHasOSLCLinkTypeMappings {
		public String projectAreaItemId;
	}

	public static class ParamsGetDynaCacheToken {
		public String projectAreaItemId;
	}

	public static class ParmsPostDynaCacheInvalidateEntries {
	}

	WorkItemDTO getWorkItemDTO2(ParmsGetWorkItem2 parms) throws TeamRepositoryException;

	WorkItemDTO[] getWorkItems(ParmsGetWorkItems parameters) throws TeamRepositoryException;

	WorkItemDTO[] postGetWorkItems(ParmsGetWorkItems parameters) throws TeamRepositoryException;

	WorkItemDTO[] postGetWorkItemBreakdownStructure(ParmsGetWorkItems parameters) throws TeamRepositoryException;

	OperationReportDTO postMoveWorkItem(ParmsPostWorkItem2 parameters);

	OperationReportDTO postWorkItem2(ParmsPostWorkItem2 parameters);

	MultiOperationReportDTO postWorkItemN(ParmsPostWorkItemN parms);

	String getUsesTimeRemaining(ParmsGetUsesTimeRemaining parameters) throws TeamRepositoryException;

	OperationReportDTO postSplitWorkItem(ParmsPostSplitWorkItem parameters);

	OperationReportDTO[] postBulkChangeWorkItems(ParmsBulkUpdate parameters) throws IOException;

	EditorPresentationDTO getEditorPresentation(ParmsGetEditorPresentation parameters) throws TeamRepositoryException;

	QuickInformationDTO[] getQuickInformationPresentation(ParmsGetQuickInfoPresentation parameters) throws TeamRepositoryException;

	AttributeDTO[] getAttributes(ParmsGetAttributes parms) throws TeamRepositoryException;

	WorkItemEditableProperties getWorkItemEditableProperties(ParmsGetAllValues parms) throws TeamRepositoryException;

	UIItemSetDTO[] getAllValues(ParmsGetAllValues parms) throws TeamRepositoryException;

	UIItemSetDTO[] postGetAllValues(ParmsGetAllValues parms) throws TeamRepositoryException;

	String getTime();

	boolean getHasWorkItemChanged(ParmsGetHasWorkItemChanged parms) throws TeamRepositoryException;

	String getDynaCacheWorkItemStateId(ParmsGetDynaCacheWorkItemStateId parms) throws TeamRepositoryException;

	long getMaxAttachmentSize() throws TeamRepositoryException;

	UIItemSetDTO getAllQueryableValues(ParmsGetAllQueryableValues parms) throws TeamRepositoryException;

	UIItemDTO[] getValues(ParmsGetValues parms) throws TeamRepositoryException;

	UIItemDTO[] getApprovalStates(ParmsApprovals parms);

	UIItemDTO[] getApprovalTypes(ParmsApprovals parms);

	LinkTypeDTO[] getLinkTypesForProject(ParmsGetLinkTypes params) throws TeamRepositoryException;

	LinkTypeDTO[] getLinkTypes() throws TeamRepositoryException;

	PickerDescriptionDTO getPickerDescription(ParmsGetPickerDescription params) throws TeamRepositoryException;

	PickerDescriptionDTO[] getDialogDescriptions(ParmsGetPickerDescription params) throws TeamRepositoryException;

	UIItemDTO[] getEnumerationValues(ParmsGetEnumerationValues parms) throws TeamRepositoryException;

	ValueProviderDTO[] getRequiredAttributesConfiguration(ParmsGetRequiredAttributeDescriptors parameters) throws TeamRepositoryException;

	ValueProviderDTO[] getDynamicAttributesPropertiesConfiguration(GetDynamicAttributesPropertiesDescriptors parameters) throws TeamRepositoryException;

	WorkItemDTO getWorkItemDTO(ParmsGetWorkItem parms) throws TeamRepositoryException;

	IWorkItem postWorkItem(ParmsPostWorkItem parms) throws TeamRepositoryException;

	ContributorDTO[] getContributors(ParmsGetContributors parms) throws TeamRepositoryException;

	ContributorDTO[] getTeamMembers(ParmsGetTeamMembers parameters) throws TeamRepositoryException;

	CategoryDTO postGuessCategory(ParmsGuessCategory parms) throws TeamRepositoryException;

	MailConfigDTO getContributorMailConfigDTO(ParmsGetContributorMailConfig parms) throws TeamRepositoryException;

	void postContributorMailConfig(ParmsPostContributorMailConfig parms) throws TeamRepositoryException;

	ReleaseDTO[] getReleases(ParmsGetReleases parms) throws TeamRepositoryException;

	void postReleases(ParmsPostReleases parms) throws TeamRepositoryException;

	int getAttachmentsCount(ParmsGetAttachmentsCount parms) throws TeamRepositoryException;

	boolean getSkipScreenCaptureInfoDialog() throws TeamRepositoryException;

	WorkItemCategoryDTO[] getWorkItemCategories(ParmsGetWorkItemCategories parms) throws TeamRepositoryException;

	void postWorkItemCategories(ParmsPostWorkItemCategories parms) throws TeamRepositoryException;

	WorkItemTeamAreaDTO[] getWorkItemTeamAreas(ParmsGetWorkItemTeamAreas params) throws TeamRepositoryException;

	WorkItemTimeLineDTO[] getWorkItemTimeLines(ParmsGetWorkItemTimelines params) throws TeamRepositoryException;

	OperationReportDTO[] postDeleteWorkItems(ParmsPostDeleteWorkItems parms) throws TeamRepositoryException;

	WikiDTO postWikiSource(ParamsPostWikiSource params) throws TeamRepositoryException;

	UIItemDTO[] getIterations(ParmsGetIterations params) throws TeamRepositoryException;

	TimeCodeDTO[] getTimeCodes(ParmsGetTimeCodes params) throws TeamRepositoryException;

	ProjectAreaDTO[] getAllProjectAreas(ParmsGetAllProjectAreas parms) throws TeamRepositoryException;

	boolean getIsAutoLinkArchivingEnabled() throws TeamRepositoryException;

	ProcessAreaDTO[] getProcessAreaHierarchies(ParmsGetProcessAreaHierarchy params) throws TeamRepositoryException;

	AccessContextDTO[] getAccessContexts(ParamsGetAccessContexts params) throws TeamRepositoryException;

	LinkDTO getConfigurationUriForWorkItemByLinkType(ParamsGetPLEConfig params) throws TeamRepositoryException;

	boolean getHasOSLCLinkTypeMappings(ParamsHasOSLCLinkTypeMappings params) throws TeamRepositoryException;

	String getDynaCacheToken(ParamsGetDynaCacheToken params) throws TeamRepositoryException;

	void postDynaCacheInvalidateEntries(ParmsPostDynaCacheInvalidateEntries params);
}
