// Stand-in for the host platform's WorkItemTemplateSerializable: the flat Object[] and String[] forms
// in which template handles, descriptors and variable values cross the service interface.
// A handle is {id, name, description, project area, owner, variable declarations (String[]), for each declaration the attribute
// that carries it in the template's XML, or null (String[])}; a descriptor is {id, name, description,
// project area, variable declarations (String[]), work items (IWorkItem[])}; variable values are
// {declaration, value, declaration, value, ...}.
package com.ibm.team.workitem.common.internal.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.template.IAttributeVariable;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;
import com.ibm.team.workitem.common.template.IWorkItemTemplateHandle;

public abstract class WorkItemTemplateSerializable {

	public static Object[] serializeTemplateHandle(IWorkItemTemplateHandle handle) {
		if (handle instanceof IWorkItemTemplate) {
			IWorkItemTemplate template = (IWorkItemTemplate) handle;
			String[] declarations = declarations(template);
			return new Object[] { template.getId(), template.getName(), template.getDescription(), template.getProjectArea(), template.getOwner(), declarations, attributes(declarations, template.getContent()) };
		}
		WorkItemTemplateHandle h = (WorkItemTemplateHandle) handle;
		String[] declarations = declarations(h);
		return new Object[] { h.getId(), h.getName(), h.getDescription(), h.getProjectArea(), h.getOwner(), declarations, attributes(declarations, null) };
	}

	/** For each declaration, the name of the first element of the XML whose rdf:resource is the declaration (an attribute given by it), or null. */
	private static String[] attributes(String[] declarations, String xml) {
		String[] attributes = new String[declarations.length];
		for (int i = 0; xml != null && i < declarations.length; i++) {
			Matcher element = Pattern.compile("<(?:[^\\s/>:]+:)?([^\\s/>:]+)\\s[^<>]*:resource=\"" + Pattern.quote(declarations[i]) + "\"").matcher(xml); //$NON-NLS-1$ //$NON-NLS-2$
			attributes[i] = element.find() ? element.group(1) : null;
		}
		return attributes;
	}

	/** The declarations of the handle's variables, each once. */
	private static String[] declarations(IWorkItemTemplateHandle handle) {
		Set<String> declarations = new LinkedHashSet<String>();
		for (IAttributeVariable<?> variable : handle.getVariables())
			declarations.add(variable.getDeclaration());
		return declarations.toArray(new String[declarations.size()]);
	}

	/** The handle of a serialized template, or null for an empty array (no template). */
	public static IWorkItemTemplateHandle deserializeTemplateHandle(Object[] serialized) {
		if (serialized == null || serialized.length < 5)
			return null;
		WorkItemTemplateHandle handle = new WorkItemTemplateHandle((String) serialized[0], (IProjectAreaHandle) serialized[3]);
		handle.setName((String) serialized[1]);
		handle.setDescription((String) serialized[2]);
		handle.setOwner((IContributorHandle) serialized[4]);
		if (serialized.length > 5 && serialized[5] instanceof String[]) {
			String[] declarations = (String[]) serialized[5];
			String[] attributes = serialized.length > 6 && serialized[6] instanceof String[] ? (String[]) serialized[6] : new String[declarations.length];
			for (int i = 0; i < declarations.length; i++)
				handle.addVariables(new IAttributeVariable<?>[] { new AttributeVariable(declarations[i], attributes[i]) });
		}
		return handle;
	}

	public static Object[] serializeTemplateDescriptor(WorkItemTemplateDescriptor descriptor) {
		List<String> declarations = new ArrayList<String>();
		if (descriptor.getVariables() != null) // none given
			for (IAttributeVariable variable : descriptor.getVariables())
				declarations.add(variable.getDeclaration());
		List<IWorkItem> workItems = descriptor.getWorkItems();
		return new Object[] { descriptor.getId(), descriptor.getName(), descriptor.getDescription(), descriptor.getProjectArea(),
				declarations.toArray(new String[declarations.size()]), workItems.toArray(new IWorkItem[workItems.size()]) };
	}

	public static WorkItemTemplateDescriptor deserializeTemplateDescriptor(Object[] serialized) {
		WorkItemTemplateDescriptor descriptor = new WorkItemTemplateDescriptor((String) serialized[0], (IProjectAreaHandle) serialized[3]);
		descriptor.setName((String) serialized[1]);
		descriptor.setDescription((String) serialized[2]);
		List<IAttributeVariable> variables = new ArrayList<IAttributeVariable>();
		for (String declaration : (String[]) serialized[4])
			variables.add(new AttributeVariable(declaration));
		descriptor.setVariables(variables);
		descriptor.setWorkItems(new ArrayList<IWorkItem>(Arrays.asList((IWorkItem[]) serialized[5])));
		return descriptor;
	}

	public static String[] serializeVariableValues(Map<IAttributeVariable, Object> values) {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<IAttributeVariable, Object> entry : values.entrySet()) {
			result.add(entry.getKey().getDeclaration());
			result.add(entry.getValue() == null ? null : entry.getValue().toString());
		}
		return result.toArray(new String[result.size()]);
	}

	public static Map<IAttributeVariable, String> deserializeVariableValues(String[] values) {
		Map<IAttributeVariable, String> result = new LinkedHashMap<IAttributeVariable, String>();
		for (int i = 0; i + 1 < values.length; i += 2)
			result.put(new AttributeVariable(values[i]), values[i + 1]);
		return result;
	}
}
