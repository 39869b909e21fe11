// Stand-in for the host platform's WorkItemDescriptor: the attribute values and links of one work item of a template.
package com.ibm.team.workitem.common.internal.template;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.template.IWorkItemDescriptor;

public class WorkItemDescriptor implements IWorkItemDescriptor {

	private final Map<Identifier<?>, Object> fAttributes = new LinkedHashMap<Identifier<?>, Object>();
	private final Map<Identifier<ILink>, Set<IURIReference>> fLinks = new LinkedHashMap<Identifier<ILink>, Set<IURIReference>>();

	public void addAttribute(Identifier<?> attribute, Object value) {
		fAttributes.put(attribute, value);
	}

	/** Adds a link of the end point to the target, a local work item id of the template or a URI. */
	@SuppressWarnings("unchecked")
	public void addLink(Identifier<?> linkType, String target) {
		Set<IURIReference> targets = fLinks.get(linkType);
		if (targets == null) {
			targets = new LinkedHashSet<IURIReference>();
			fLinks.put((Identifier<ILink>) linkType, targets);
		}
		targets.add(IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(target)));
	}

	@SuppressWarnings("unchecked")
	public Set<Identifier<IAttribute>> getAttributes() {
		Set<Identifier<IAttribute>> result = new LinkedHashSet<Identifier<IAttribute>>();
		for (Identifier<?> attribute : fAttributes.keySet())
			result.add((Identifier<IAttribute>) attribute);
		return result;
	}

	public Object getValue(Identifier<? extends Object> attribute) {
		return fAttributes.get(attribute);
	}

	public Map<Identifier<ILink>, Set<IURIReference>> getLinks() {
		return fLinks;
	}

	public List<IComment> getComments() {
		return new ArrayList<IComment>();
	}

	public List<IApprovalDescriptor> getApprovalDescriptors() {
		return new ArrayList<IApprovalDescriptor>();
	}
}
