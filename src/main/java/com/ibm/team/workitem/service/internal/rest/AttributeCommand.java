/*
 * Converts a string value from a REST request into a typed value and writes it into a work item
 * working copy, with one command per attribute. AttributeCommands caches commands per project area
 * and attribute id, finding the attribute through the server and building the command with create,
 * which picks a subclass by attribute identifier first and by attribute type second. Most
 * subclasses extend DefaultAttributeCommand, whose modify ensures the attribute is present and
 * then stores whatever the overridden getValue returns. CommentCommand and TypeCommand replace
 * modify entirely. All command fields are final and set at construction, so one cached instance
 * can be applied to many work items.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.DurationFormat;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.TagsAttributeType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

/**
 * Stateless command for updating an attribute value of a work item.
 * Commands may be cached and reused across work items.
 */
public abstract class AttributeCommand {

    /**
     * Named values for the constructor flags: passing ESCAPING as nonEscaping makes HTML and
     * comment input be treated as plain text to escape, and AUTO_ADD as autoAddAttribute lets
     * missing attributes be added to any work item.
     */
    public static final boolean ESCAPING = false;
    public static final boolean AUTO_ADD = true;

    /**
     * Per-instance cache of commands for one server, locale and flag setting; every command it
     * builds gets these same settings.
     */
    public static class AttributeCommands {
        private final IWorkItemServer fWorkItemServer;
        private final Locale fLocale;
        private final boolean fNonEscaping;
        private final boolean fAutoAddAttribute;
        /**
         * Outer key is the project area item id, inner key the attribute id; an inner entry can
         * hold null to remember an attribute that was not found or is read-only.
         */
        private final Map<UUID, Map<String, AttributeCommand>> fCache = new HashMap<UUID, Map<String,AttributeCommand>>();

        public AttributeCommands(IWorkItemServer workItemServer, Locale locale, boolean nonEscaping, boolean autoAddAttribute) {
            fWorkItemServer = workItemServer;
            fLocale = locale;
            fNonEscaping = nonEscaping;
            fAutoAddAttribute = autoAddAttribute;
        }

        /**
         * Returns null when the attribute is unknown or read-only. Such misses are cached too, so
         * findAttribute runs at most once per project area and attribute id for this instance.
         */
        public AttributeCommand getAttributeCommand(IProjectAreaHandle projectArea, String attributeId) throws TeamRepositoryException {
            Map<String,AttributeCommand> commandCache = fCache.get(projectArea.getItemId());
            if (commandCache == null) {
                commandCache = new HashMap<String,AttributeCommand>();
                fCache.put(projectArea.getItemId(), commandCache);
            }
            AttributeCommand command = commandCache.get(attributeId);
            // The containsKey test tells a cached null apart from an id never looked up; without
            // it every miss would query the server again.
            if (command == null && !commandCache.containsKey(attributeId)) {
                IAttribute attribute = fWorkItemServer.findAttribute(projectArea, attributeId, null);
                if (attribute != null) {
                    // The server object is passed where create expects an IWorkItemCommon, so the
                    // server type must also be one.
                    command = AttributeCommand.create(attribute, fWorkItemServer, fLocale, fNonEscaping, fAutoAddAttribute);
                }
                commandCache.put(attributeId, command);
            }
            return command;
        }
    }

    /**
     * Base for commands that set a single attribute value; subclasses change only how the string
     * becomes a value, through getValue.
     */
    private static class DefaultAttributeCommand extends AttributeCommand {
        protected final IAttribute fAttribute;
        protected final IWorkItemCommon fWorkItemCommon;
        protected final boolean fAutoAddAttribute;

        public DefaultAttributeCommand(IAttribute attribute, IWorkItemCommon workItemCommon, boolean autoAddAttribute) {
            fAttribute = attribute;
            fWorkItemCommon = workItemCommon;
            fAutoAddAttribute = autoAddAttribute;
        }

        @Override
        public void modify(IWorkItem workingCopy, String valueString) throws TeamRepositoryException {

            // A missing attribute is added when auto-add is on, or else only when the work item's
            // type lists it among its custom attributes; otherwise the call returns and the item
            // is left unchanged without any error. Because the flag is tested first, the type
            // lookup happens only when auto-add is off.
            if (!workingCopy.hasAttribute(fAttribute)) {
                if (!fAutoAddAttribute && !shouldHaveAttribute(workingCopy, fAttribute))
                    return;
                workingCopy.addCustomAttribute(fAttribute);
            }

            Object value = getValue(valueString, workingCopy);
            workingCopy.setValue(fAttribute, value);
        }

