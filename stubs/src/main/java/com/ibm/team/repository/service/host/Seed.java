// Stand-in for the host platform's repository contents at start: reads the seed file (seed.xml beside
// this class) into the item and content stores. Each element of a known kind becomes a host item of
// that kind, its attributes its properties ("true"/"false" as booleans), with a reference to the item
// it is nested in (property named after the parent element, e.g. "projectArea") and a list of its
// nested items (e.g. "iterations"); a project area's process-specification element is stored as
// content under the process data key. A category becomes the work item model's category (CategoryImpl)
// of its project area, as the work item services save categories.
package com.ibm.team.repository.service.host;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

final class Seed {

	/** Element name, item type name, item type namespace, then the item's interfaces. */
	private static final String[][] KINDS = {
			{ "contributor", "Contributor", "com.ibm.team.repository", "com.ibm.team.repository.common.IContributor", "com.ibm.team.repository.common.IContributorHandle" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "projectArea", "ProjectArea", "com.ibm.team.process", "com.ibm.team.process.common.IProjectArea", "com.ibm.team.process.internal.common.ProjectArea" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "teamArea", "TeamArea", "com.ibm.team.process", "com.ibm.team.process.common.ITeamArea", "com.ibm.team.process.common.ITeamAreaHandle" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "developmentLine", "DevelopmentLine", "com.ibm.team.process", "com.ibm.team.process.common.IDevelopmentLine", "com.ibm.team.process.common.IDevelopmentLineHandle" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "iteration", "Iteration", "com.ibm.team.process", "com.ibm.team.process.common.IIteration", "com.ibm.team.process.common.IIterationHandle" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "category", "Category", "com.ibm.team.workitem", "com.ibm.team.workitem.common.model.ICategory", "com.ibm.team.workitem.common.model.ICategoryHandle" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private static final String PROCESS_SPECIFICATION = "process-specification"; //$NON-NLS-1$

	private final ContentStore fContents;
	private final List<HostItem> fLoaded = new ArrayList<HostItem>();

	/** A category element: the work item model's category (as the work item services save one), not a host item. */
	private static final String CATEGORY = "category"; //$NON-NLS-1$
	private final List<Object> fCategories = new ArrayList<Object>();

	/** The category of the project area (the parent item) with the element's name, categoryId path and archived flag. */
	private static Object category(Element element, HostItem projectArea) {
		com.ibm.team.workitem.common.internal.model.impl.CategoryImpl category = new com.ibm.team.workitem.common.internal.model.impl.CategoryImpl();
		category.setProjectArea((com.ibm.team.process.common.IProjectAreaHandle) projectArea.asItem());
		category.setContextId(projectArea.getItemId());
		category.setName(element.getAttribute("name")); //$NON-NLS-1$
		category.setCategoryId(com.ibm.team.workitem.common.model.CategoryId.createCategoryId(element.getAttribute("categoryId"))); //$NON-NLS-1$
		category.setArchived("true".equals(element.getAttribute("archived"))); //$NON-NLS-1$ //$NON-NLS-2$
		return category;
	}

	private Seed(ContentStore contents) {
		fContents = contents;
	}

	/** Loads the seed into the stores and registers its process areas. */
	static void load(InputStream in, ItemStore items, ContentStore contents, ProcessStore process) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		Seed seed = new Seed(contents);
		seed.children(root, null, null);
		for (HostItem item : seed.fLoaded) {
			items.saveItem(item.asItem());
			if (item.getItemType().getName().endsWith("Area")) //$NON-NLS-1$
				process.addProcessArea(item.getItemId());
		}
		for (Object category : seed.fCategories)
			items.saveItem(category);
		// the repository's predefined "Unassigned" contributor, the owner of work items nobody owns (after the seed's, so these stay first)
		HostItem unassigned = new HostItem(IItemType.IRegistry.INSTANCE.getItemType("Contributor", "com.ibm.team.repository"), com.ibm.team.workitem.common.internal.model.DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, //$NON-NLS-1$ //$NON-NLS-2$
				com.ibm.team.repository.common.IContributor.class, com.ibm.team.repository.common.IContributorHandle.class, IItem.class, org.eclipse.emf.ecore.EObject.class);
		unassigned.set("userId", "unassigned"); //$NON-NLS-1$ //$NON-NLS-2$
		unassigned.set("name", "Unassigned"); //$NON-NLS-1$ //$NON-NLS-2$
		unassigned.set("emailAddress", ""); // it has no mail address: an empty one, as its readers take a contributor's address to be set //$NON-NLS-1$ //$NON-NLS-2$
		unassigned.set("archived", Boolean.FALSE); //$NON-NLS-1$
		items.saveItem(unassigned.asItem());
	}

	private void children(Element parent, String parentName, HostItem parentItem) throws Exception {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			Element element = (Element) node;
			String name = element.getLocalName();
			if (PROCESS_SPECIFICATION.equals(name) && parentItem != null) {
				parentItem.set("processData", Collections.singletonMap(ProcessStore.SPECIFICATION_KEY, fContents.store("application/xml", "UTF-8", xml(element)))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				continue;
			}
			if (CATEGORY.equals(name) && parentItem != null) {
				fCategories.add(category(element, parentItem));
				continue;
			}
			HostItem item = item(element);
			if (parentItem != null) {
				item.set(parentName, parentItem.asItem());
				String plural = name.endsWith("y") ? name.substring(0, name.length() - 1) + "ies" : name + "s"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (parentItem.get(plural) == null)
					parentItem.set(plural, new ArrayList<Object>());
				@SuppressWarnings("unchecked")
				List<Object> siblings = (List<Object>) parentItem.get(plural);
				siblings.add(item.asItem());
				// a project area's first development line is its project development line, as a project area always has one
				if ("developmentLine".equals(name) && parentItem.get("projectDevelopmentLine") == null) //$NON-NLS-1$ //$NON-NLS-2$
					parentItem.set("projectDevelopmentLine", item.asItem()); //$NON-NLS-1$
				// the development line's current iteration is its iteration marked current
				if ("iteration".equals(name) && Boolean.TRUE.equals(item.get("current"))) //$NON-NLS-1$ //$NON-NLS-2$
					parentItem.set("currentIteration", item.asItem()); //$NON-NLS-1$
			}
			fLoaded.add(item);
			children(element, name, item);
		}
	}

	private static HostItem item(Element element) throws ClassNotFoundException {
		for (String[] kind : KINDS) {
			if (!kind[0].equals(element.getLocalName()))
				continue;
			List<Class<?>> interfaces = new ArrayList<Class<?>>();
			for (int i = 3; i < kind.length; i++)
				interfaces.add(Class.forName(kind[i]));
			if (interfaces.stream().noneMatch(IItem.class::isAssignableFrom))
				interfaces.add(IItem.class);
			interfaces.add(org.eclipse.emf.ecore.EObject.class); // the repository's items are EMF objects: HostItem.eClass()
			IItemType type = IItemType.IRegistry.INSTANCE.getItemType(kind[1], kind[2]);
			HostItem item = new HostItem(type, UUID.generate(), interfaces.toArray(new Class<?>[interfaces.size()]));
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr attribute = (Attr) attributes.item(i);
				String value = attribute.getValue();
				item.set(attribute.getName(), "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return item;
		}
		throw new IllegalArgumentException("Unknown seed element " + element.getLocalName()); //$NON-NLS-1$
	}

	private static byte[] xml(Element element) throws Exception {
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(out));
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}
}
