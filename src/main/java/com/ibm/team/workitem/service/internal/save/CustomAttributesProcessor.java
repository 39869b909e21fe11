/*
 * Repairs custom attribute values that a work item stores in the wrong typed extension map during
 * a save. processAttributes walks the given attributes and, for each custom one, asks
 * getExtensionsForType which typed map its declared type should live in. If that map lacks the
 * identifier but the item still has the key, getExtensionsForKey finds the map that does hold it,
 * the entry is dropped, the attribute's default value is written and a warning status is returned.
 * Otherwise OK is returned.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Processes and verifies custom attribute values to make sure attributes exist 
 * & their values match the attribute value type.
 */
public class CustomAttributesProcessor extends WorkItemAttributesUpdater.AttribtuesProcessor {
	

	public CustomAttributesProcessor(IAuditableServer auditableServer) {
		super(auditableServer);
	}

	@Override
	public IStatus processAttributes(IWorkItem oldWorkItem, IWorkItem newWorkItem, Collection<IAttribute> attributes, ISaveParameter saveParameter)
		throws TeamRepositoryException {
		// The cast to WorkItemImpl is needed to reach the typed extension maps and the key set.
		WorkItemImpl workItem = (WorkItemImpl) newWorkItem;
		Set<String> keys = (Set<String>) workItem.getExtensionKeys();
		for(IAttribute attribute : attributes) {
			if (newWorkItem.hasCustomAttribute(attribute)) {
				String identifier = attribute.getIdentifier();
				Map<?, ?> extensionsForType = getExtensionsForType(workItem, attribute.getAttributeType());
				// A null map means the type is not one this class recognises, so the attribute is
				// skipped. A map without the identifier means the value is either absent or stored
				// under another type.
				if (extensionsForType != null && !extensionsForType.containsKey(identifier)) {
					// the value for this attribute has the wrong type. set it to the default.
					if (keys.contains(identifier)) {
						// remove a value of the wrong type
						Map<?, ?> oldEntry = getExtensionsForKey(workItem, identifier);
						if (oldEntry != null) {
							// The default is read before the stale entry is removed. It is then
							// stored through setValue, which uses the attribute's declared type.
							Object defaultValue = ((IAttribute)attribute).getDefaultValue(fAuditableServer, workItem, new NullProgressMonitor());
							oldEntry.remove(identifier);
							workItem.setValue(attribute, defaultValue);
							// Returning here ends the loop, so at most one attribute is repaired
							// per call and later attributes are not checked.
							return new Status(IStatus.WARNING, "com.ibm.team.workitem.service",
									NLS.bind(Messages.getClientString("WorkItemAttributeUpdater.ATTRIBUTE_STORE"),
									((IAttribute)attribute).getDisplayName(), new Object[0]));
						}
					}
				}
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Maps an attribute type name to the extension map that stores values of that type.
	 * Enumeration and item types are matched through AttributeTypes. Unknown types give null.
	 */
	private Map<?, ?> getExtensionsForType(WorkItemImpl item, String attributeType) {
		if ("stringList".equals(attributeType) ||
				"tags".equals(attributeType) ||
				"mediumString".equals(attributeType) ||
				"mediumHtml".equals(attributeType) ||	
				"eSignature".equals(attributeType) ||
				AttributeTypes.isEnumerationListAttributeType(attributeType)){
			return item.getMediumStringExtensions();
		}
		if ("smallString".equals(attributeType) ||
				AttributeTypes.isEnumerationAttributeType(attributeType)) {
			return item.getStringExtensions();
		}
		if ("string".equals(attributeType) ||
				"html".equals(attributeType) ||
				"wiki".equals(attributeType)) {
			return item.getLargeStringExtensions();
		}
		else if ("integer".equals(attributeType)) {
			return item.getIntExtensions();
		}
		else if ("long".equals(attributeType) || "duration".equals(attributeType)) {
			return item.getLongExtensions();
		}
		else if ("decimal".equals(attributeType)) {
			return item.getBigDecimalExtensions();
		}
		else if ("boolean".equals(attributeType)) {
			return item.getBooleanExtensions();
		}
		else if ("timestamp".equals(attributeType)) {
			return item.getTimestampExtensions();
		}
		else if (AttributeTypes.isItemAttributeType(attributeType)) {
			return item.getItemExtensions();
		}
		else if (AttributeTypes.isItemListAttributeType(attributeType)) {
			return item.getMultiItemExtensions();
		}
		return null;
	}

	/**
	 * The maps are searched in this fixed order, and the first one that contains the key wins.
	 * Null is returned if none holds it.
	 */
	private Map<?, ?> getExtensionsForKey(WorkItemImpl item, String key) {
		Map<?, ?>[] maps = new Map[]{
				item.getStringExtensions(),
				item.getMediumStringExtensions(),
				item.getLargeStringExtensions(),
				item.getIntExtensions(),
				item.getLongExtensions(),
				item.getBooleanExtensions(),
				item.getTimestampExtensions(),
				item.getBigDecimalExtensions(),
				item.getItemExtensions(),
				item.getMultiItemExtensions(),
				item.getCommentsExtensions()
		};
		for (Map<?, ?> map : maps) {
			if (map.containsKey(key)) {
				return map;
			}
		}
		return null;
	}
}
