/*
 * Converts a user's mail notification settings between an XML string, stored on contributor
 * details under the com.ibm.team.workitem.mail.Configuration extension key, and a tree of
 * SimpleMementoDTO nodes carried by MailConfigDTO. Reading parses the XML, copies its root element
 * tree into DTO nodes, and then adds a messagesAtMe section when the single global section lacks
 * one. fillDefaultMailConfiguration builds the same tree shape from fixed values and the default
 * filter table, and fillPresentation adds localized labels for every relationship and change
 * value. Saving walks a JSON object's children and writes them back as XML under the same key.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.workitem.common.internal.mailconfig.MailConfigurationDefaults;
import com.ibm.team.workitem.common.internal.mailconfig.WorkItemChange;
import com.ibm.team.workitem.common.internal.mailconfig.WorkItemRelationship;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.web.rest.dto.MailConfigDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.web.rest.dto.SimpleMementoDTO;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MailConfigHelper {
	
	/**
	 * Keys read from the JSON objects by the save methods: each object names its node under id and
	 * lists nested nodes under children.
	 */
	private static final String DTO_ID= "id"; //$NON-NLS-1$
	private static final String DTO_CHILDREN= "children"; //$NON-NLS-1$
	
	/**
	 * Adds one id/label pair per enum constant. The id is the constant name, which is also the id
	 * that default filter nodes use, and the value is the name localized for context.
	 */
	static void fillPresentation(LocalizationContext context, MailConfigDTO dto) {
		WorkItemRelationship[] values= WorkItemRelationship.values();
		for (WorkItemRelationship value : values) {
			SimpleMementoDTO memento= RestFactory.eINSTANCE.createSimpleMementoDTO();
			memento.setId(value.name());
			memento.setValue(value.getName(context));
			dto.getWorkItemRelationships().add(memento);
		}
		WorkItemChange[] changeValues= WorkItemChange.values();
		for (WorkItemChange value : changeValues) {
			SimpleMementoDTO memento= RestFactory.eINSTANCE.createSimpleMementoDTO();
			memento.setId(value.name());
			memento.setValue(value.getName(context));
			dto.getWorkItemChanges().add(memento);
		}
	}
	
	/**
	 * Returns true only when a stored configuration was found, parsed and copied into dto. It
	 * returns false when the extension is absent, when parsing throws CoreException (swallowed
	 * here), or when the document has no element; in each of these cases dto's configuration is
	 * not set.
	 */
	static boolean fillMailConfiguration(MailConfigDTO dto, IContributorDetails details) {
		String configurationValue= details.getLargeStringExtension("com.ibm.team.workitem.mail.Configuration"); //$NON-NLS-1$
		if (configurationValue != null) {
			try {
				XMLMemento configMemento= XMLMemento.createReadRoot(new StringReader(configurationValue));
				SimpleMementoDTO configMementoDTO= RestFactory.eINSTANCE.createSimpleMementoDTO();
				Element rootElement= getRootElement(configMemento);
				if (rootElement == null) {
					return false;
				}
				copyToDTO(configMementoDTO, rootElement);
				dto.setConfiguration(configMementoDTO);
				// Runs after setConfiguration because the merge reads the tree back through
				// dto.getConfiguration().
				MailConfigHelper.mergeWithDefaultMailConfiguration(dto);
				return true;
			} catch (CoreException e) {
				// ignore damaged property
			}
		}
		return false;
	}

	/**
	 * Returns the first Element among the document's direct children, skipping any non-element
	 * nodes before it; null if the memento has no document or no element child.
	 */
	private static Element getRootElement(XMLMemento memento) {
		Document document= memento.getDocument();
		if (document != null) {
			NodeList list= document.getChildNodes();
			for (int i= 0; i < list.getLength(); i++) {
				Node node= list.item(i);
				if (node instanceof Element) {
					return (Element) node;
				}
			}
		}
		return null;
	}

	/**
	 * Mirrors the element tree: the tag name becomes the id, and only the first attribute's text
	 * becomes the value, whatever that attribute is called. For a root holding only the version
	 * attribute written by saveMailConfiguration, the root's value is therefore the version
	 * string.
	 */
	private static void copyToDTO(SimpleMementoDTO dto, Element element) {
		dto.setId(element.getTagName());
		NamedNodeMap attributes= element.getAttributes();
		Node item= attributes.item(0);
		if (item != null) {
			dto.setValue(item.getTextContent());
		}
		int i= 0;
		NodeList childNodes= element.getChildNodes();
		// NodeList.item returns null for an index past the end, which ends the loop; text and
		// other non-element nodes are skipped, so only elements become children.
		for (Node child= childNodes.item(i++); child != null; child= childNodes.item(i++)) {
			if (child instanceof Element) {
				SimpleMementoDTO childDto= RestFactory.eINSTANCE.createSimpleMementoDTO();
				dto.getChildren().add(childDto);
				copyToDTO(childDto, (Element) child);
			}
		}
	}

	/**
	 * Adds messagesAtMe with mailMessagesAtMe=true under global only when the root has exactly one
	 * child, its id is global, and global has no messagesAtMe child. For example, root > global >
	 * [workitems, approvals] gains messagesAtMe as a third child, while a root with two children
	 * is left unchanged.
	 */
	static void mergeWithDefaultMailConfiguration(MailConfigDTO dto) {
		SimpleMementoDTO configuration= dto.getConfiguration();
		List children= configuration.getChildren();
		if (children.size() == 1) {
			SimpleMementoDTO global= (SimpleMementoDTO) children.get(0);
			if ("global".equals(global.getId())) { //$NON-NLS-1$
				boolean mergeInMessageAtMe= true;
				for (Object domain : global.getChildren()) {
					if ("messagesAtMe".equals(((SimpleMementoDTO) domain).getId())) { //$NON-NLS-1$
						mergeInMessageAtMe= false; // found messages at me
						break;
					}
				}
				if (mergeInMessageAtMe) {
					SimpleMementoDTO messageAtMe= createMementoDTO(global, "messagesAtMe"); //$NON-NLS-1$
					createMementoDTO(messageAtMe, "mailMessagesAtMe", Boolean.toString(true)); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Replaces any existing configuration with the default tree: global holds workitems
	 * (receiveMails and mailWhenSubscribed true, plus filter), messagesAtMe, approvals
	 * (receiveMails true, receiveOwnChanges false) and format (htmlMail false). Flags are stored
	 * as "true"/"false" strings.
	 */
	static void fillDefaultMailConfiguration(MailConfigDTO dto) {
		SimpleMementoDTO root= RestFactory.eINSTANCE.createSimpleMementoDTO();
		root.setId("mailconfiguration"); //$NON-NLS-1$
		dto.setConfiguration(root);

		SimpleMementoDTO global= createMementoDTO(root, "global"); //$NON-NLS-1$
		SimpleMementoDTO workItems= createMementoDTO(global, "workitems"); //$NON-NLS-1$
		createMementoDTO(workItems, "receiveMails", Boolean.toString(true)); //$NON-NLS-1$
		createMementoDTO(workItems, "mailWhenSubscribed", Boolean.toString(true)); //$NON-NLS-1$
		SimpleMementoDTO filters= createMementoDTO(workItems, "filter"); //$NON-NLS-1$
		// Under filter, each relationship gets one node whose children are named after its default
		// changes; node order follows HashMap iteration and is not fixed.
		Map<WorkItemRelationship, List<WorkItemChange>> defaultFilters= getDefaultFilters();
		for(Map.Entry<WorkItemRelationship, List<WorkItemChange>> entry : defaultFilters.entrySet()) {
			WorkItemRelationship relationship= entry.getKey();
			List<WorkItemChange> changes= entry.getValue();
			SimpleMementoDTO relationShipFilter= createMementoDTO(filters, relationship.name());
			for (WorkItemChange workItemChange : changes) {
				createMementoDTO(relationShipFilter, workItemChange.name());
			}
		}
		SimpleMementoDTO messageAtMe= createMementoDTO(global, "messagesAtMe"); //$NON-NLS-1$
		createMementoDTO(messageAtMe, "mailMessagesAtMe", Boolean.toString(true)); //$NON-NLS-1$
		SimpleMementoDTO approvals= createMementoDTO(global, "approvals"); //$NON-NLS-1$
		createMementoDTO(approvals, "receiveMails", Boolean.toString(true)); //$NON-NLS-1$
		createMementoDTO(approvals, "receiveOwnChanges", Boolean.toString(false)); //$NON-NLS-1$
		SimpleMementoDTO format= createMementoDTO(global, "format"); //$NON-NLS-1$
		createMementoDTO(format, "htmlMail", Boolean.toString(false)); //$NON-NLS-1$
	}

	/**
	 * Inverts MailConfigurationDefaults.FILTERS from change→relationships to relationship→changes.
	 * For example, A→[R1, R2] and B→[R1] give R1→[A, B] and R2→[A]. A relationship that appears in
	 * no list gets no entry.
	 */
	private static Map<WorkItemRelationship, List<WorkItemChange>> getDefaultFilters() {
		Map<WorkItemRelationship, List<WorkItemChange>> map= new HashMap<WorkItemRelationship, List<WorkItemChange>>();
		Map<WorkItemChange, List<WorkItemRelationship>> defaultFilters= MailConfigurationDefaults.FILTERS;
		for(Map.Entry<WorkItemChange, List<WorkItemRelationship>> entry : defaultFilters.entrySet()) {
			WorkItemChange change= entry.getKey();
			List<WorkItemRelationship> relationships= entry.getValue();
			for (WorkItemRelationship workItemRelationship : relationships) {
				List<WorkItemChange> changes= map.get(workItemRelationship);
				if (changes == null) {
					changes= new ArrayList<WorkItemChange>();
					map.put(workItemRelationship, changes);
				}
				changes.add(change);
			}
		}
		return map;
	}

	private static SimpleMementoDTO createMementoDTO(SimpleMementoDTO parent, String id) {
		return createMementoDTO(parent, id, null);
	}

	/**
	 * A null value leaves the node's value unset. The new node is appended to the parent's
	 * children and returned so that callers can nest further nodes under it.
	 */
	private static SimpleMementoDTO createMementoDTO(SimpleMementoDTO parent, String id, String value) {
		SimpleMementoDTO mementoDTO= RestFactory.eINSTANCE.createSimpleMementoDTO();
		mementoDTO.setId(id);
		if (value != null) {
			mementoDTO.setValue(value);
		}
		parent.getChildren().add(mementoDTO);
		return mementoDTO;
	}

	/**
	 * Overwrites the stored extension with XML whose root is mailconfiguration with version 0.6,
	 * followed by each entry of json's children converted recursively. The JSON root's own id and
	 * value are not written, and the root must carry a children array. An IOException from save
	 * propagates before details is updated.
	 */
	static void saveMailConfiguration(IContributorDetails details, JSONObject json) throws IOException {
		XMLMemento memento= XMLMemento.createWriteRoot("mailconfiguration"); //$NON-NLS-1$
		memento.putString("version", "0.6"); //$NON-NLS-1$ //$NON-NLS-2$
		JSONArray children= (JSONArray) json.get(DTO_CHILDREN);
		for (Object child : children) {
			saveMailConfiguration(memento, (JSONObject) child);
		}
		StringWriter writer= new StringWriter();
		memento.save(writer);
		details.setLargeStringExtension("com.ibm.team.workitem.mail.Configuration", writer.toString()); //$NON-NLS-1$
	}

	/**
	 * Creates a child element named by the id. Only Boolean values are written, as a value
	 * attribute, so other value types are dropped. A node without a children array ends the
	 * recursion.
	 */
	private static void saveMailConfiguration(IMemento parent, JSONObject obj) {
		String id= (String) obj.get(DTO_ID);
		Object value= obj.get("value"); //$NON-NLS-1$
		IMemento memento= parent.createChild(id);
		if (value != null && value instanceof Boolean) {
			memento.putBoolean("value", (Boolean) value); //$NON-NLS-1$
		}
		JSONArray children= (JSONArray) obj.get(DTO_CHILDREN);
		if (children != null) {
			for (Object child : children) {
				saveMailConfiguration(memento, (JSONObject) child);
			}
		}
	}

}
