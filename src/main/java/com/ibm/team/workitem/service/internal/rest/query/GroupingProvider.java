/*
 * Turns raw query grouping results, each a key string with a count, into GroupCountDTOs for the
 * REST layer. The constructor picks one nested Provider strategy from the attribute's identifier
 * and type, and the public createDTOs hands the counts to it. Each strategy turns keys into
 * display values such as enumeration literals, items, work item types, workflow states,
 * resolutions or tags, and reads the project area, attribute, converter, work item common and
 * locale from the enclosing instance. Null or empty keys become a localized "not set" entry in the
 * strategies that check for them, and several strategies sort their output by a locale-aware
 * collator on the label.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.icu.text.Collator;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.expression.QueryableWorkItemAttribute;
import com.ibm.team.workitem.common.internal.model.ConfigurationItem;
import com.ibm.team.workitem.common.internal.query.rest.dto.GroupCountDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.query.IGroupCount;
import com.ibm.team.workitem.common.query.SyntheticAttributeIdentifiers;
import com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.internal.rest.DTOConverter;
import com.ibm.team.workitem.service.internal.rest.IDTOConversionService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Creates {@link GroupCountDTO} instances for grouping results for various attributes.
 */
public class GroupingProvider {

    /**
     * Strategy base: each subclass maps the whole list of group counts to DTOs at once, so it can
     * merge, split or reorder groups. The subclasses are inner classes and read the outer
     * GroupingProvider's fields and helpers.
     */
    private static abstract class Provider {
        
        public abstract List<GroupCountDTO> createDTOs(List<IGroupCount> groupCounts) throws TeamRepositoryException;
    }
    
    /**
     * Fallback strategy and superclass of both enumeration providers: one DTO per group count,
     * keeping input order, with the raw key handed to the converter as the value and no special
     * case for null or empty keys.
     */
    private class DefaultProvider extends Provider {
        
        @Override
        public List<GroupCountDTO> createDTOs(List<IGroupCount> groupCounts)
                throws TeamRepositoryException {
            // Presized to the input, because exactly one DTO is produced per group count.
            List<GroupCountDTO> dtos = new ArrayList<GroupCountDTO>(groupCounts.size());
            for (IGroupCount groupCount : groupCounts) {
                dtos.add(createDTO(groupCount.getKey(), groupCount.getCount()));
            }
            return dtos;
        }
    }
    
    /**
     * Resolves each key to a literal of the attribute's enumeration so the DTO carries the
     * literal's label and icon rather than its raw identifier.
     */
    private class EnumerationProvider extends DefaultProvider {
        
        @Override
        public List<GroupCountDTO> createDTOs(List<IGroupCount> groupCounts)
                throws TeamRepositoryException {
            IWorkItemCommon workItemCommon = getWorkItemCommon();
            // The queryable attribute only supplies an identifier, so the full IAttribute is
            // looked up in the project area; the enumeration and the attribute type both come from
            // it.
            IAttribute attribute = workItemCommon.findAttribute(getProjectArea(), getAttribute().getIdentifier(), null);
            IEnumeration<? extends ILiteral> enumeration = workItemCommon.resolveEnumeration(attribute, null);
            // Without an enumeration the keys cannot be resolved, so the raw keys are emitted as
            // the default provider does.
            if (enumeration == null) {
                return super.createDTOs(groupCounts);
            }
            AttributeType attributeType = AttributeTypes.getAttributeType(attribute.getAttributeType());
            
            List<GroupCountDTO> dtos = new ArrayList<GroupCountDTO>(groupCounts.size());
            for (IGroupCount groupCount : groupCounts) {
                // Empty keys are handled before valueOf, so only non-empty strings are turned into
                // identifiers.
                if (hasEmptyValue(groupCount)) {
                    dtos.add(createEmptyDTO(groupCount));
                    continue;
                }
                
                @SuppressWarnings("unchecked")
                Identifier<ILiteral> identifier = (Identifier<ILiteral>) attributeType.valueOf(groupCount.getKey(), null);
                ILiteral literal = enumeration.findEnumerationLiteral(identifier);
                if (literal != null) {
                    dtos.add(createDTO(literal, groupCount.getCount()));
                }
                else {
                    // A key with no matching literal still gets a row, labelled with its own
                    // identifier and with no icon, so its count is not lost.
                    dtos.add(createDTO(identifier.getStringIdentifier(), identifier.getStringIdentifier(), null, groupCount.getCount()));
                }
            }
            // Output keeps the input order; this provider does not sort.
            return dtos;
        }
    }

