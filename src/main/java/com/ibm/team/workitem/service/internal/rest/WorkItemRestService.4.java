package com.ibm.team.workitem.service.internal.rest;

import com.ibm.icu.util.ULocale;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.SafeSimpleDataFormat;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.PropertiesManager;
import com.ibm.team.workitem.common.internal.expression.QueryableWorkItemAttribute;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.rest.IWorkItemRestService;
import com.ibm.team.workitem.common.internal.util.QueryableAttributePath;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.web.rest.dto.UIItemSetDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemEditableProperties;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public class WorkItemRestService
    extends AbstractService
    implements IWorkItemRestService
{
    private static final List<String> VALUE_SET_TYPES = Arrays.asList(new String[]{"tags"});

    private boolean hasIcons(IQueryableAttribute attribute) throws TeamRepositoryException {
        // Type attributes are checked by their attribute type; state and resolution by their
        // identifier.
        if ("type".equals(attribute.getAttributeType())) {
            // Work Item Type always has icons
            return true;
        } else if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier()) || IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
            // All states and resolutions have pre-defined icons
            return true;
        } else if (!AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType()) || !(attribute instanceof QueryableWorkItemAttribute)) {
            // Only enumerations can have icons
            return false;
        }

        IEnumeration<? extends ILiteral> enumeration = getWorkItemServer().resolveEnumeration(((QueryableWorkItemAttribute) attribute).getAttribute(),
                                                                                              null);
        // Stops at the first literal that has an icon URL. An enumeration without literals gives
        // false.
        for (ILiteral literal : enumeration.getEnumerationLiterals()) {
            if (literal.getIconURL() != null) {
                // Return true if any literal has an icon
                return true;
            }
        }
        return false;
    }

    /**
     * Blank or missing locale ids fall back to the server's default locale.
     */
    private ULocale getProjectAreaLocale(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        ProjectArea projectArea = (ProjectArea) getAuditableServer().resolveAuditable(
            projectAreaHandle, ItemProfile.createFullProfile(projectAreaHandle.getItemType()), null);
        String id = projectArea.getLocale();
        if (id != null && id.trim().length() > 0) {
            return new ULocale(id);
        }
        return ULocale.getDefault();
    }

    @Override
    public WorkItemEditableProperties getWorkItemEditableProperties(ParmsGetAllValues parms) throws TeamRepositoryException {
        WorkItemEditableProperties editableProps = RestFactory.eINSTANCE.createWorkItemEditableProperties();
        // The presence of newWorkItem is all that matters; its value is not read here.
        boolean isNewWorkItem = parms.newWorkItem != null;
        IWorkItem workItem = getWorkItem(parms.itemId, (String) null, isNewWorkItem, parms.projectAreaItemId,
                parms.typeId, parms.categoryItemId, parms.intervalItemId, parms.changedAttributeIdentifiers,
                parms.changedAttributeValues);

        // The resolution is set on a working copy so that required and read-only attributes are
        // computed as if that resolution were chosen.
        if (RestUtils.isParameterSet(parms.resolutionId)) {
            workItem = (IWorkItem) workItem.getWorkingCopy();
            workItem.setResolution2(Identifier.create(IResolution.class, parms.resolutionId));
        }

        // Ensure the working item has the new type set
        if (parms.typeId != null && parms.typeId.length() > 0) {
            // The project area to find the work item type in
            IProjectAreaHandle newProjectArea = RestUtils.isParameterSet(parms.projectAreaItemId) ?
                    RestUtils.getProjectArea(parms.projectAreaItemId) :
                    workItem.getProjectArea();

            IWorkItemType newType = getWorkItemServer().findWorkItemType(newProjectArea, parms.typeId, null);
            // Follow calling conventions that the updated work item type has to be a working copy and that there must be a non-null oldType.  
            if (! workItem.isWorkingCopy()) {
            	workItem = (IWorkItem) workItem.getWorkingCopy();
            }

            // The old type is looked up before the update, while the work item still carries its
            // original type id.
            IWorkItemType oldType = getWorkItemServer().findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(),  null);           
            getWorkItemServer().updateWorkItemType(workItem, newType, oldType, null);
        }

        // Values are computed after the type and resolution changes so they reflect the edited
        // work item.
        UIItemSetDTO[] uiItemSets = getAllValues(parms, workItem);

        editableProps.getAllValues().addAll(Arrays.asList(uiItemSets));

        PropertiesManager attributePropertiesManager = new PropertiesManager(getAuditableServer());

        // Both calls use the same work item and workflow action, so the required and read-only
        // sets stay consistent with each other.
        Collection<String> requiredProps = attributePropertiesManager.findRequiredAttributes(workItem, parms.workflowActionId,
                RestUtils.isTrue(parms.ignoreScriptBasedAttributeAdvisors), null);
        editableProps.getRequiredProperties().addAll(requiredProps);
        Collection<String> readOnlyProps = attributePropertiesManager.findReadOnlyAttributes(workItem, parms.workflowActionId,
            RestUtils.isTrue(parms.ignoreScriptBasedAttributeAdvisors), null);
        editableProps.getReadOnlyProperties().addAll(readOnlyProps);

        return editableProps;
    }

    /**
     * @deprecated Use {@link #postGetAllValues(ParmsGetAllValues)} instead.
     */    
    @Deprecated
    @Override
    public UIItemSetDTO[] getAllValues(ParmsGetAllValues parms) throws TeamRepositoryException {
        return postGetAllValues(parms);
    }
    
    @Override
    public UIItemSetDTO[] postGetAllValues(ParmsGetAllValues parms) throws TeamRepositoryException {
        HashMap<String, String> changeAttributeValues = new HashMap<String, String>();
        // An empty or missing pair of arrays leaves the map empty. Arrays of different length fail
        // the assertion.
        if ((parms.changedAttributeIdentifiers != null) && (parms.changedAttributeValues != null) &&
            (parms.changedAttributeIdentifiers.length > 0)) {
            Assert.isTrue(parms.changedAttributeIdentifiers.length == parms.changedAttributeValues.length);
            for (int i = 0; i < parms.changedAttributeIdentifiers.length; i++) {
                changeAttributeValues.put(parms.changedAttributeIdentifiers[i], parms.changedAttributeValues[i]);
            }
        }

        IWorkItem workItem = getWorkItem(parms.itemId, (String) null, parms.newWorkItem != null, parms.projectAreaItemId,
                parms.typeId, parms.categoryItemId, parms.intervalItemId, parms.changedAttributeIdentifiers,
                parms.changedAttributeValues);
        // The map built above is not passed on; getWorkItem receives the raw arrays.
        return postGetAllValues(parms, workItem);
    }    

    @SuppressWarnings("deprecation")
    @Override
    public String getTime() {
        // The first entry of the shared DATE_FORMATS list sets the output format of the server
        // time.
        String now = ((SimpleDateFormat) SafeSimpleDataFormat.DATE_FORMATS.get(0)).format(new Timestamp(new Date().getTime()));
        return now;
    }

    /**
     * Same logic as postGetAllValues(parms, workItem), kept separately; both must select
     * attributes the same way so the two endpoints give the same result.
     */
    private UIItemSetDTO[] getAllValues(ParmsGetAllValues parms, IWorkItem workItem) throws TeamRepositoryException {
        Identifier<IState> state = workItem.getState2();
        boolean ignoreDependencies = RestUtils.isTrue(parms.ignoreDependencies);
        Collection<String> attributes = new HashSet<String>();
        // parms.ids must not be null. Path ids are cut down to their leaf identifier, and the
        // HashSet collapses duplicates, so each attribute appears at most once. The order of the
        // result is not defined.
        if (parms.ids.length > 0) {
            for (String id : parms.ids) {
                String leafId = QueryableAttributePath.getLeafIdentifier(id);
                attributes.add(leafId);
            }
        } else {
            attributes.addAll(Arrays.asList(ATTRIBS_TO_RETURN));

            List<IAttributeHandle> customAttributeHandles = workItem.getCustomAttributes();
            // Custom attributes are resolved permission-aware, so attributes the caller may not
            // read are left out. Only writable, non-internal attributes with enumerable value sets
            // are added.
            if (!customAttributeHandles.isEmpty()) {
                List<IAttribute> customAttributes = getAuditableServer().resolveAuditablesPermissionAware(
                                  customAttributeHandles,
                                  IAttribute.FULL_PROFILE,
                                  null);
                for (IAttribute customAttribute : customAttributes) {
                    String attributeType = customAttribute.getAttributeType();
                    if (!customAttribute.isReadOnly() &&
                            !customAttribute.isInternal() &&
                            (AttributeTypes.isEnumerationAttributeType(attributeType) ||
                                    AttributeTypes.isEnumerationListAttributeType(attributeType) ||
                                    AttributeTypes.isItemAttributeType(attributeType) ||
                                    VALUE_SET_TYPES.contains(attributeType))) {
                        attributes.add(customAttribute.getIdentifier());
                    }
                }
            }
        }
        // If none of interval, category, item or type is given, values are gathered across all
        // work item types.
        boolean allTypes = (parms.intervalItemId == null) && (parms.categoryItemId == null) &&
                           (parms.itemId == null) && (parms.typeId == null);
        ArrayList<UIItemSetDTO> itemSetDTOs = new ArrayList<UIItemSetDTO>(attributes.size());
        for (String attribute : attributes) {
            UIItemSetDTO uiItemSet = RestFactory.eINSTANCE.createUIItemSetDTO();
            uiItemSet.setAttributeName(attribute);
             
            // When dependencies are ignored the work item is passed as null, so values do not
            // depend on its current field values.
            UIItemDTO[] vals = getValues(workItem.getProjectArea(), ignoreDependencies ? null : workItem, attribute, state,
                                         null /*action id*/, allTypes, RestUtils.isTrue(parms.absoluteURIs),
                                         RestUtils.isNullOrTrue(parms.includeArchived), false);
            for (int j = 0; j < vals.length; j++) {
                uiItemSet.getUiItems().add(vals[j]);
            }
            itemSetDTOs.add(uiItemSet);

        }

        return itemSetDTOs.toArray(new UIItemSetDTO[itemSetDTOs.size()]);
    }    
    
   /**
    * Returns an array of all possible values for the attributes in ids, or for the default
    * and the editable custom attributes if no ids are given, based on the work item's
    * current state.
    * 
    * <p>
    * @param parms - the method parameters
    * @param workItem - the work item the values are computed for
    * @return an array of UIItemSetDTO objects describing the permitted values for all 
    *         the attributes
    * 
    * @throws TeamRepositoryException
    */
   private UIItemSetDTO[] postGetAllValues(ParmsGetAllValues parms, IWorkItem workItem) throws TeamRepositoryException {
	   Identifier<IState> state = workItem.getState2();
	   boolean ignoreDependencies = RestUtils.isTrue(parms.ignoreDependencies);
	   Collection<String> attributes = new HashSet<String>();
	   // With explicit ids only those attributes are returned; the defaults and custom attributes
	   // are added only when ids is empty.
	   if (parms.ids.length > 0) {
		   for (String id : parms.ids) {
			   String leafId = QueryableAttributePath.getLeafIdentifier(id);
			   attributes.add(leafId);
		   }
	   } else {
		   attributes.addAll(Arrays.asList(ATTRIBS_TO_RETURN));

		   List<IAttributeHandle> customAttributeHandles = workItem.getCustomAttributes();
		   if (!customAttributeHandles.isEmpty()) {
			   List<IAttribute> customAttributes = getAuditableServer().resolveAuditablesPermissionAware(
					   customAttributeHandles,
					   IAttribute.FULL_PROFILE,
					   null);
			   for (IAttribute customAttribute : customAttributes) {
				   String attributeType = customAttribute.getAttributeType();
				   if (!customAttribute.isReadOnly() &&
						   !customAttribute.isInternal() &&
						   (AttributeTypes.isEnumerationAttributeType(attributeType) ||
								   AttributeTypes.isEnumerationListAttributeType(attributeType) ||
								   AttributeTypes.isItemAttributeType(attributeType) ||
								   VALUE_SET_TYPES.contains(attributeType))) {
					   attributes.add(customAttribute.getIdentifier());
				   }
			   }
		   }
	   }


	   // allTypes is true only when no context-narrowing parameter was sent.
	   boolean allTypes = (parms.intervalItemId == null) && (parms.categoryItemId == null) &&
			   (parms.itemId == null) && (parms.typeId == null);
	   ArrayList<UIItemSetDTO> itemSetDTOs = new ArrayList<UIItemSetDTO>(attributes.size());
	   for (String attribute : attributes) {
		   UIItemSetDTO uiItemSet = RestFactory.eINSTANCE.createUIItemSetDTO();
		   uiItemSet.setAttributeName(attribute);

		   UIItemDTO[] vals = getValues(workItem.getProjectArea(), ignoreDependencies ? null : workItem, attribute, state,
				   null /*action id*/, allTypes, RestUtils.isTrue(parms.absoluteURIs),
				   RestUtils.isNullOrTrue(parms.includeArchived), false);
		   for (int j = 0; j < vals.length; j++) {
			   uiItemSet.getUiItems().add(vals[j]);
		   }
		   itemSetDTOs.add(uiItemSet);

	   }


	   return itemSetDTOs.toArray(new UIItemSetDTO[itemSetDTOs.size()]);
   }

   @Override
    public boolean getHasWorkItemChanged(ParmsGetHasWorkItemChanged parms) throws TeamRepositoryException {
		RestUtils.checkParameter(parms.itemId);
        RestUtils.checkParameter(parms.stateId);
        
        IWorkItemHandle handle = (IWorkItemHandle) RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, parms.itemId, null);
        // Only the state id property is fetched, because nothing else of the work item is read
        // here.
        IWorkItem workItem = (IWorkItem) getItemService().fetchItem(handle, new String[]{ IWorkItem.STATE_ID_PROPERTY });
        
        Assert.isNotNull(workItem.getStateId(), "A work item fetched from the repository must not have a null state ID.");
        // Any new state of the work item counts as a change, so the link check below only runs
        // when the state is still the one the client has.
        if (!parms.stateId.equals(workItem.getStateId().getUuidValue())) {
            return true;
        }
        
        // check the links now
        if (parms.targetLinkItemIds == null || parms.targetLinkTypes == null) {
            // Without the link parameters the links can't be compared
            return false;
        }

        // we need to count all of the links for the work item both forwards and backwards
        IServerQueryService queryService = getQueryService();

        // create a query model object
        BaseAuditableLinkQueryModel.AuditableLinkQueryModel model = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;

        // create the query
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        // setup the predicate for searching from the source or target side
        IPredicate sourcePredicate = model.sourceRef().referencedItem().itemId()._eq(UUID.valueOf(parms.itemId));
        IPredicate targetPredicate = model.targetRef().referencedItem().itemId()._eq(UUID.valueOf(parms.itemId));

        // setup the predicates for a work item link on either side
        IPredicate sourceIsWorkItem = model.sourceRef().referencedItem()._isTypeOf(IWorkItem.ITEM_TYPE);
        IPredicate targetIsWorkItem = model.targetRef().referencedItem()._isTypeOf(IWorkItem.ITEM_TYPE);

        // setup the link type filter to exclude the Mentions link
        IPredicate excludeMentions = model.name()._notEq("com.ibm.team.workitem.linktype.textualReference");

        // setup archived items to be excluded from the response
        IPredicate excludeArchived = model.archived()._eq(false);

        // put them all together
        query.filter(sourcePredicate._or(targetPredicate)._and(sourceIsWorkItem._and(targetIsWorkItem))._and(excludeMentions)._and(excludeArchived));

        // select source, target and link type, which are used in the hash
        query.select(new ISelectionElement[]{ model.sourceRef().referencedItem().itemId(),
                model.targetRef().referencedItem().itemId(), model.name() });

        // query this guy
        IDataRow[] queryData = queryService.queryData(query, new Object[0]).toDataRowArray();

        // return true if they don't match
        if (parms.targetLinkItemIds.length != queryData.length) {
        	return true;
        }

        long serverLinksHash = computeServerLinksHash(parms.itemId, queryData);
        long clientLinksHash = computeClientLinksHash(parms.targetLinkTypes, parms.targetLinkItemIds);
        
        if (clientLinksHash != serverLinksHash) {
            return true;
        }
        
        return false;
    }

    @Override
    public String getDynaCacheWorkItemStateId(ParmsGetDynaCacheWorkItemStateId parms) throws TeamRepositoryException {
        RestUtils.checkParameter(parms.id);
                
        IWorkItem workItem = getWorkItemById(parms.id, IWorkItem.STATE_PROFILE);
        // getStateId() is dereferenced before the assertion below, so a null state id fails here
        // with a NullPointerException rather than the assertion message.
        String workItemStateId = workItem.getStateId().getUuidValue();
        Assert.isNotNull(workItemStateId, "A work item fetched from the repository must not have a null state ID.");
        
        // Only return the state if the work item's context is its project area or public
        IAttribute attribute = getWorkItemServer().findAttribute(workItem.getProjectArea(), IItem.CONTEXT_ID_PROPERTY, null);
        IAuditableServer auditableServer = getAuditableServer();
        // Assumes the context attribute always resolves to a UUID; a null value would throw here.
        // A state id is only returned when the context is the project area itself or public, so
        // other contexts get null.
        UUID contextId = (UUID) Utils.getValue(auditableServer, workItem, attribute, null);
        if (!contextId.getUuidValue().equals(workItem.getProjectArea().getItemId().getUuidValue()) &&
            !contextId.getUuidValue().equals(IContext.PUBLIC.getUuidValue())) {
            return null;
        }
        
        return workItemStateId;
    }
    
    /**
     * Sums per-link hashes, so the order of the two arrays does not matter, but both must have the
     * same length and be index-aligned (type i belongs to item id i). A longer targetLinkTypes is
     * ignored past targetLinkItemIds.length; a shorter one throws ArrayIndexOutOfBoundsException.
     */
    private long computeClientLinksHash(String[] targetLinkTypes, String[] targetLinkItemIds) {
        long linksHash = 0;
        
        // sum the hashes of the values in the two arrays
        for(int i=0; i < targetLinkItemIds.length; i++) {
        	// String hashCode is an int; the int sum is widened to long before being added, so the
        	// total can exceed int range without wrapping back. Each link contributes typeHash +
        	// otherEndHash, matching the server side.
        	linksHash += targetLinkTypes[i].hashCode() + targetLinkItemIds[i].hashCode();
        }
        
        return linksHash;
    }
    
    /**
     * Must produce the same value as computeClientLinksHash for the same set of links. Each row is
     * (source id, target id, link type name) in the order chosen by the query's select; the column
     * indexes 0, 1 and 2 depend on that order.
     */
    private long computeServerLinksHash(String sourceItemId, IDataRow[] dataRows) {
        long linksHash = 0;

        for(int i=0; i < dataRows.length; i++) {
            UUID sourceUuid = dataRows[i].getUUID(0);
            UUID targetUuid = dataRows[i].getUUID(1);
            String linkTypeId = dataRows[i].getString(2);
            
            // The client only sends the far end of each link, so the end that is not this work
            // item is hashed. Example: a link from this item to item B of type T adds T.hashCode()
            // + B.hashCode(), whichever side this item is on. A self-link hashes this item's own
            // id.
            linksHash += linkTypeId.hashCode() + (sourceItemId.equals(sourceUuid.getUuidValue()) ? targetUuid.getUuidValue().hashCode() : sourceUuid.getUuidValue().hashCode());
        }
        
        return linksHash;
    }
    
    @Override
    public long getMaxAttachmentSize() throws TeamRepositoryException {
        return ((IWorkItemServer) getService(IWorkItemServer.class)).fetchMaxAttachmentSize(null);
    }
    
    @Override
    public UIItemSetDTO getAllQueryableValues(ParmsGetAllQueryableValues parms) throws TeamRepositoryException {

        // Both ids are required because values are resolved against one attribute within one
        // project area.
        if(!RestUtils.isParameterSet(parms.projectAreaItemId) || !RestUtils.isParameterSet(parms.attributeId)) {
            throw new IllegalArgumentException("Retrieving an attribute's value set requires setting 'projectAreaItemId' and 'attributeId'");
        }

        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)getItemHandle(IProjectArea.ITEM_TYPE, parms.projectAreaItemId);
        // This repeats the line above with the same arguments, so the handle is unchanged.
        projectAreaHandle = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, parms.projectAreaItemId);
        String attributeIdentifier = QueryableAttributePath.getLeafIdentifier(parms.attributeId);

        UIItemSetDTO itemSetDTO = RestFactory.eINSTANCE.createUIItemSetDTO();

        itemSetDTO.setAttributeName(attributeIdentifier);

        // get UIItem array
        UIItemDTO[] vals = getValues(projectAreaHandle,
                                     null /*workitem*/,
                                     attributeIdentifier,
                                     null /*state id*/,
                                     null /*workflow action id*/,
                                     true /*all types*/,
                                     true /*absolute URIs */,
                                     RestUtils.isTrue(parms.includeArchived),
                                     true /* also load icons regardless of attribute type */);
        itemSetDTO.getUiItems().addAll(Arrays.asList(vals));

        return itemSetDTO;
    }
    
    
    @Override
    public UIItemDTO[] getValues(ParmsGetValues parms) throws TeamRepositoryException {
        // A missing itemId makes getWorkItem build a new work item from the project area, type,
        // category and interval.
        IWorkItem workItem = getWorkItem(parms.itemId,
                (String) null, !RestUtils.isParameterSet(parms.itemId), parms.projectAreaItemId, parms.typeId,
                parms.categoryItemId, parms.intervalItemId, parms.attributeIdentifiers, parms.attributeValues);
        // The work item is turned into a working copy so the attribute values passed in can be
        // applied before the values are computed.
        workItem = (IWorkItem) workItem.getWorkingCopy();

        Identifier<IState> state = RestUtils.isParameterSet(parms.status) ? Identifier.create(IState.class, parms.status)
                : null;
        Identifier<IWorkflowAction> action = RestUtils.isParameterSet(parms.actionId) ? Identifier.create(
                IWorkflowAction.class, parms.actionId) : null;
        // allTypes is false here, so values are limited to the work item's own type.
        return getValues(workItem.getProjectArea(), workItem, parms.attributeName, state, action, false,
                RestUtils.isTrue(parms.absoluteURIs), RestUtils.isNullOrTrue(parms.includeArchived), false);
    }

	private Identifier<IWorkflowAction> getAction(IWorkflowInfo info, Identifier<IState> state, String actionIdString) {
        if(info == null)
            return null;

        // Returns the first action whose string id matches, or null when there is no workflow info
        // or no match.
        Identifier[] actions = info.getActionIds(state);

        for(int i = 0; i < actions.length; i++) {
            if(actions[i].getStringIdentifier().equals(actionIdString))
                return actions[i];
        }

        return null;
    }
}
