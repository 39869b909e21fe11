// Stand-in for the host platform's GenericQueryAttributeFactory: the queryable attributes of an item type, made from the OSLC attribute registry's descriptors of its attribute type.
package com.ibm.team.workitem.common.internal.oslc.mappings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.internal.expression.QueryableAttribute;
import com.ibm.team.workitem.common.internal.expression.QueryableAttributeDescriptor;
import com.ibm.team.workitem.common.model.ItemProfile;

public class GenericQueryAttributeFactory implements IQueryableAttributeFactory {

	private final IItemType fItemType;
	private final String fAttributeType;

	public GenericQueryAttributeFactory(IItemType itemType, String attributeType) {
		fItemType = itemType;
		fAttributeType = attributeType;
	}

	public List<IQueryableAttribute> findAllAttributes(IProjectAreaHandle projectArea, IAuditableCommon auditableCommon, IProgressMonitor monitor) {
		List<IQueryableAttribute> result = new ArrayList<IQueryableAttribute>();
		for (IAttributeDescriptor descriptor : AttributeRegistry.getInstance().getAttributeDescriptor(fAttributeType))
			result.add(create(descriptor));
		return result;
	}

	public IQueryableAttribute findAttribute(IProjectAreaHandle projectArea, String attributeIdentifier, IAuditableCommon auditableCommon, IProgressMonitor monitor) {
		IAttributeDescriptor descriptor = AttributeRegistry.getInstance().getAttributeDescriptor(fAttributeType, attributeIdentifier);
		return descriptor == null ? null : create(descriptor);
	}

	private static IQueryableAttribute create(IAttributeDescriptor descriptor) {
		return new QueryableAttribute(new QueryableAttributeDescriptor(descriptor.getInternalIdentifier(), descriptor.getDisplayName(), descriptor.getAttributeType()));
	}

	public ItemProfile<? extends IAuditable> computeProfile(List<IQueryableAttribute> attributes) {
		return ItemProfile.createFullProfile(fItemType);
	}

	public List<String> getDefaultAttributeSet(AttributeSet set) {
		return Collections.emptyList();
	}
}
