package com.ibm.team.workitem.service.internal.ple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;
import com.ibm.team.workitem.common.IConfigurationManagementProcessService;
import com.ibm.team.workitem.common.internal.IWorkItemHistoryService;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Runs the configuration management (release) services that the start creates: the releases of a
 * configuration or an iteration over HTTP, and a work item's release and configuration by a link
 * type once the process maps the link type to a release attribute.
 */
public class ConfigurationManagementTest extends HostTests {

	private static final String REQUIREMENT = "com.ibm.team.workitem.linktype.implementsRequirement"; //$NON-NLS-1$
	private static IProjectArea fArea;
	private static IWorkItemServer fServer;
	private static ItemStore fItems;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fArea = projectArea(fHost);
		fServer = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// The repository item service is unwrapped to its ItemStore so that tests can query stored
		// items directly with select.
		fItems = (ItemStore) PlatformProxy.unwrap(fHost.getService("com.ibm.team.repository.service.IRepositoryItemService")); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	private static List<Object> get(String name, String key, String value) throws Exception {
		// The value is URL-encoded because configuration URIs contain ":" and "/". The response is
		// a JSON array, read as a list of maps.
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IConfigurationManagementProcessService.class.getName() + '/' + name //$NON-NLS-1$ //$NON-NLS-2$
				+ "?projectAreaItemId=" + fArea.getItemId().getUuidValue() + '&' + key + '=' + URLEncoder.encode(value, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		try (InputStream in = url.openStream()) {
			return new ObjectMapper().readValue(in, List.class);
		}
	}

	/** The release of that name, linked to the configuration. */
	private static IDeliverable release(String name, String configuration) throws Exception {
		IDeliverable release = fServer.saveDeliverable(fServer.createDeliverable(fArea, name, null), null);
		ILinkServiceLibrary links = ((ILinkService) fHost.getService(ILinkService.class.getName())).getServiceLibrary(ILinkServiceLibrary.class);
		// The contributesToConfiguration link from the release to the configuration URI is what
		// releasesForConfiguration and the work item's configuration lookup read.
		links.saveLink(links.createLink("com.ibm.team.workitem.linktype.contributesToConfiguration", IReferenceFactory.INSTANCE.createReferenceToItem(release), //$NON-NLS-1$
				IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(configuration))));
		return release;
	}

