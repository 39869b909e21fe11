// Stand-in for the host platform's IdentifierMapping: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.identifiers;

import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.Identifier;
public abstract class IdentifierMapping {
	/** The internal identifier of the attribute: its id. */
	public static Identifier<IAttribute> createInternalAttributeIdentifier(com.ibm.team.workitem.common.model.IAttribute attribute) {
		return Identifier.create(IAttribute.class, attribute.getIdentifier());
	}
	/** The internal identifier of the links of an end point: the end point's id. */
	public static Identifier<com.ibm.team.links.common.ILink> createInternalLinkIdentifier(com.ibm.team.links.common.registry.IEndPointDescriptor endPoint) {
		return Identifier.create(com.ibm.team.links.common.ILink.class, endPoint.getId());
	}
	public static Identifier<IPublicAttribute> createPublicAttributeIdentifier(Identifier<IPublicItem> type, String name) {
		return Identifier.create(IPublicAttribute.class, name);
	}

	/** The mapping of the identifiers the registry class declares: public and internal names the same. */
	public static IIdentifierMapping create(Class<?> registry) {
		return new IIdentifierMapping() {
			public Identifier<?> getInternalIdentifier(Identifier<IPublicAttribute> publicIdentifier) {
				return Identifier.create(IAttribute.class, publicIdentifier.getStringIdentifier());
			}
		};
	}
}
