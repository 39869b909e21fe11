// Stand-in for the host platform's WorkItemDescriptor: the attribute values and links of one work item of a template.
package com.ibm.team.workitem.common.internal.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.template.IWorkItemDescriptor;

public class WorkItemDescriptor implements IWorkItemDescriptor {

	private final Map<Identifier<?>, Object> fAttributes = new LinkedHashMap<Identifier<?>, Object>();
	private final Map<Identifier<?>, List<String>> fLinks = new LinkedHashMap<Identifier<?>, List<String>>();

	public void addAttribute(Identifier<?> attribute, Object value) {
		fAttributes.put(attribute, value);
	}

	public void addLink(Identifier<?> linkType, String target) {
		List<String> targets = fLinks.get(linkType);
		if (targets == null) {
			targets = new ArrayList<String>();
			fLinks.put(linkType, targets);
		}
		targets.add(target);
	}

	public Map<Identifier<?>, Object> getAttributes() {
		return fAttributes;
	}

	public Map<Identifier<?>, List<String>> getLinks() {
		return fLinks;
	}
}