    /**
     * Keys of enumeration-list attributes hold several literal ids, so counts are split per
     * literal and summed. For example, a key listing literals a and b with count 3 plus a key
     * listing only b with count 2 yield a with 3 and b with 5.
     */
    private class EnumerationListProvider extends DefaultProvider {
        
        @Override
        public List<GroupCountDTO> createDTOs(List<IGroupCount> groupCounts)
                throws TeamRepositoryException {
            IWorkItemCommon workItemCommon = getWorkItemCommon();
            IAttribute attribute = workItemCommon.findAttribute(getProjectArea(), getAttribute().getIdentifier(), null);
            IEnumeration<? extends ILiteral> enumeration = workItemCommon.resolveEnumeration(attribute, null);
            if (enumeration == null) {
                return super.createDTOs(groupCounts);
            }
            AttributeType attributeType = AttributeTypes.getAttributeType(attribute.getAttributeType());
            
            // Accumulator from resolved literal to its summed count across all groups.
            Map<ILiteral, Integer> literalMap = new HashMap<ILiteral, Integer>();
            for (IGroupCount groupCount : groupCounts) {
                Collection<String> ids = new SeparatedStringList(groupCount.getKey());
                for (String id : ids) {
                    @SuppressWarnings("unchecked")
                    Identifier<ILiteral> identifier = (Identifier<ILiteral>) attributeType.valueOf(id, null);
                    ILiteral literal = enumeration.findEnumerationLiteral(identifier);
                    // Ids that do not resolve to a literal are dropped, and their count is not
                    // added to any row.
                    if (literal != null) {
                        addLiteral(literalMap, literal, groupCount.getCount());
                    }
                }
            }
            
            List<GroupCountDTO> dtos = new ArrayList<GroupCountDTO>(groupCounts.size());
            // The rows follow HashMap iteration order, which is unspecified, and no sort is
            // applied afterwards.
            for (ILiteral literal : literalMap.keySet()) {
                int count = literalMap.get(literal);
                dtos.add(createDTO(literal, count));
            }
            
            return dtos;
        }
        
        /**
         * Adds count to the running total for the literal, starting a new entry on its first
         * occurrence.
         */
        private void addLiteral(Map<ILiteral, Integer> literalMap, ILiteral literal, int count) {
            Integer currentCount = literalMap.get(literal);
            if (currentCount == null) {
                literalMap.put(literal, count);
            }
            else {
                literalMap.put(literal, currentCount.intValue() + count);
            }
        }
    }
    
    /**
     * For item-valued attributes, where each key identifies an item: the key is turned into the
     * attribute's value through the auditable common, converted to a DTO, and the result is sorted
     * by label.
     */
    private class AuditableProvider extends Provider {
        
        @Override
        public List<GroupCountDTO> createDTOs(List<IGroupCount> groupCounts)
                throws TeamRepositoryException {
            AttributeType attributeType = AttributeTypes.getAttributeType(getAttribute().getAttributeType());
            
            List<GroupCountDTO> dtos = new ArrayList<GroupCountDTO>(groupCounts.size());
            for (IGroupCount groupCount : groupCounts) {
                if (hasEmptyValue(groupCount)) {
                    dtos.add(createEmptyDTO(groupCount));
                }
                else {
                    // Utils.getAttributeValue parses the key according to the attribute type,
                    // producing the handle that the converter then labels.
                    Object handle = Utils.getAttributeValue(getWorkItemCommon().getAuditableCommon(), attributeType, groupCount.getKey());
                    dtos.add(createDTO(handle, groupCount.getCount()));
                }
            }
            
            // Sorting happens only after all DTOs are built, because labels come from the
            // converter.
            sortByLabel(dtos);
            return dtos;
        }
    }

    /**
     * Collapses category groups into their top-level categories. A label with no '/' is a root,
     * and every deeper category adds its count to the root named by the text before the first '/'.
     * Example: "A"=2, "A/x"=3 and "B/y"=4 give root A with 5, reusing A's own DTO, and root B with
     * 4, created with count 0.
     */
    private class RootCategoryProvider extends AuditableProvider {
        private static final char DELIMITER = '/';

