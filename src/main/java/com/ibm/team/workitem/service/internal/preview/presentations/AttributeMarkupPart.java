package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.presentations.PresentationDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.internal.IUriConverter;
import com.ibm.team.workitem.service.internal.preview.Info;
import com.ibm.team.workitem.service.internal.util.Literals;

import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A markup part for presenting an attribute value
 * 
 * @see #initialize(String, IWorkItem, IAttribute, PresentationDescriptor, LinkDetector, Map, Info, IWorkItemCommon, IServerLabelProvider, IUriConverter)
 * @see #fillPartContent(MarkupBuilder, IProgressMonitor)
 */
public abstract class AttributeMarkupPart extends PresentationMarkupPart {

	/**
	 * The attribute is set by initialize and stays null until then.
	 */
	private IAttribute fAttribute;

	public void fillPartName(MarkupBuilder builder, IProgressMonitor monitor) {
		builder.plain(getLabel());
	}

	/**
	 * Initialize the presentation part.
	 * 
	 * @param kind - the presentation kind
	 * @param item - the context work item
	 * @param attribute - the attribute represented by this attribute markup part
	 * @param descriptor - the configuration for this attribute markup part
	 * @param linkDetector - the detector for making generic links clickable
	 * @param headDefinitions - a place to cache head definitions needed
	 * @param context - an info object representing the output context
	 * @param workItemCommon - the workItemCommon service for resolving attribute related data like enums
	 * @param serverLabelProvider - a label provider for retrieving information about data like contributors
	 * @param uriProvider - a UriConverter used for determining the URI for a given object
	 */
	protected void initialize(String kind, IWorkItem item, IAttribute attribute, PresentationDescriptor descriptor, LinkDetector linkDetector, Map<String, String> headDefinitions, Info context,
			IWorkItemCommon workItemCommon, IServerLabelProvider serverLabelProvider, IUriConverter uriProvider) {
		super.initialize(kind, item, descriptor, linkDetector, headDefinitions, context, workItemCommon, serverLabelProvider, uriProvider);
		fAttribute = attribute;
	}

	/**
	 * Initialize this presentation part from another presentation part
	 * @param other the part to copy the configuration from
	 */
	protected void initialize(AttributeMarkupPart other) {
		// This copies every configuration value from the other part, including the same
		// head-definitions map, so both parts write into one shared cache.
		initialize(other.getKind(), other.getItem(), other.getAttribute(), other.getDescriptor(), other.getLinkDetector(), other.getHeadDefinitions(), other.getContext(), other.getWorkItemCommon(),
				other.getServerLabelProvider(), other.getUriProvider());
	}

	/**
	 * Get the attribute represented by this markup part
	 * @return the attribute represented by this markup part
	 */
	public IAttribute getAttribute() {
		return fAttribute;
	}

	/**
	 * Get the text label on the presentation description. If no label is provided on the presentation description the
	 * display name of the attribute is used
	 * 
	 * @return the label, or the attribute's display name if no label is provided on the presentation description
	 */
	public String getLabel() {
		String label = super.getLabel();
		if (label == null) {
			// With no label on the descriptor and no attribute, the result is null.
			if (fAttribute != null) {
				label = fAttribute.getDisplayName();
			}
		}
		return label;
	}

	/**
	 * Get the value for the configured attribute.
	 * 
	 * @return an object value if not null.  If the value is null, a child-class specific default attribute value is provided;
	 * this could result in the result of {@link IAttribute#getNullValue(IAuditableCommon, IProgressMonitor)}
	 * of the configured attribute, or a literal used to signal that the value is unassigned.
	 * 
	 * @throws TeamRepositoryException
	 */
	protected Object getNonNullAttributeValue(IProgressMonitor monitor) throws TeamRepositoryException {
		return getNonNullAttributeValue(getAttribute(), monitor);
	}

	/**
	 * Get the value for the given attribute.
	 * @param attribute - the attribute whose value is read
	 * @return an object value if not null.  If the value is null, a child-class specific default attribute value is provided.
	 * This could result in the result of {@link IAttribute#getNullValue(IAuditableCommon, IProgressMonitor)}
	 * of the given attribute, or a literal used to signal that the value is unassigned.
	 * @throws TeamRepositoryException
	 */
	protected Object getNonNullAttributeValue(IAttribute attribute, IProgressMonitor monitor) throws TeamRepositoryException {
		// The fallback order is the stored value, then the attribute's null value, then the
		// subclass default.
		Object value = getItem().getValue(attribute);
		if (value != null) {
			return value;
		}
		IAuditableCommon common = getAuditableCommon();
		Object nullValue = attribute.getNullValue(common, monitor);
		if (nullValue != null) {
			return nullValue;
		}
		return getDefaultAttributeValue();
	}

	/**
	 * Default for returning a value for the configured attribute if it is null.
	 * @see #getNonNullAttributeValue(IProgressMonitor)
	 * @return the literal {@link Literals#getUnassignedLiteral(String)}
	 */
	protected String getDefaultAttributeValue() {
		return Literals.getUnassignedLiteral(null);
	}

	/**
	 * Fill the given non-null literal into the builder.
	 * 
	 * @param builder the builder to receive the literal
	 * @param value the literal to put into the builder
	 * @return true if there is an image in the builder
	 * @throws TeamRepositoryException
	 */
	protected boolean fillLiteral(MarkupBuilder builder, Identifier value, IProgressMonitor monitor) throws TeamRepositoryException {
		ILiteral literal = null;
		// A value with no matching enumeration literal is shown by its raw string identifier. If
		// that identifier is also null, nothing is written.
		IEnumeration resolvedEnum = getWorkItemCommon().resolveEnumeration(getAttribute(), monitor);
		if (resolvedEnum != null) {
			literal = resolvedEnum.findEnumerationLiteral(value);
		}
		if (literal != null) {
			return fillLiteral(builder, literal);
		}
		String stringIdentifier = value.getStringIdentifier();
		if (stringIdentifier != null) {
			builder.spacedLabel(stringIdentifier);
		}
		return false;
	}

	/**
	 * Fill the given literal object into the builder.  If the literal has an icon, the icon will also be added.
	 * 
	 * @param builder the markup builder to receive the literal value
	 * @param literal the literal and icon to add to the builder
	 * @return true if an image was added to the builder
	 * @throws TeamRepositoryException
	 */
	protected boolean fillLiteral(MarkupBuilder builder, ILiteral literal) throws TeamRepositoryException {
		// With an icon, the name is written twice, once as the image's alt text and once as its
		// label.
		if (literal.getIconURL() != null) {
			URL iconURL = literal.getIconURL();
			builder.image(getImageURL(iconURL), literal.getName());
			builder.imageLabel(literal.getName());
			return true;
		}
		builder.spacedLabel(literal.getName());
		return false;
	}
}
