package com.ibm.team.workitem.service.internal.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.model.Scored;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.textsearch.IInternalTextQueryEngineProvider;
import com.ibm.team.workitem.common.internal.model.query.BaseCategoryQueryModel;
import com.ibm.team.workitem.common.internal.search.TextSearch;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/** Indexes a saved work item with the host's Lucene index and finds it with a text query, through the services the start creates. */
public class WorkItemIndexingServiceTest extends HostTests {

	/**
	 * Saved and indexed once for the whole class in setUpClass.
	 */
	private static IWorkItem fSaved;

	@BeforeClass
	public static void setUpClass() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea projectArea = projectArea(fHost);
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Printer jams on duplex pages")); //$NON-NLS-1$
		// Files the work item against the first category that the root category query answers.
		workItem.setCategory((ICategoryHandle) ((IServerQueryService) fHost.getService(IServerQueryService.class.getName())).queryItems(IItemQuery.FACTORY.newInstance(BaseCategoryQueryModel.CategoryQueryModel.ROOT), new Object[0]).nextHandle());
		fSaved = (IWorkItem) ((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(workItem);
		// This item is saved with saveItem, not saveWorkItem2, and is then indexed explicitly from
		// the indexing service's artifacts.
		IWorkItemIndexingService indexing = (IWorkItemIndexingService) fHost.getService(IWorkItemIndexingService.class.getName());
		((IFullTextService) fHost.getService(IFullTextService.class.getName())).index(indexing.getArtifacts(Collections.<IWorkItemHandle> singletonList(fSaved)), true);
	}

	private static Scored[] find(String pattern) {
		// An empty anonymous subclass of TextSearch. Only its pattern is set.
		TextSearch search = new TextSearch() {
		};
		search.setPattern(pattern);
		return ((IInternalTextQueryEngineProvider) fHost.getService(IInternalTextQueryEngineProvider.class.getName())).executeScoredQuery(search);
	}

	@Test
	public void textQueryFindsTheIndexedWorkItem() throws Exception {
		// All tests share one host and index, so each searched word appears in the work items of a
		// single test only.
		Scored[] found = find("duplex"); //$NON-NLS-1$
		assertEquals(1, found.length);
		assertEquals(fSaved.getItemId(), found[0].getHandle().getItemId());
		// A word that is in no work item answers an empty array.
		assertEquals(0, find("scanner").length); //$NON-NLS-1$
	}

	/** Saves a defect with the summary and description; the save indexes it. */
	private static IWorkItem describe(String summary, String description) throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = copy(server, create(server, projectArea(fHost), "defect", summary)); //$NON-NLS-1$
		workItem.setHTMLDescription(XMLString.createFromPlainText(description));
		server.saveWorkItem2(workItem, null, null);
		return workItem;
	}