        @Override
        public List<GroupCountDTO> createDTOs(List<IGroupCount> groupCounts)
                throws TeamRepositoryException {
            // make a normal category dtos
            List<GroupCountDTO> dtos = super.createDTOs(groupCounts);
            // map of category root dtos
            Map<String, GroupCountDTO> roots = new HashMap<String, GroupCountDTO>();
            
            // Scan for any root categories
            for (GroupCountDTO groupCountDTO : dtos) {
                // The labels come from the converter's long-label form, which this code treats as
                // the slash-separated category path.
                String label = groupCountDTO.getValue().getLabel();
                // root => no separator
                int delimiterIndex = label.indexOf(DELIMITER);
                if (delimiterIndex == -1) {
                    // Stores the existing DTO itself, so the counts added later accumulate on the
                    // object that is also returned.
                    roots.put(label, groupCountDTO);
                }
            }
            
            // create root categories
            for (GroupCountDTO groupCountDTO : dtos) {
                String label = groupCountDTO.getValue().getLabel();
                // root => no separator
                int delimiterIndex = label.indexOf(DELIMITER);
                // The test is greater than zero rather than not -1, so labels that start with the
                // delimiter have no root prefix and are left out of every root.
                if(delimiterIndex > 0) {
                    String rootCategory = label.substring(0, delimiterIndex);
                    GroupCountDTO rootDTO = roots.get(rootCategory);
                    if (rootDTO == null) {
                        // The root had no group of its own in the results, so it is looked up by a
                        // one-element name path and begins at count 0.
                        ICategoryHandle root = getWorkItemCommon().findCategoryByNamePath(getProjectArea(), Collections
                                .singletonList(rootCategory), null);
                        rootDTO = createDTO(root, 0);
                        roots.put(rootCategory, rootDTO);
                    }
                    
                    // Mutates the root DTO in place, so a root's final count is its own count, if
                    // it had one, plus the counts of each of its descendants in the results.
                    rootDTO.setCount(rootDTO.getCount() + groupCountDTO.getCount());
                }
            }

            // sort the values by label
            ArrayList<GroupCountDTO> rootDTOs = new ArrayList<GroupCountDTO>(roots.values());
            // Only the root DTOs are returned; child category rows are discarded once their counts
            // have been added to their root.
            sortByLabel(rootDTOs);
            return rootDTOs;
        }
    }
    
    /**
     * Keys are work item type ids; each resolved type is converted to a DTO, and unknown ids still
     * get a row using the id as both label and identifier.
     */
    private class TypeProvider extends Provider {
        
        @Override
        public List<GroupCountDTO> createDTOs(List<IGroupCount> groupCounts)
                throws TeamRepositoryException {
            IWorkItemCommon workItemCommon = getWorkItemCommon();
            
            List<GroupCountDTO> dtos = new ArrayList<GroupCountDTO>(groupCounts.size());
            for (IGroupCount groupCount : groupCounts) {
                if (hasEmptyValue(groupCount)) {
                    dtos.add(createEmptyDTO(groupCount));
                    continue;
                }
                
                // Types are looked up within this provider's project area, so an id defined only
                // in another area falls back to the raw id row.
                IWorkItemType type = workItemCommon.findWorkItemType(getProjectArea(), groupCount.getKey(), null);
                if (type == null) {
                    dtos.add(createDTO(groupCount.getKey(), groupCount.getKey(), null, groupCount.getCount()));
                }
                else {
                    dtos.add(createDTO(type, groupCount.getCount()));
                }
            }
            
            sortByLabel(dtos);
            return dtos;
        }
    }
    
    /**
     * Used for both "tags" and "stringList" attributes: each key is split into its entries, counts
     * are summed per entry across groups, and rows come out in collator order of the tag text.
     */
    private class TagProvider extends Provider {
        