        /**
         * Finds the work item's type by project area and type id and compares item ids against the
         * type's custom attributes; an unknown type counts as not declaring the attribute.
         */
        private boolean shouldHaveAttribute(IWorkItem workingCopy, IAttribute attribute) throws TeamRepositoryException {
            IWorkItemType workItemType = fWorkItemCommon.findWorkItemType(workingCopy.getProjectArea(), workingCopy.getWorkItemType(), null);
            if (workItemType == null)
                return false;

            for (IAttributeHandle typeAttribute : workItemType.getCustomAttributes()) {
                if (typeAttribute.sameItemId(attribute))
                    return true;
            }
            return false;
        }

        /**
         * A null or empty string yields the attribute type's default value for this work item, so
         * sending "" resets the attribute; any other text is converted by Utils.getAttributeValue.
         */
        protected Object getValue(String valueString, IWorkItem workingCopy) throws TeamRepositoryException {
            AttributeType attributeType = AttributeTypes.getAttributeType(fAttribute.getAttributeType());
            return valueString == null || valueString.length() == 0 ?
                attributeType.getDefaultValue(fWorkItemCommon.getAuditableCommon(), workingCopy, fAttribute, null) :
                    Utils.getAttributeValue(fWorkItemCommon.getAuditableCommon(), attributeType, valueString);
        }

        protected IAttribute getAttribute() {
            return fAttribute;
        }
        
        protected IWorkItemCommon getWorkItemCommon() {
            return fWorkItemCommon;
        }
    }

    /**
     * Handles list-valued attributes whose input is a JSON array of strings, converting each
     * element with the list's contained type.
     */
    private static class DefaultListCommand extends DefaultAttributeCommand {

        public DefaultListCommand(IAttribute attribute, IWorkItemCommon workItemCommon, boolean autoAddAttribute) {
            super(attribute, workItemCommon, autoAddAttribute);
        }

