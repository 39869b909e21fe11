/*
 * Checks, on save, each custom attribute of the work item's new state against the extension map
 * that its declared type selects. When an attribute's key is missing from that map but sits in
 * another one, the stale entry is removed, the attribute is reset to its default and a warning
 * status (severity 2 is IStatus.WARNING) is returned. handleNotifySave resolves the attribute
 * handles, then uses getExtensionsForType to find the expected map and getExtensionsForKey to find
 * the map actually holding the value.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class WorkItemAttributeUpdater extends WorkItemSaveParticipant {
    @Override
    public IStatus handleNotifySave(IAuditableServer server, ISaveParameter param) throws TeamRepositoryException {
        WorkItemImpl workItem = (WorkItemImpl) param.getNewState();
        List<IAttributeHandle> deliveredAttributes = workItem.getCustomAttributes();
        // Handles are resolved to full attributes with the small profile so that identifier, type,
        // default value and display name can be read.
        List<IAttribute> attributes = server.resolveAuditables(deliveredAttributes, IAttribute.SMALL_PROFILE, new NullProgressMonitor());
        // Keys stored in any extension map, used to skip attributes that have no stored value at
        // all.
        Set<String> extensionKeys = workItem.getExtensionKeys();
        for (IAttribute attribute : attributes) {
            String key = attribute.getIdentifier();
            // A null map means the type is not recognised, and such attributes are never checked.
            Map<?, ?> extensionMap = getExtensionsForType(workItem, attribute.getAttributeType());
            // The value is stored under a map that does not match the attribute's current type
            if (extensionMap != null && !extensionMap.containsKey(key)) {
                if (!extensionKeys.contains(key))
                    continue;
                // Null here means the key is listed but lies in none of the searched maps, so
                // nothing can be moved.
                extensionMap = getExtensionsForKey(workItem, key);
                if (extensionMap == null)
                    continue;
                Object defaultValue = attribute.getDefaultValue(server, workItem, new NullProgressMonitor());
                // The old entry is removed before the default is set, so the value does not linger
                // in the map of the previous type.
                extensionMap.remove(key);
                workItem.setValue(attribute, defaultValue);
                // Returning here stops the loop, so at most one mismatched attribute is reset per
                // save.
                return new Status(2, "com.ibm.team.workitem.service", NLS.bind(Messages.getClientString("WorkItemAttributeUpdater.ATTRIBUTE_STORE"), attribute.getDisplayName()));
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * Unknown types fall through to null.
     */
    private Map<?, ?> getExtensionsForType(WorkItemImpl item, String attributeType) {
        if ("stringList".equals(attributeType) || "tags".equals(attributeType) || "mediumString"
                .equals(attributeType) || "mediumHtml".equals(attributeType) || "eSignature"
                .equals(attributeType) || AttributeTypes.isEnumerationListAttributeType(attributeType))
            return item.getMediumStringExtensions();
        if ("smallString".equals(attributeType) || AttributeTypes.isEnumerationAttributeType(attributeType))
            return item.getStringExtensions();
        if ("string".equals(attributeType) || "html".equals(attributeType) || "wiki"
                .equals(attributeType))
            return item.getLargeStringExtensions();
        if ("integer".equals(attributeType))
            return item.getIntExtensions();
        if ("long".equals(attributeType) || "duration".equals(attributeType))
            return item.getLongExtensions();
        if ("decimal".equals(attributeType))
            return item.getBigDecimalExtensions();
        if ("boolean".equals(attributeType))
            return item.getBooleanExtensions();
        if ("timestamp".equals(attributeType))
            return item.getTimestampExtensions();
        if (AttributeTypes.isItemAttributeType(attributeType))
            return item.getItemExtensions();
        if (AttributeTypes.isItemListAttributeType(attributeType))
            return item.getMultiItemExtensions();
        return null;
    }

    /**
     * The maps are searched in a fixed order and the first one containing the key wins; comments
     * extensions are searched here but are never chosen by type.
     */
    private Map<?, ?> getExtensionsForKey(WorkItemImpl item, String key) {
        for (Map<?, ?> extensionMap : new Map[] { item.getStringExtensions(), item

                .getMediumStringExtensions(), item
                .getLargeStringExtensions(), item.getIntExtensions(), item
                .getLongExtensions(), item.getBooleanExtensions(), item
                .getTimestampExtensions(), item.getBigDecimalExtensions(), item
                .getItemExtensions(), item.getMultiItemExtensions(), item
                .getCommentsExtensions() }) {
            if (extensionMap.containsKey(key))
                return extensionMap;
        }
        return null;
    }
}