        @Override
        public List<GroupCountDTO> createDTOs(List<IGroupCount> groupCounts) {
            Map<String, Integer> tagMap = new HashMap<String, Integer>();
            for (IGroupCount groupCount : groupCounts) {
                Collection<String> tags = new SeparatedStringList(groupCount.getKey());
                // If splitting yields nothing, the whole key is counted as one tag, so groups
                // whose key does not split into entries still appear.
                if (tags.isEmpty()) {
                    addTag(tagMap, groupCount.getKey(), groupCount.getCount());
                }
                else {
                    for (String tag : tags) {
                        addTag(tagMap, tag, groupCount.getCount());
                    }
                }
            }
            
            List<String> tags = new ArrayList<String>(tagMap.size());
            tags.addAll(tagMap.keySet());
            // Sorting the tag strings before building the DTOs gives the final order; the list is
            // not sorted again.
            Collections.sort(tags, Collator.getInstance(getLocale()));
            
            List<GroupCountDTO> dtos = new ArrayList<GroupCountDTO>(groupCounts.size());
            for (String tag : tags) {
                int count = tagMap.get(tag);
                // The tag string itself is passed as the value for the converter to label.
                dtos.add(createDTO(tag, count));
            }
            
            return dtos;
        }
        
        /**
         * Adds count to the running total for the tag, starting a new entry on its first
         * occurrence.
         */
        private void addTag(Map<String, Integer> tagMap, String tag, int count) {
            Integer currentCount = tagMap.get(tag);
            if (currentCount == null) {
                tagMap.put(tag, count);
            }
            else {
                tagMap.put(tag, currentCount.intValue() + count);
            }
        }
    }
    
    /**
     * Keys are workflow state ids. Names and icons come from the project area's combined workflow
     * infos, falling back to the raw id for an unknown name. When several rows end up with the
     * same label, each is suffixed with its workflow's name to tell them apart.
     */
    private class StatusProvider extends Provider {
        
        @Override
        public List<GroupCountDTO> createDTOs(List<IGroupCount> groupCounts) throws TeamRepositoryException {
            IWorkItemCommon workItemCommon = getWorkItemCommon();
            ICombinedWorkflowInfos workflows = workItemCommon.findCombinedWorkflowInfos(getProjectArea(), null);
            
            List<GroupCountDTO> dtos = new ArrayList<GroupCountDTO>(groupCounts.size());
            for (IGroupCount groupCount : groupCounts) {
                if (hasEmptyValue(groupCount)) {
                    dtos.add(createEmptyDTO(groupCount));
                    continue;
                }
                
                // The key becomes a typed state identifier so the combined workflow infos can look
                // up its name and icon.
                Identifier<IState> state = Identifier.create(IState.class, groupCount.getKey());
                String name = workflows.getStateName(state);
                URL iconURL = workflows.getStateIconName(state);
                dtos.add(createDTO(name != null ? name : state.getStringIdentifier(), state.getStringIdentifier(), iconURL, groupCount.getCount()));
            }
            // Groups rows by label to find states from different workflows that share a display
            // name.
            Map<String, List<GroupCountDTO>> dtosByName = organizeGroupCountDTOsByName(dtos);
            for (List<GroupCountDTO> dtoValues : dtosByName.values()) {
                // Only labels shared by two or more rows are decorated; unique labels stay plain.
                if (dtoValues.size() > 1) {
                    for (GroupCountDTO dto : dtoValues) {
                        // Looks up the workflow by the row's id, which for state rows is the state
                        // id set by createDTO.
                        String workflowName = getWorkflowName(dto, workflows);
                        if (workflowName != null) {
                            String pattern = com.ibm.team.workitem.service.internal.rest.Messages.getClientString("WorkItemRestService.WORKFLOW_DECORATION"); //$NON-NLS-1$
                            // The label and the workflow name are combined through the localized
                            // decoration pattern.
                            dto.getValue().setLabel(NLS.bind(pattern, dto.getValue().getLabel(), new Object[] { workflowName }));
                        }
                    }
                }
            }
            // Sorting runs after decoration, so decorated labels sort by their full text.
            sortByLabel(dtos);
            
            return dtos;
        }

        /**
         * Lazily built map from state id to owning workflow name, filled on the first
         * getWorkflowName call and reused afterwards. If one state id occurs in several workflows,
         * the last workflow visited wins.
         */
        private Map<String, String> fWorkflowNamesById;
        private String getWorkflowName(GroupCountDTO dto, ICombinedWorkflowInfos workflows) {
            if (fWorkflowNamesById == null) {
                fWorkflowNamesById = new HashMap<String, String>();
                for (IWorkflowInfo info : workflows.getWorkflowInfos()) {
                    for (Identifier<IState> identifier : info.getAllStateIds()) {
                        fWorkflowNamesById.put(identifier.getStringIdentifier(), info.getName());
                    }
                }
            }

            // Returns null for ids in no workflow, and the caller then leaves that label
            // undecorated.
            return fWorkflowNamesById.get(dto.getValue().getId());
        }
    }
    
