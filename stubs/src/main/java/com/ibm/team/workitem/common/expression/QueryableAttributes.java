// Stand-in for the host platform's work item query model: finds the attribute factory of an item type and reads factory declarations.
package com.ibm.team.workitem.common.expression;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.workitem.common.internal.expression.WorkItemQueryAttributeFactory;
import com.ibm.team.workitem.common.model.IWorkItem;

public class QueryableAttributes {

	private static final Map<IItemType, IQueryableAttributeFactory> fgFactories = new HashMap<IItemType, IQueryableAttributeFactory>();
	static {
		fgFactories.put(IWorkItem.ITEM_TYPE, new WorkItemQueryAttributeFactory());
	}

	/** The factory of this item type, or null. */
	public static synchronized IQueryableAttributeFactory getFactory(IItemType itemType) {
		return fgFactories.get(itemType);
	}

	/** The item type named by the declaration's "itemType" child (attributes "name" and "namespaceURI"), or null. */
	public static IItemType readItemTypeElement(IConfigurationElement config) {
		IConfigurationElement[] children = config.getChildren("itemType"); //$NON-NLS-1$
		if (children.length == 0)
			return null;
		return IItemType.IRegistry.INSTANCE.getItemType(children[0].getAttribute("name"), children[0].getAttribute("namespaceURI")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The declaration's "attributeType" attribute. */
	public static String readAttributeType(IConfigurationElement config) {
		return config.getAttribute("attributeType"); //$NON-NLS-1$
	}

	/** The factory of this item type, or null where it has none. */
	public static IQueryableAttributeFactory getFactoryWithDefault(IItemType itemType, org.eclipse.core.runtime.IProgressMonitor monitor) {
		return getFactory(itemType);
	}
}
