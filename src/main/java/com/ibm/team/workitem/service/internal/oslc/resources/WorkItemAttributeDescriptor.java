/*
 * Describes one work item attribute for the OSLC mapping layer by combining the attribute itself,
 * an optional descriptor registered for its identifier, and an optional work item resource. Where
 * a registered descriptor exists, it supplies the type, description, cardinality and
 * representation; otherwise these values come from the attribute or from fixed defaults. Read-only
 * and required status partly depend on the work item resource, whose lists are fetched once and
 * cached per descriptor.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.mappings.AbstractVersionedDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.InternalServerError;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.Assert;

public class WorkItemAttributeDescriptor extends AbstractVersionedDescriptor implements IAttributeDescriptor {

	private final IAttribute fAttribute;
	/**
	 * Registered descriptor for the same identifier under the workItem type; it is null when none
	 * is registered, which selects the fallback branch in each getter.
	 */
	private final IAttributeDescriptor fAttributeDescriptor;
	private final WorkItemResource fWorkItemResource;
	private Collection<String> fReadOnlyAttributes;
	private Collection<String> fRequiredAttributes;

	public WorkItemAttributeDescriptor(IAttribute attribute, WorkItemResource workItemResource) {
		Assert.isNotNull(attribute);
		fAttribute = attribute;
		fWorkItemResource = workItemResource;
		fAttributeDescriptor =
				AttributeRegistry.getInstance().getAttributeDescriptor("workItem", attribute.getIdentifier()); //$NON-NLS-1$
		if (fAttributeDescriptor != null) {
			initFrom((AbstractVersionedDescriptor)fAttributeDescriptor);
		} else {
			// we just use the RTC ID
			addPublicIdentifier(OSLCCoreIdentifiers.VERSION_DEFAULT, attribute.getIdentifier(), "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/"); //$NON-NLS-1$
			addPublicIdentifier(OSLCCoreIdentifiers.VERSION_OSLC_CORE_20, attribute.getIdentifier(), "http://galbenia.net/xmlns/prod/jazz/rtc/ext/1.0/"); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the corresponding RTC attribute
	 *
	 * @return the attribute
	 */
	public IAttribute getAttribute() {
		return fAttribute;
	}

	public String getDeclaringType() {
		return "workItem"; //$NON-NLS-1$
	}

	public String getAttributeType() {
		if (fAttributeDescriptor != null) {
			return fAttributeDescriptor.getAttributeType();
		}
		return fAttribute.getAttributeType();
	}

	public String getDisplayName() {
		return fAttribute.getDisplayName();
	}

	public String getDescription() {
		if (fAttributeDescriptor != null) {
			return fAttributeDescriptor.getDescription();
		}
		return null;
	}

	/**
	 * @see com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor#getInternalIdentifier()
	 */
	public String getInternalIdentifier() {
		return fAttribute.getIdentifier();
	}

	public boolean isReadOnly() {
		// True when the work item lists the attribute as read-only or the attribute itself is
		// read-only; with no work item resource, only the latter counts.
		return getReadOnlyAttributes().contains(getInternalIdentifier()) || fAttribute.isReadOnly();
	}

	public int getMinOccurs() {
		// Required attributes get 1 and others get 0; with no work item resource, every attribute
		// gets 0.
		return getRequiredAttributes().contains(getInternalIdentifier()) ? 1 : 0;
	}

	public int getMaxOccurs() {
		if (fAttributeDescriptor != null) {
			return fAttributeDescriptor.getMaxOccurs();
		}
		// -1 means unbounded
		return isCollection() ? -1 : 1;
	}

	public boolean isCollection() {
		if (fAttributeDescriptor != null) {
			return fAttributeDescriptor.isCollection();
		}
		// List attribute types count as collections, which in turn makes getMaxOccurs return -1.
		return AttributeTypes.isListAttributeType(fAttribute.getAttributeType());
	}

	public boolean isInlined() {
		if (fAttributeDescriptor != null) {
			return fAttributeDescriptor.isInlined();
		}
		return false;
	}

	public String getRepresentation() {
		if (fAttributeDescriptor != null) {
			return fAttributeDescriptor.getRepresentation();
		}
		return null;
	}

	/**
	 * @see com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor#getMemberProperty()
	 */
	public Boolean getMemberProperty() {
		if (fAttributeDescriptor != null) {
			return fAttributeDescriptor.getMemberProperty();
		}
		return null;
	}

	private Collection<String> getReadOnlyAttributes() {
		// Fetched on first use and then kept; a missing work item resource yields an empty list,
		// and checked failures are rethrown as the unchecked InternalServerError because
		// isReadOnly declares no checked exceptions.
		if (fReadOnlyAttributes == null) {
			try {
				fReadOnlyAttributes = fWorkItemResource != null ? fWorkItemResource.getReadOnlyAttributes() : Collections.<String>emptyList();
			} catch (TeamRepositoryException e) {
				throw new InternalServerError(e);
			} catch (BadRequestException e) {
				throw new InternalServerError(e);
			}
		}
		return fReadOnlyAttributes;
	}

	private Collection<String> getRequiredAttributes() {
		// Cached the same way as the read-only list; this list feeds getMinOccurs.
		if (fRequiredAttributes == null) {
			try {
				fRequiredAttributes = fWorkItemResource != null ? fWorkItemResource.getRequiredAttributes() : Collections.<String>emptyList();
			} catch (TeamRepositoryException e) {
				throw new InternalServerError(e);
			} catch (BadRequestException e) {
				throw new InternalServerError(e);
			}
		}
		return fRequiredAttributes;
	}

}
