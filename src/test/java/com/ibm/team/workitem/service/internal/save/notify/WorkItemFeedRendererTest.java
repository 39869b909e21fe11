package com.ibm.team.workitem.service.internal.save.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.feed.IChangeEventRenderer;
import com.ibm.team.repository.service.host.Feeds;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The change event of a work item save through the started host, rendered into a feed entry by the
 * declared WorkItemFeedRenderer.
 */
public class WorkItemFeedRendererTest extends HostTests {

	@Test
	public void savedWorkItemIsRenderedWithLinkCategoryAndPeople() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea area = null;
		area = HostTests.projectArea(fHost);
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(area, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Fed")); //$NON-NLS-1$
		ICategory category = server.findCategories(area, ICategory.FULL_PROFILE, null).get(0);
		workItem.setCategory(category);
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());

		Feeds feeds = new Feeds((ItemStore) PlatformProxy.unwrap(fHost.getService(IRepositoryItemService.class.getName())));
		List<Feeds.Entry> entries = feeds.render((IChangeEventRenderer) fHost.getService(IChangeEventRenderer.class.getName()), workItem);
		assertEquals(1, entries.size());
		Feeds.Entry entry = entries.get(0);
		assertEquals(workItem.getId() + " created: Fed", entry.getTitle()); //$NON-NLS-1$
		assertTrue(entry.getLink().getHref(), entry.getLink().getHref().startsWith(fHost.getPublicUri()));
		Map<String, String> elements = entry.getTextElements();
		assertEquals(server.resolveHierarchicalName(category, null), elements.get("team.feed:workitemCategory")); //$NON-NLS-1$
		assertEquals(workItem.getCreator().getItemId().getUuidValue(), elements.get("team.feed:creator")); //$NON-NLS-1$
		assertEquals("0", elements.get("team.feed:subscriber_count")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Jane Doe", entry.getAuthor().getName()); //$NON-NLS-1$
	}
}