        @Override
        protected Object getValue(String valueString, IWorkItem workingCopy) throws TeamRepositoryException {
            
            // Empty input gives an empty list, clearing the attribute rather than applying a type
            // default.
            if (valueString == null || valueString.length() == 0) 
                return Collections.emptyList();

            try {
                // For example, ["a","",3] yields one converted value for "a"; the empty string and
                // the number are skipped by the loop below. Malformed JSON surfaces as an
                // IOException and becomes a TeamRepositoryException carrying the raw input.
                JSONArray stringValues  = JSONArray.parse(new StringReader(valueString));
                ArrayList<Object> values = new ArrayList<Object>(stringValues.size());
                String containedType = AttributeTypes.getContainedType(getAttribute().getAttributeType());
                // A list attribute type must name a contained type; if it does not, the Eclipse
                // Assert throws a runtime assertion failure here.
                Assert.isNotNull(containedType);
                AttributeType attributeType = AttributeTypes.getAttributeType(containedType);
                for (Object stringValue : stringValues) {
                    if (stringValue instanceof String && stringValue.toString().length() != 0) {
                        Object value = Utils.getAttributeValue(getWorkItemCommon().getAuditableCommon(), attributeType, stringValue.toString());
                        values.add(value);
                    } else {
                        // ignore values that are not strings or are empty strings
                    }
                }
                return values;
            } catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getString("AttributeCommand.ILLEGAL_JSON_ARRAY"), valueString)); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Command to add a comment to a work item.
     * 
     * The following attributes are supported:
     * <ul>
     * <li>Comment the text of the comment (in XHTML when the {@link AttributeCommand#ESCAPING} flag is set to <code>false</code>)
     * </ul>
     */
    private static class CommentCommand extends AttributeCommand {
        /**
         * Author of every comment this instance creates; create takes it from the current user
         * when the command is built, so a cached command keeps that author.
         */
        private final IContributorHandle fContributorHandle;
        private final boolean fNonEscaping;
        
        public CommentCommand(IContributorHandle contributorHandle, boolean nonEscaping) {
            fContributorHandle = contributorHandle;
            fNonEscaping = nonEscaping; 
        }

        @Override
        public void modify(IWorkItem workingCopy, String commentString) {
            // Null, empty or whitespace-only input adds nothing; otherwise one new comment is
            // appended and existing comments are kept.
            if (commentString != null && commentString.trim().length() > 0) {
                IComments comments = workingCopy.getComments();
                IComment comment = comments.createComment(fContributorHandle, getText(commentString));
                comments.append(comment);
            }
        }

        /**
         * When nonEscaping is set, the text is read as XML markup and sanitized; otherwise it is
         * wrapped as plain text so any markup characters are escaped.
         */
        private XMLString getText(String value) {
            if (fNonEscaping) {
                XMLString xmlValue = XMLString.createFromXMLText(value);
                return Utils.sanitize(xmlValue); 
            } else {
                return XMLString.createFromPlainText(value);
            }
        }
    }

    /**
     * Changes the work item's type to the one named by the value string.
     */
    private static class TypeCommand extends AttributeCommand {

        private final IWorkItemCommon fWorkItemCommon;
        
        public TypeCommand(IWorkItemCommon workItemCommon) {
            fWorkItemCommon = workItemCommon;
        }

        @Override
        public void modify(IWorkItem workingCopy, String identifier) throws TeamRepositoryException {
            // Null means no type change; an empty or unknown identifier reaches the lookup below
            // and fails.
            if (identifier == null) {
                return;
            }
            IWorkItemType workItemType = fWorkItemCommon.findWorkItemType(workingCopy.getProjectArea(), identifier, null);
            // The current type is looked up before the update, because updateWorkItemType is given
            // both the new and the old type; this old type may be null.
            IWorkItemType oldType = fWorkItemCommon.findWorkItemType(workingCopy.getProjectArea(), workingCopy.getWorkItemType(), null);
            if (workItemType == null)
                throw new IllegalArgumentException(ResourceUtils.getIllegalValueMessage(identifier));
            fWorkItemCommon.updateWorkItemType(workingCopy, workItemType, oldType, null);
        }
    }
    
    
    /**
     * Used for the resolution attribute. Auto-add is always off, so a missing attribute is added
     * only when the work item type declares it.
     */
    private static class NullAwareCommand extends DefaultAttributeCommand {

        public NullAwareCommand(IAttribute attribute, IWorkItemCommon workItemCommon) {
            super(attribute, workItemCommon, false);
        }

        @Override
        protected Object getValue(String valueString, IWorkItem workingCopy) throws TeamRepositoryException {
            // The literal text "null" is treated like empty input, so it yields the attribute's
            // default value.
            if ("null".equals(valueString)) {
                valueString = null;
            }
            return super.getValue(valueString, workingCopy);
        }
    }

    /**
     * Parses a tag string; unlike the default command, null and empty input do not fall back to a
     * type default but parse as an empty tag string.
     */
    private static class TagsCommand extends DefaultAttributeCommand {

        public TagsCommand(IAttribute attribute, IWorkItemCommon workItemCommon, boolean autoAddAttribute) {
            super(attribute, workItemCommon, autoAddAttribute);
        }

        @Override
        protected Object getValue(String valueString, IWorkItem workingCopy) throws TeamRepositoryException {
            String normalized = valueString != null ? TagsAttributeType.normalizeTags(valueString) : "";
            return TagsAttributeType.parseTags(normalized);
        }
    }

    /**
     * Reads durations either as a plain long or as text in the locale's DurationFormat, returning
     * sentinel values rather than throwing for bad input.
     */
    private static class DurationCommand extends DefaultAttributeCommand {

        private final Locale fLocale;

        public DurationCommand(IWorkItemCommon workItemCommon, IAttribute attribute, Locale locale, boolean autoAddAttribute) {
            super(attribute, workItemCommon, autoAddAttribute);
            fLocale = locale;
        }

        @Override
        protected Object getValue(String duration, IWorkItem workingCopy) throws TeamRepositoryException {
            // Null or empty input maps to the UNSPECIFIED sentinel instead of a type default.
            if (duration == null || "".equals(duration)) //$NON-NLS-1$
                return Duration.UNSPECIFIED.longValue();

            /*
             * The interpretation of the attribute value depends on the client type
             */
            if (RestUtils.isVSClient()) {
                return getValueForVSClient(duration);
            }

            try {
                // Outside the VS client a plain number wins: "3600" becomes 3600L directly, and
                // only text that is not a long goes to DurationFormat. Input neither form accepts,
                // such as "abc", becomes the INVALID sentinel.
                return Long.parseLong(duration);
			} catch (NumberFormatException e) {
				//Maybe it's the string representation?
				try{
		            DurationFormat format = new DurationFormat(fLocale);
		            return format.parse(duration).longValue();
				}catch(ParseException e1){
					return Duration.INVALID.longValue();
				}
			}
        }

        /*
         * For the VS client, we give priority to the string representation of duration
         */
        private Object getValueForVSClient(String duration) {
            // Reverses the order used for other clients: DurationFormat is tried first and
            // Long.parseLong only when it fails, so input both could read is taken as formatted
            // text.
            try{
                DurationFormat format = new DurationFormat(fLocale);
                return format.parse(duration).longValue();
            }catch(ParseException e1){
                try {
                    return Long.parseLong(duration);
                } catch (NumberFormatException e) {
                    return Duration.INVALID.longValue();
                }
            }
        }
    }


    /**
     * For HTML-typed attributes: with nonEscaping set, the input is parsed as XML, sanitized and
     * stored as XML text; otherwise the default conversion applies, including defaults for empty
     * input.
     */
    private static class HTMLCommand extends DefaultAttributeCommand {

        private final boolean fNonEscaping;

        public HTMLCommand(IAttribute attribute, IWorkItemCommon workItemCommon, boolean nonEscaping, boolean autoAddAttribute) {
            super(attribute, workItemCommon, autoAddAttribute);
            fNonEscaping = nonEscaping;
        }

        @Override
        protected Object getValue(String valueString, IWorkItem workingCopy) throws TeamRepositoryException {
            if (fNonEscaping) {
                // In this branch empty input is not replaced by a default value; it goes through
                // the XML parse and sanitize like any other text.
                XMLString xmlString = XMLString.createFromXMLText(valueString);
                return Utils.sanitize(xmlString, allowExtendedRichText()).getXMLText();
            } else {
                return super.getValue(valueString, workingCopy);
            }
        }

        /**
         * Passed to the sanitizer; subclasses return true to allow the extended rich text set.
         */
        protected boolean allowExtendedRichText() {
            return false;
        }
    }

    private static class ExtendedRichTextHTMLCommand extends HTMLCommand {

        public ExtendedRichTextHTMLCommand(IAttribute attribute, IWorkItemCommon workItemCommon, boolean nonEscaping, boolean autoAddAttribute) {
            super(attribute, workItemCommon, nonEscaping, autoAddAttribute);
        }

        @Override
        protected boolean allowExtendedRichText() {
            return true;
        }
    }

    /**
     * Parses timestamps as RFC 3339 and falls back to the default conversion when that fails.
     */
    private static class TimestampCommand extends DefaultAttributeCommand {

        public TimestampCommand(IAttribute attribute, IWorkItemCommon workItemCommon, boolean autoAddAttribute) {
            super(attribute, workItemCommon, autoAddAttribute);
        }

        @Override
        protected Object getValue(String valueString, IWorkItem workingCopy) throws TeamRepositoryException {
            try {
                // Null clears the value to null rather than applying a default; an empty string
                // fails parsing and so goes to super.getValue, which yields the type default.
                return valueString == null ? null : DateUtils.parseTimeRFC3339(valueString);
            } catch (ParseException e) {
               return super.getValue(valueString, workingCopy);
            }
        }
    }
    
    /**
     * Returns null for a null or read-only attribute, so nothing can write it. The first matching
     * branch wins: comments, type and resolution are chosen by identifier before any type test,
     * and the extended rich text set is checked before the general HTML set.
     */
    public static AttributeCommand create(IAttribute attribute, IWorkItemCommon workItemCommon, Locale locale, boolean nonEscaping, boolean autoAddAttribute) { 
        if (attribute == null || attribute.isReadOnly()) {
            return null;
        }
        
        String attributeType = attribute.getAttributeType();
        String identifier = attribute.getIdentifier();

        if (IWorkItem.COMMENTS_PROPERTY.equals(identifier)) {
            return new CommentCommand(workItemCommon.getAuditableCommon().getUser(), nonEscaping);
        } else if (IWorkItem.TYPE_PROPERTY.equals(identifier)) {
            return new TypeCommand(workItemCommon);
        } else if (IWorkItem.RESOLUTION_PROPERTY.equals(identifier)) {
            return new NullAwareCommand(attribute, workItemCommon);
        } else if ("tags".equals(attributeType)) {
            return new TagsCommand(attribute, workItemCommon, autoAddAttribute);
        } else if ("duration".equals(attributeType)) {
            return new DurationCommand(workItemCommon, attribute, locale, autoAddAttribute);
        } else if (AttributeTypes.EXTENDED_RICH_TEXT_TYPES.contains(attributeType)) {
            return new ExtendedRichTextHTMLCommand(attribute, workItemCommon, nonEscaping, autoAddAttribute);
        } else if (AttributeTypes.HTML_TYPES.contains(attributeType)) {
            return new HTMLCommand(attribute, workItemCommon, nonEscaping, autoAddAttribute);
        } else if ("timestamp".equals(attributeType)) {
            return new TimestampCommand(attribute, workItemCommon, autoAddAttribute);
        } else if (AttributeTypes.isListAttributeType(attributeType)) {
        	return new DefaultListCommand(attribute, workItemCommon, autoAddAttribute);
        } else {
            return new DefaultAttributeCommand(attribute, workItemCommon, autoAddAttribute);
        }
    }

    
    /**
     * The private constructor limits subclasses to the nested classes here, so create and
     * AttributeCommands are the only ways to get a command.
     */
    private AttributeCommand() {
    }

    /**
     * Update the work items attribute value. Commands that set an attribute value add a missing attribute
     * to the work item when auto-adding is enabled or the work item type declares the attribute.
     * @param workingCopy
     * @param valueString string representation of the value to be set.
     * @throws TeamRepositoryException
     */
    public abstract void modify(IWorkItem workingCopy, String valueString) throws TeamRepositoryException;
}