    /**
     * Keys are resolution ids. Labels come from the workflows used by the project area's work item
     * types; a resolution defined in several of them gets a combined label, and rows that still
     * share a label are suffixed with a workflow name.
     */
    private class ResolutionProvider extends Provider {

        @Override
        public List<GroupCountDTO> createDTOs(List<IGroupCount> groupCounts) throws TeamRepositoryException {
            IWorkItemCommon workItemCommon = getWorkItemCommon();
            ICombinedWorkflowInfos workflows = workItemCommon.findCombinedWorkflowInfos(getProjectArea(), null);

            List<GroupCountDTO> dtos = new ArrayList<GroupCountDTO>(groupCounts.size());

            // Built once per call, from resolution id to one entry per workflow that defines that
            // resolution.
            Map<String, List<ResolutionInfo>> resolutionsMap = buildWorkflowResolutionsMap();

            for (IGroupCount groupCount : groupCounts) {
                if (hasEmptyValue(groupCount)) {
                    dtos.add(createEmptyDTO(groupCount));
                    continue;
                }
                Identifier<IResolution> resolution = Identifier.create(IResolution.class, groupCount.getKey());
                List<ResolutionInfo> resolutionsWithThisId = resolutionsMap.get(groupCount.getKey());
                String name = null;
                if (resolutionsWithThisId != null) {
                    // The name stays null when no known workflow defines the id, and the raw
                    // identifier is then used as the label.
                    name = getLabelForResolution(resolutionsWithThisId); 
                }
                // The icon comes from the combined workflow infos, not from the per-workflow map
                // built above.
                URL iconURL = workflows.getResolutionIconName(resolution);
                dtos.add(createDTO(name != null ? name : resolution.getStringIdentifier(), resolution.getStringIdentifier(), iconURL, groupCount.getCount()));
            }
            Map<String, List<GroupCountDTO>> dtosByName = organizeGroupCountDTOsByName(dtos);
            for (List<GroupCountDTO> dtoValues : dtosByName.values()) {
                if (dtoValues.size() > 1) {
                    for (GroupCountDTO dto : dtoValues) {
                        String resolutionId = dto.getValue().getId();
                        // Decoration uses the first workflow recorded for the resolution id; ids
                        // missing from the map are left as they are.
                        List<ResolutionInfo> resolutionInfo = resolutionsMap.get(resolutionId);
                        if (resolutionInfo != null) {
                            String workflowName = resolutionInfo.get(0).getWorkflowName();
                            String pattern = com.ibm.team.workitem.service.internal.rest.Messages.getClientString("WorkItemRestService.WORKFLOW_DECORATION"); //$NON-NLS-1$
                            dto.getValue().setLabel(NLS.bind(pattern, dto.getValue().getLabel(), new Object[] { workflowName }));
                        }
                    }
                }
            }
            sortByLabel(dtos);

            return dtos;
        }

        /**
         * Gathers the distinct categories of all work item types, maps each to its workflow id,
         * drops duplicate ids, loads each workflow, and indexes every resolution by its string id.
         * Null workflow ids and workflows that cannot be found are skipped.
         */
        private Map<String, List<ResolutionInfo>> buildWorkflowResolutionsMap() throws TeamRepositoryException {
            Set<String> typeCategories = new HashSet<String>();
            List<IWorkItemType> workItemTypes = getWorkItemCommon().findWorkItemTypes(getProjectArea(), null);
            for (IWorkItemType workItemType : workItemTypes) {
                typeCategories.add(workItemType.getCategory());
            }

            List<IWorkflowInfo> workflowInfos = new ArrayList<IWorkflowInfo>();
            // The cast is needed because getWorkflowIdForCategory and getWorkflowInfo are used on
            // the concrete WorkflowManager.
            final WorkflowManager workflowManager = (WorkflowManager) getWorkItemCommon().getWorkflowManager();
            Set<String> workflowIds = new HashSet<String>();
            for (String typeCategory : typeCategories) {
                String newWorkflowId = workflowManager.getWorkflowIdForCategory(getProjectArea(), typeCategory, false, null);
                // A set collapses categories that share a workflow, so each workflow is loaded and
                // indexed only once.
                workflowIds.add(newWorkflowId);
            }
            for (String workflowId : workflowIds) {
                if (workflowId != null) {
                    IWorkflowInfo workflow = workflowManager.getWorkflowInfo(getProjectArea(), workflowId, true, null);
                    if (workflow != null) {
                        workflowInfos.add(workflow);
                    }
                }
            }

            Map<String, List<ResolutionInfo>> workflowItemsMap = new HashMap<String, List<ResolutionInfo>>();
            for (IWorkflowInfo workflow : workflowInfos) {
                for (Identifier<IResolution> resolution : workflow.getAllResolutionIds()) {
                    // The constructor takes the workflow name first and the resolution name
                    // second.
                    ResolutionInfo info = new ResolutionInfo(workflow.getName(), workflow.getResolutionName(resolution));
                    String resolutionId = resolution.getStringIdentifier();
                    List<ResolutionInfo> resolutionList = workflowItemsMap.get(resolutionId);
                    if (resolutionList == null) {
                        // A list is created only together with its first entry, so each list in
                        // the map holds at least one element.
                        resolutionList = new ArrayList<ResolutionInfo>();
                        workflowItemsMap.put(resolutionId, resolutionList);
                    }
                    resolutionList.add(info);
                }
            }
            return workflowItemsMap;
        }