	/** The contributed Java tokenizer reads the stack traces of descriptions, and the contributed query provider finds their methods; a name in them is found as a word is. */
	@Test
	public void aMethodOfAStackTraceInADescriptionIsFound() throws Exception {
		IWorkItem crash = describe("Crash on redraw", "java.lang.NullPointerException\n\tat com.example.ui.Screen.paint(Screen.java:42)\n\tat com.example.ui.Window.redraw(Window.java:7)"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem print = describe("Print fails", "java.io.IOException\n\tat com.example.print.Printer.print(Printer.java:12)"); //$NON-NLS-1$ //$NON-NLS-2$
		describe("Slow start", "It takes a minute to show the first screen"); //$NON-NLS-1$ //$NON-NLS-2$
		// The exception's simple name, taken from the first line of the trace, is found as a word.
		assertEquals(crash.getItemId(), find("NullPointerException")[0].getHandle().getItemId()); //$NON-NLS-1$
		// "screen" matches twice, in the trace's Screen.paint and in the plain sentence "the first
		// screen", regardless of case.
		assertEquals(2, find("screen").length); //$NON-NLS-1$
		// A qualified method is found only in the trace that holds it.
		Scored[] found = find("Screen.paint"); //$NON-NLS-1$
		assertEquals(1, found.length);
		assertEquals(crash.getItemId(), found[0].getHandle().getItemId());
		// A whole frame line with another line number (3 here, 12 stored) still finds the item,
		// because it is the method that matches.
		found = find("at com.example.print.Printer.print(Printer.java:3)"); //$NON-NLS-1$
		assertEquals(1, found.length);
		assertEquals(print.getItemId(), found[0].getHandle().getItemId());
	}

	/** A word is read with the standard steps that the Java tokenizer asks for: a stop word finds nothing, a camel case word is found by its parts, a word by its stem. */
	@Test
	public void aWordIsFoundByItsPartsAndStemButNoStopWord() throws Exception {
		IWorkItem leak = describe("Leaking handles", "The FileWatcher keeps its handles open"); //$NON-NLS-1$ //$NON-NLS-2$
		// "the" is a stop word: nothing is found, although every description holds it.
		assertEquals(0, find("the").length); //$NON-NLS-1$
		// "watcher" matches the camel case part of FileWatcher.
		assertEquals(leak.getItemId(), find("watcher")[0].getHandle().getItemId()); //$NON-NLS-1$
		// "leaks" matches "Leaking" by its stem.
		assertEquals(leak.getItemId(), find("leaks")[0].getHandle().getItemId()); //$NON-NLS-1$
	}

	/** A comment is indexed with the work item's content, so that its text finds the work item once the comment is saved. */
	@Test
	public void aCommentIsFoundOnceSaved() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "defect", "Labels cut off"); //$NON-NLS-1$ //$NON-NLS-2$
		// Before the save the word finds nothing, so the later hit comes from the comment and this
		// save alone.
		assertEquals(0, find("truncation").length); //$NON-NLS-1$
		workItem.getComments().append(workItem.getComments().createComment(workItem.getCreator(), XMLString.createFromPlainText("Seen as truncation in the toolbar"))); //$NON-NLS-1$
		server.saveWorkItem2(workItem, null, null);
		Scored[] found = find("truncation"); //$NON-NLS-1$
		assertEquals(1, found.length);
		assertEquals(workItem.getItemId(), found[0].getHandle().getItemId());
	}

	/** Saves a defect with the summary and a text file attached; the save indexes both. */
	private static IWorkItem attach(String summary, String text) throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "defect", summary); //$NON-NLS-1$
		// storeContent is given the length of the UTF-8 bytes, not the character count of the
		// text.
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		IAttachment attachment = server.createAttachment(projectArea(fHost), null);
		attachment.setName("notes.txt"); //$NON-NLS-1$
		attachment.setContent(((IContentService) fHost.getService(IContentService.class.getName())).storeContent("text/plain", "UTF-8", new ByteArrayInputStream(bytes), bytes.length)); //$NON-NLS-1$ //$NON-NLS-2$
		// The attachment is saved before it is referenced. The reference is stored with the work
		// item by saveWorkItem2.
		attachment = server.saveAttachment(attachment, null);
		IWorkItemReferences references = server.resolveWorkItemReferences(workItem, null);
		references.add(WorkItemEndPoints.ATTACHMENT, WorkItemLinkTypes.createAttachmentReference(attachment));
		server.saveWorkItem2(workItem, references, null);
		return workItem;
	}

	/** A word of an attachment finds the work item that it is attached to, once where the work item's summary holds the word too. */
	@Test
	public void anAttachmentsWordFindsItsWorkItemOnce() throws Exception {
		IWorkItem fan = attach("Noise in the cooling unit", "The fan makes a whirring noise"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem disk = attach("Reboot loses data", "Corruption of the superblock"); //$NON-NLS-1$ //$NON-NLS-2$
		Scored[] found = find("whirring"); //$NON-NLS-1$
		assertEquals(1, found.length);
		assertEquals(fan.getItemId(), found[0].getHandle().getItemId());
		assertEquals(disk.getItemId(), find("superblock")[0].getHandle().getItemId()); //$NON-NLS-1$
		// "noise" is in both the summary and the attachment of the fan item, yet that item is
		// answered once.
		found = find("noise"); //$NON-NLS-1$
		assertEquals(1, found.length);
		assertEquals(fan.getItemId(), found[0].getHandle().getItemId());
	}

	/** An OSLC 1.0 query of search terms (oslc_cm:searchTerms) finds the work items whose text holds them, each with its score in percent. */
	@Test
	public void anOSLCQueryOfSearchTermsFindsTheWorkItems() throws Exception {
		IWorkItem fuser = describe("Fuser overheats", "The fuser gets too hot"); //$NON-NLS-1$ //$NON-NLS-2$
		describe("Tray sticks", "The paper tray sticks"); //$NON-NLS-1$ //$NON-NLS-2$
		// The whole oslc_cm.query value, quotes included, is URL-encoded as UTF-8.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/oslc/contexts/" + projectArea(fHost).getItemId().getUuidValue() //$NON-NLS-1$ //$NON-NLS-2$
				+ "/workitems?oslc_cm.properties=dc:identifier&oslc_cm.query=" + URLEncoder.encode("oslc_cm:searchTerms=\"fuser\"", "UTF-8")).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		String json = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(json, json.contains("\"dc:identifier\":" + fuser.getId() + "}") && json.contains("\"oslc_cm:totalCount\":1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The score must be a whole number of at least two digits with no leading zero, so at
		// least 10 percent.
		assertTrue(json, json.matches(".*\"oslc_cm:score\":[1-9][0-9]+,.*")); //$NON-NLS-1$
	}
}