	/** A configuration lists the releases linked to it, an iteration those planned for it. */
	@Test
	@SuppressWarnings("unchecked")
	public void releasesAreListedByTheirConfigurationAndByTheirIteration() throws Exception {
		IIteration iteration = (IIteration) fItems.select(IIteration.class::isInstance).get(0);
		IDeliverable planned = fServer.createDeliverable(fArea, "1.0", null); //$NON-NLS-1$
		planned.setIteration(iteration);
		planned.setCreationDate(null); // a release planned for an iteration has its date from there
		planned = fServer.saveDeliverable(planned, null);
		// "2.0" is linked to gc/7 but has no iteration, and "1.0" has the iteration but no
		// configuration, so each query below finds exactly one release.
		release("2.0", "http://cm.example/gc/7"); //$NON-NLS-1$ //$NON-NLS-2$

		List<Object> releases = get("releasesForConfiguration", "configurationURI", "http://cm.example/gc/7"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(1, releases.size());
		assertEquals("2.0", ((Map<String, Object>) releases.get(0)).get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("http://cm.example/gc/7", ((Map<String, Object>) releases.get(0)).get("configurationURI")); //$NON-NLS-1$ //$NON-NLS-2$
		releases = get("releasesForIteration", "iterationItemId", ((IItem) iteration).getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, releases.size());
		assertEquals(planned.getItemId().getUuidValue(), ((Map<String, Object>) releases.get(0)).get("itemId")); //$NON-NLS-1$
	}

	/**
	 * Once the process maps a link type to the "Found In" attribute, the work items with such links
	 * get a change event, and a work item's release and configuration by that link type are its
	 * "Found In" release and the configuration the release is linked to.
	 */
	@Test
	public void aLinkTypeMappedToAReleaseAttributeResolvesTheWorkItemsReleaseAndConfiguration() throws Exception {
		// A separate configuration, gc/8, keeps the releases of the other test out of this one's
		// lookups.
		IDeliverable release = release("3.0", "http://cm.example/gc/8"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem workItem = fServer.createWorkItem2(fServer.findWorkItemType(fArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Found in 3.0")); //$NON-NLS-1$
		workItem.setCategory(fServer.findCategories(fArea, ICategory.FULL_PROFILE, null).get(0));
		workItem.setValue(fServer.findAttribute(fArea, IWorkItem.FOUND_IN_PROPERTY, null), release);
		IWorkItemReferences references = fServer.resolveWorkItemReferences(workItem, null);
		// The requirement link is saved before any mapping exists, so the change event below can
		// only come from the process change.
		references.add(ILinkTypeRegistry.INSTANCE.getLinkType(REQUIREMENT).getTargetEndPointDescriptor(), IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create("http://requirements.example/7"))); //$NON-NLS-1$
		fServer.saveWorkItem2(workItem, references, null);

		// The specification is read from content storage and saved with a linkTypeMappings block
		// inserted at the first "<data>". Saving it must raise one event per work item that has a
		// link of the newly mapped type.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(fArea.getProcessData().get(ProcessStore.SPECIFICATION_KEY), out);
		((ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()))).saveProcessSpecification(fArea, out.toString("UTF-8").replaceFirst("<data>", //$NON-NLS-1$ //$NON-NLS-2$
				"<data><configuration-data id=\"com.ibm.team.workitem.configuration.linkTypeMappings\"><linkTypeMapping linkType=\"" + REQUIREMENT + "\" attribute=\"foundIn\"/></configuration-data>")); //$NON-NLS-1$ //$NON-NLS-2$

		List<Object> events = fItems.select(item -> item instanceof IChangeEvent && "com.ibm.team.feeds.workItemLinkTypeMappingChanged".equals(((IChangeEvent) item).getCategory())); //$NON-NLS-1$
		assertEquals(1, events.size());
		// The single event belongs to this work item, the only one with a requirement link.
		assertEquals(workItem.getItemId(), ((IChangeEvent) events.get(0)).getItem().getItemId());
		// a link type mapped to no attribute, now as before, changes nothing
		changeProcess(fHost, specification -> specification.replace("<linkTypeMapping ", "<linkTypeMapping linkType=\"com.ibm.team.workitem.linktype.parentworkitem\"/><linkTypeMapping ")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, fItems.select(item -> item instanceof IChangeEvent && "com.ibm.team.feeds.workItemLinkTypeMappingChanged".equals(((IChangeEvent) item).getCategory())).size()); //$NON-NLS-1$
		IConfigurationManagementProcessService service = (IConfigurationManagementProcessService) fHost.getService(IConfigurationManagementProcessService.class.getName());
		// The release found by link type is the work item's Found In release.
		assertEquals(release.getItemId(), service.getDeliverables(workItem, ILinkTypeRegistry.INSTANCE.getLinkType(REQUIREMENT)).get(0).getItemId());
		// The configuration by link type is the one its Found In release is linked to, gc/8.
		assertEquals("http://cm.example/gc/8", fServer.getConfigurationManagementUriByLinkType(fArea.getItemId().getUuidValue(), workItem.getItemId().getUuidValue(), REQUIREMENT)); //$NON-NLS-1$
		// The link type now reports "foundIn" as its only mapped attribute.
		assertEquals(Arrays.<Object> asList("foundIn"), get("mappedAttributeNames", "linkTypeIds", REQUIREMENT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// the work item's history links the requirement in the configuration of its release
		String history = ((IWorkItemHistoryService) fHost.getService(IWorkItemHistoryService.class.getName())).computeHistory(workItem, true)[1].getHtmlContent();
		// The configuration URI appears percent-encoded as the oslc_config.context query parameter
		// on the requirement link.
		assertTrue(history, history.contains("<a href=\"http://requirements.example/7?oslc_config.context=http%3A%2F%2Fcm.example%2Fgc%2F8\">")); //$NON-NLS-1$
	}
}