        /**
         * With one entry the label is its resolution name. With several, resolution names and
         * workflow names are each folded pairwise through the separator pattern, then joined with
         * the decoration pattern. For (W1, Fixed) and (W2, Done), resolutions is sep(Fixed, Done),
         * workflows is sep(W1, W2), and the label is decoration(resolutions, workflows). The list
         * must be non-empty, or the first iterator.next() throws.
         */
        public String getLabelForResolution(List<ResolutionInfo> resolutionList) {
            String label;
            if (resolutionList.size() == 1) {
                label = resolutionList.get(0).getResolutionName();
            } else {
                Iterator<ResolutionInfo> iterator = resolutionList.iterator();
                String commaSeparatedPattern;
                ResolutionInfo info = iterator.next();
                String resolutions = info.getResolutionName();
                String workflows = info.getWorkflowName();
                while (iterator.hasNext()) {
                    commaSeparatedPattern = com.ibm.team.workitem.service.internal.rest.Messages.getClientString("WorkItemRestService.WORKFLOW_STATE_DECORATIVE_NAME"); //$NON-NLS-1$
                    info = iterator.next();
                    resolutions = NLS.bind(commaSeparatedPattern, resolutions, new Object[] { info.getResolutionName()});
                    workflows = NLS.bind(commaSeparatedPattern, workflows, new Object[] { info.getWorkflowName()});
                }

                String showWorkflowPattern = com.ibm.team.workitem.service.internal.rest.Messages.getClientString("WorkItemRestService.WORKFLOW_DECORATION"); //$NON-NLS-1$
                label = NLS.bind(showWorkflowPattern, resolutions, new Object[] { workflows});

            }
            return label;
        }

        /**
         * Pairs a resolution's display name with the name of the workflow that defines it.
         */
        private class ResolutionInfo {
            private String fResolutionName;
            private String fWorkflowName;

            public ResolutionInfo(String workflowName, String resolutionName) {
                fResolutionName = resolutionName;
                fWorkflowName = workflowName;
            }

            public String getResolutionName() {
                return fResolutionName;
            }

            public String getWorkflowName() {
                return fWorkflowName;
            }
        }
    }
    
    /**
     * Is this an internal attribute?
     * 
     * @param attribute the attribute
     * @return {@code true} if the given attribute is internal, or {@code false} otherwise
     */
    public static boolean isInternal(IQueryableAttribute attribute) {
        // Only QueryableWorkItemAttribute exposes a model attribute to ask; any other
        // implementation is reported as not internal.
        if (attribute instanceof QueryableWorkItemAttribute) {
            IAttribute attr = ((QueryableWorkItemAttribute)attribute).getAttribute();
            return attr.isInternal();
        }
        return false;
    }
    
    /**
     * Is the given attribute valid for histogram computation?
     * 
     * @param attribute the attribute to check
     * @return {@code true} if the given attribute is valid, or {@code false} otherwise
     */
    public static boolean isValidHistogramAttribute(IQueryableAttribute attribute) {
        // Synthetic attributes are allowed only if listed in the grouping set, and they skip the
        // internal check and the type rules below.
        if (attribute.isSynthetic()) {
            return SyntheticAttributeIdentifiers.GROUPING_ATTRIBUTES.contains(attribute.getIdentifier());
        }
        
        if (isInternal(attribute)) {
            return false;
        }
        
        return isValidHistogramAttribute(attribute.getIdentifier(), attribute.getAttributeType());
    }
    
