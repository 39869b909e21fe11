package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.ItemProxy;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.common.internal.IEnumerationService;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.EnumerationFactory;
import com.ibm.team.workitem.common.internal.enumeration.Literal;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.ISeverity;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IWorkItemServer;

/** Resolves stored enumerations, and refuses incomplete or unknown ones, through the service that the start creates. */
public class EnumerationServiceTest extends HostTests {

	/**
	 * Static so that setUpClass fills them once for every test. JUnit 4 runs the superclass's
	 * startHost before it, so fHost is already set.
	 */
	private static IEnumerationService fService;
	private static IProjectArea fProjectArea;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fService = (IEnumerationService) fHost.getService(IEnumerationService.class.getName());
		fProjectArea = projectArea(fHost);
	}

	/**
	 * Builds an unsaved enumeration in the project area with one literal per id, in the given
	 * order. A null id leaves it without an identifier, which save refuses.
	 */
	private static Enumeration enumeration(String id, String... literalIds) {
		Enumeration enumeration = EnumerationFactory.eINSTANCE.createEnumeration();
		enumeration.setProjectArea(fProjectArea);
		enumeration.setIdentifier(id);
		for (String literalId : literalIds) {
			Literal literal = EnumerationFactory.eINSTANCE.createLiteral();
			literal.setIdentifier(literalId);
			enumeration.getLiterals().add(literal);
		}
		return enumeration;
	}

	@Test
	public void storedEnumerationsAreResolvedByProjectAreaAndAttributeType() throws Exception {
		IRepositoryItemService items = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		items.saveItem(enumeration("risk", "low", "high")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		items.saveItem(enumeration("impact", "none")); //$NON-NLS-1$ //$NON-NLS-2$
		// Resolution reads the attribute's attributeType and projectArea properties, so each
		// change of type is saved before resolving again.
		IAttribute attribute = ItemProxy.create(IAttribute.class, IAttribute.ITEM_TYPE);
		ItemProxy.properties(attribute).put("attributeType", "risk"); //$NON-NLS-1$ //$NON-NLS-2$
		ItemProxy.properties(attribute).put("projectArea", fProjectArea); //$NON-NLS-1$
		items.saveItem(attribute);
		assertEquals(2, fService.resolveEnumeration(attribute).getLiterals().size());
		// This counts every enumeration stored for the project area, which is why the exposure
		// test deletes its own before asserting.
		assertEquals(2, fService.resolveEnumerations(fProjectArea).length);
		// an enumeration list type resolves to the enumeration it contains
		ItemProxy.properties(attribute).put("attributeType", AttributeTypes.getContainerType("impact").getIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
		items.saveItem(attribute);
		assertEquals("impact", fService.resolveEnumeration(attribute).getIdentifier()); //$NON-NLS-1$
		ItemProxy.properties(attribute).put("attributeType", "unknown"); //$NON-NLS-1$ //$NON-NLS-2$
		items.saveItem(attribute);
		// An attribute type that names no enumeration resolves to null rather than throwing.
		assertNull(fService.resolveEnumeration(attribute));
	}

	/** A stored enumeration is the one that a value set offers, and a work item saved with a literal new to it adds the literal. */
	@Test
	public void aStoredEnumerationIsOfferedAndGetsTheNewLiteralsOfSavedWorkItems() throws Exception {
		Enumeration severity = enumeration("severity", "severity.literal.minor", "severity.literal.blocker"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The stored severity enumeration has just two literals. The value set served for defects
		// must offer exactly those, so a process literal such as major is absent.
		fService.save(severity);
		// The value set is read over HTTP from the host's free port, keyed by the project area's
		// UUID.
		java.net.URL url = new java.net.URL("http://127.0.0.1:" + fHost.getPort() + "/service/com.ibm.team.workitem.common.internal.rest.IValueSetRestService/valueSet?attributeId=severity&typeId=defect&projectAreaItemId=" + fProjectArea.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		String valueSet = new String(url.openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		assertTrue(valueSet, valueSet.contains("\"severity.literal.blocker\"") && !valueSet.contains("severity.literal.major")); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(fProjectArea, "defect", null)); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(fProjectArea, ICategory.FULL_PROFILE, null).get(0));
		// Critical is not among the stored literals. Saving the work item adds it as the third
		// literal, hence the 3 and the index 2 below.
		workItem.setSeverity(Identifier.create(ISeverity.class, "severity.literal.critical")); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		IAttribute attribute = server.findAttribute(fProjectArea, IWorkItem.SEVERITY_PROPERTY, null);
		assertEquals(3, fService.resolveEnumeration(attribute).getLiterals().size());
		assertEquals("severity.literal.critical", ((ILiteral) server.resolveEnumeration(attribute, null).getEnumerationLiterals().get(2)).getIdentifier2().getStringIdentifier()); //$NON-NLS-1$
	}

	/** A work item saved with a literal new to an enumeration of the process adds the literal to the process's enumeration. */
	@Test
	public void aLiteralNewToAProcessEnumerationIsAddedToTheProcess() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(fProjectArea, "defect", null)); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(fProjectArea, ICategory.FULL_PROFILE, null).get(0));
		workItem.setPriority(Identifier.create(IPriority.class, "priority.literal.urgent")); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		IAttribute attribute = server.findAttribute(fProjectArea, IWorkItem.PRIORITY_PROPERTY, null);
		// Urgent is not a literal of the process's priority enumeration until this save adds it.
		assertNotNull(server.resolveEnumeration(attribute, null).findEnumerationLiteral(Identifier.create(IPriority.class, "priority.literal.urgent"))); //$NON-NLS-1$
		// the project area's change listeners are told: the enumeration is reported changed
		ItemStore items = (ItemStore) PlatformProxy.unwrap(fHost.getService(IRepositoryItemService.class.getName()));
		// This counts the events across the whole store, so any other change to the priority
		// enumeration within the same host would raise the count above 1.
		assertEquals(1, items.select(item -> item instanceof IChangeEvent && "com.ibm.team.feeds.workItem.enumerationChange".equals(((IChangeEvent) item).getCategory()) //$NON-NLS-1$
				&& "priority".equals(((IChangeEvent) item).getStringExtension("enumeration_id"))).size()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** An update that gives only the literals keeps the stored name. */
	@Test
	public void anUpdateOfTheLiteralsKeepsTheName() throws Exception {
		Enumeration exposure = enumeration("exposure", "low"); //$NON-NLS-1$ //$NON-NLS-2$
		exposure.setName("Exposure"); //$NON-NLS-1$
		fService.save(exposure);
		// The update carries literals but no name. The stored name Exposure survives and the
		// literals become two, giving "Exposure 2".
		fService.update(enumeration("exposure", "low", "high")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (Enumeration stored : fService.resolveEnumerations(fProjectArea))
			if ("exposure".equals(stored.getIdentifier())) { //$NON-NLS-1$
				// Deleting before the assertion means the enumeration is removed even when the
				// assertion fails.
				fService.delete(stored); // the other tests count the stored enumerations
				assertEquals("Exposure 2", stored.getName() + ' ' + stored.getLiterals().size()); //$NON-NLS-1$
				return;
			}
		fail();
	}

	@Test
	public void incompleteOrUnknownEnumerationIsRefused() throws Exception {
		try {
			// Update only changes a stored enumeration; an identifier that was never saved throws
			// ItemNotFoundException.
			fService.update(enumeration("unknown")); //$NON-NLS-1$
			fail();
		} catch (ItemNotFoundException e) {
			// update creates nothing
		}
		try {
			// A null identifier is refused with IllegalArgumentException, since the identifier
			// names the enumeration.
			fService.save(enumeration(null));
			fail();
		} catch (IllegalArgumentException e) {
			// the identifier names the enumeration
		}
	}
}
