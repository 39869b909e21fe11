// Stand-in for the host platform's process component: the changes that a project area's process makes to
// one configuration data element of the process it shares (IConfigurationDataDeltaElement), computed by
// comparing the two elements. An element of the changed data matches an unmatched one of the same name
// under the same parent with the same attributes, else one with the same id (a modification of the
// attributes that differ); an element that matches none is an addition inside its parent. A path is one
// copy of the elements from the top of the configuration data down to the place, each with only the next
// one as its child (empty for the top itself).
package com.ibm.team.repository.service.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.ibm.team.process.common.IAddElement;
import com.ibm.team.process.common.IAddition;
import com.ibm.team.process.common.IConfigurationDataDeltaElement;
import com.ibm.team.process.common.IModifyElement;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.ISetAttribute;
import com.ibm.team.process.common.ModelElement;

class ConfigurationDelta implements IConfigurationDataDeltaElement {

	private final List<IAddElement> fAdditions = new ArrayList<IAddElement>();
	private final List<IModifyElement> fModifications = new ArrayList<IModifyElement>();

	/** The changes from the shared configuration data to the changed one (either may be null: no data). */
	ConfigurationDelta(ModelElement shared, ModelElement changed) {
		if (changed != null)
			compare(shared == null ? new ModelElement() : shared, changed, new ArrayList<ModelElement>());
	}

	public List<IAddElement> getAdditions() {
		return fAdditions;
	}

	public List<IModifyElement> getModifyElements() {
		return fModifications;
	}

	private void compare(ModelElement shared, ModelElement changed, List<ModelElement> path) {
		List<ModelElement> matched = new ArrayList<ModelElement>();
		for (ModelElement child : changed.getChildElements()) {
			ModelElement match = match(shared, child, matched, true);
			if (match == null && child.getAttribute("id") != null) //$NON-NLS-1$
				match = match(shared, child, matched, false);
			if (match == null) {
				final List<IProcessConfigurationElement> at = path(path);
				final IAddition addition = addition(child);
				fAdditions.add(new IAddElement() {
					public List<IProcessConfigurationElement> getPath() {
						return at;
					}

					public List<IAddition> getAdditions() {
						return Collections.singletonList(addition);
					}
				});
				continue;
			}
			matched.add(match);
			List<ModelElement> childPath = new ArrayList<ModelElement>(path);
			childPath.add(child);
			final List<ISetAttribute> set = new ArrayList<ISetAttribute>();
			List<String> names = new ArrayList<String>(child.getAttributeNames());
			for (String name : match.getAttributeNames())
				if (!names.contains(name))
					names.add(name);
			for (final String name : names)
				if (!Objects.equals(match.getAttribute(name), child.getAttribute(name)))
					set.add(() -> name);
			if (!set.isEmpty()) {
				final List<IProcessConfigurationElement> at = path(childPath);
				fModifications.add(new IModifyElement() {
					public List<IProcessConfigurationElement> getPath() {
						return at;
					}

					public List<ISetAttribute> getSetAttributes() {
						return set;
					}
				});
			}
			compare(match, child, childPath);
		}
	}

	/** The unmatched child of the shared parent with the element's name and all its attributes (or only its id). */
	private static ModelElement match(ModelElement shared, ModelElement element, List<ModelElement> matched, boolean allAttributes) {
		for (ModelElement candidate : shared.getChildElements()) {
			if (matched.contains(candidate) || !element.getName().equals(candidate.getName()))
				continue;
			boolean same = Objects.equals(element.getAttribute("id"), candidate.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$
			if (allAttributes) {
				same = element.getAttributeNames().equals(candidate.getAttributeNames());
				for (String name : element.getAttributeNames())
					same &= element.getAttribute(name).equals(candidate.getAttribute(name));
			}
			if (same)
				return candidate;
		}
		return null;
	}

	/** The path to the last of the elements: a copy of the first, whose only child is a copy of the next, and so on. */
	private static List<IProcessConfigurationElement> path(List<ModelElement> elements) {
		ModelElement root = null, parent = null;
		for (ModelElement element : elements) {
			ModelElement copy = new ModelElement();
			copy.setName(element.getName());
			for (String name : element.getAttributeNames())
				copy.setAttribute(name, element.getAttribute(name));
			if (parent == null)
				root = copy;
			else
				parent.addChildElement(copy);
			parent = copy;
		}
		return root == null ? Collections.<IProcessConfigurationElement> emptyList() : Collections.<IProcessConfigurationElement> singletonList(root);
	}

	private static IAddition addition(final ModelElement element) {
		return new IAddition() {
			public Location getLocation() {
				return Location.INSIDE;
			}

			public List<IProcessConfigurationElement> getElementsToBeAdded() {
				return Collections.<IProcessConfigurationElement> singletonList(element);
			}
		};
	}
}