    /**
     * Returns true for enumeration, enumeration-list and stringList types, for item types other
     * than the project area, for "type" and "tags" types, for the state and resolution attributes,
     * and for small and medium strings; any other combination returns false. The project area
     * attribute falls through to the later tests, which reject it unless one of them matches.
     */
    private static boolean isValidHistogramAttribute(String identifier, String attributeType) {
        // valid attributes (even if they're list types)
        if (!AttributeTypes.isEnumerationAttributeType(attributeType) && 
                !AttributeTypes.isEnumerationListAttributeType(attributeType) &&
                !"stringList".equals(attributeType)) { //$NON-NLS-1$
            // auditable types other than the project area
            if (!AttributeTypes.isItemAttributeType(attributeType) || IWorkItem.PROJECT_AREA_PROPERTY.equals(identifier)) {
                if (!"type".equals(attributeType)) { //$NON-NLS-1$
                    if (!"tags".equals(attributeType)) { //$NON-NLS-1$
                        if (!IWorkItem.STATE_PROPERTY.equals(identifier)) {
                            if (!IWorkItem.RESOLUTION_PROPERTY.equals(identifier)) {
                                // not a known string type
                                if (!"smallString".equals(attributeType) &&  //$NON-NLS-1$
                                        !"mediumString".equals(attributeType)) { //$NON-NLS-1$
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * The order of the checks decides the strategy: the category-root identifier wins over its
     * type, the enumeration and item type checks run before the state and resolution identifier
     * checks, and anything unmatched gets DefaultProvider.
     */
    private Provider createProvider(IQueryableAttribute attribute) {
        String attributeID= attribute.getIdentifier();
        if ("com.ibm.team.workitem.internal.categoryRoot".equals(attributeID)) {
            return new RootCategoryProvider();
        }
        
        String attributeType = attribute.getAttributeType();
        if (AttributeTypes.isEnumerationAttributeType(attributeType)) {
            return new EnumerationProvider();
        }
        if (AttributeTypes.isEnumerationListAttributeType(attributeType)) {
            return new EnumerationListProvider();
        }
        if (AttributeTypes.isItemAttributeType(attributeType)) {
            return new AuditableProvider();
        }
        if ("type".equals(attributeType)) { //$NON-NLS-1$
            return new TypeProvider();
        }
        if ("tags".equals(attributeType)) { //$NON-NLS-1$
            return new TagProvider();
        }
        if (IWorkItem.STATE_PROPERTY.equals(attributeID)) {
            return new StatusProvider();
        }
        if (IWorkItem.RESOLUTION_PROPERTY.equals(attributeID)) {
            return new ResolutionProvider();
        }
        if ("stringList".equals(attributeType)) { //$NON-NLS-1$
            return new TagProvider();
        }
        return new DefaultProvider();
    }
    
    private Provider fProvider;
    private IProjectAreaHandle fProjectArea;
    private IQueryableAttribute fAttribute;
    private DTOConverter fConverter;
    private IWorkItemCommon fWorkItemCommon;
    private Locale fLocale;
    
    public GroupingProvider(IProjectAreaHandle projectArea, IQueryableAttribute attribute,
            DTOConverter converter, IWorkItemCommon workItemCommon, Locale locale) {
        // The provider is created before the fields are assigned; this works because providers
        // read the fields only when createDTOs runs.
        fProvider = createProvider(attribute);
        fProjectArea = projectArea;
        fAttribute = attribute;
        fConverter = converter;
        fWorkItemCommon = workItemCommon;
        fLocale = locale;
    }
    
    /**
     * Each call runs the strategy chosen at construction; StatusProvider's cached workflow-name
     * map persists across calls on the same instance.
     */
    public List<GroupCountDTO> createDTOs(List<IGroupCount> groupCounts) throws TeamRepositoryException {
        return fProvider.createDTOs(groupCounts);
    }
    
    /**
     * Lets the converter build the value DTO with long labels from any model object or string; the
     * count is set as given.
     */
    private GroupCountDTO createDTO(Object value, int count) {
        GroupCountDTO dto = RestFactory.eINSTANCE.createGroupCountDTO();
        UIItemDTO valueDTO = fConverter.convertGeneric(value, IDTOConversionService.LONG_LABELS, false);
        dto.setValue(valueDTO);
        dto.setCount(count);
        return dto;
    }
    
    private GroupCountDTO createDTO(String label, String identifier, URL iconUrl, int count) {
        // Wraps an identifier, label and optional icon in a ConfigurationItem for values without a
        // resolvable model object, so the same converter path produces the value DTO.
        ConfigurationItem value = new ConfigurationItem(fProjectArea, identifier, label, iconUrl, -1);
        UIItemDTO valueDTO = fConverter.convertGeneric(value, IDTOConversionService.LONG_LABELS, false);
        GroupCountDTO dto = RestFactory.eINSTANCE.createGroupCountDTO();
        dto.setValue(valueDTO);
        dto.setCount(count);
        return dto;
    }

    /**
     * Builds the "not set" row directly instead of through the converter: empty id, null-value
     * flag set, localized label, and the group's count.
     */
    private GroupCountDTO createEmptyDTO(IGroupCount groupCount) {
        UIItemDTO emptyValue = RestFactory.eINSTANCE.createUIItemDTO();
        emptyValue.setId(""); //$NON-NLS-1$
        emptyValue.setIsNullValue(true);
        emptyValue.setLabel(Messages.getClientString("GroupingProvider.NOT_SET_LABEL")); //$NON-NLS-1$

        GroupCountDTO dto = RestFactory.eINSTANCE.createGroupCountDTO();
        dto.setValue(emptyValue);
        dto.setCount(groupCount.getCount());
        return dto;
    }
    
    /**
     * Sorts the list in place using the collator for this provider's locale. Rows with a null
     * value come before rows with one, and two null values compare as equal.
     */
    private void sortByLabel(List<GroupCountDTO> dtos) {
        final Collator collator = Collator.getInstance(getLocale());
        Collections.sort(dtos, new Comparator<GroupCountDTO>() {
            @Override
            public int compare(GroupCountDTO dto1, GroupCountDTO dto2) {
                UIItemDTO itemDTO1 = dto1.getValue();
                UIItemDTO itemDTO2 = dto2.getValue();
                if (itemDTO1 == itemDTO2) {
                    return 0;
                }
                if (itemDTO1 == null) {
                    return -1;
                }
                if (itemDTO2 == null) {
                    return 1;
                }
                
                String label1 = itemDTO1.getLabel();
                String label2 = itemDTO2.getLabel();
                return collator.compare(label1, label2);
            }
               
        });
    }
    
    /**
     * Retrieve a map of the provided {@link GroupCountDTO}s organized by the label of their value.
     * 
     * @param dtos the given dtos to organize
     * @return the dtos organized by name
     */
    private Map<String, List<GroupCountDTO>> organizeGroupCountDTOsByName(List<GroupCountDTO> dtos) {
        // Rows with equal labels end up in the same list, in their original order.
        Map<String, List<GroupCountDTO>> dtosByName = new HashMap<String, List<GroupCountDTO>>();
        for (GroupCountDTO dto : dtos) {
            String label = dto.getValue().getLabel();
            List<GroupCountDTO> counts = dtosByName.get(label);
            if (counts == null) {
                // A capacity of two suits the expected case, where a shared label comes from only
                // a few workflows.
                counts = new ArrayList<GroupCountDTO>(2);
                dtosByName.put(label, counts);
            }
            counts.add(dto);
        }
        return dtosByName;
    }
    
    /**
     * @return {@code true} if the given groupCount represents an empty value, or {@code false} otherwise
     */
    private boolean hasEmptyValue(IGroupCount groupCount) {
        // Both a null key and an empty string count as "not set".
        return groupCount.getKey() == null || groupCount.getKey().length() == 0;
    }

    /**
     * @return the work Item common
     */
    private IWorkItemCommon getWorkItemCommon() {
        return fWorkItemCommon;
    }

    /**
     * @return the attribute
     */
    private IQueryableAttribute getAttribute() {
        return fAttribute;
    }

    /**
     * @return the project area
     */
    private IProjectAreaHandle getProjectArea() {
        return fProjectArea;
    }
    
    /**
     * @return the locale
     */
    private Locale getLocale() {
        return fLocale;
    }
}
