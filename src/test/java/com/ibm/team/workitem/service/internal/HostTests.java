package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Starts the host stand-in on the project's plugin.xml for the tests that run through it, and makes
 * work items in its seeded project area. A test class that extends it has the host started before
 * its tests and stopped after them.
 */
public abstract class HostTests {

	protected static HostMain fHost;

	@BeforeClass
	public static void startHost() throws Exception {
		fHost = start();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		fHost.stop();
	}

	/**
	 * The host stand-in, started with a free port on src/main/resources/plugin.xml, or on the file that
	 * the system property host.pluginXml names.
	 */
	public static HostMain start() throws Exception {
		HostMain host = new HostMain();
		// Port 0 lets the host pick a free port, which tests read back through getPort.
		host.start(new File(System.getProperty("host.pluginXml", "src/main/resources/plugin.xml")), 0); //$NON-NLS-1$ //$NON-NLS-2$
		return host;
	}

	/** The host's project area (the last one that its process service lists). */
	public static IProjectArea projectArea(HostMain host) {
		// Keeps the last project area in the listing, and null if there is none.
		IProjectArea area = null;
		for (IProcessArea each : ((IProcessServerService<?>) host.getService(IProcessServerService.class.getName())).findProcessAreas(null, null, null))
			if (each instanceof IProjectArea)
				area = (IProjectArea) each;
		return area;
	}

	/** Saves the host's project area's process specification as the change makes it. */
	public static void changeProcess(HostMain host, java.util.function.UnaryOperator<String> change) throws Exception {
		IProjectArea area = projectArea(host);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		((com.ibm.team.repository.service.IContentService) host.getService(com.ibm.team.repository.service.IContentService.class.getName())).retrieveContent(area.getProcessData().get(com.ibm.team.repository.service.host.ProcessStore.SPECIFICATION_KEY), out);
		((com.ibm.team.repository.service.host.ProcessStore) com.ibm.team.repository.service.host.PlatformProxy.unwrap(host.getService(IProcessServerService.class.getName()))).saveProcessSpecification(area, change.apply(out.toString("UTF-8"))); //$NON-NLS-1$
	}

	/** Saves the process with an attribute of the id, name and type defined, and given to defects where defects is true. */
	public static void addAttribute(HostMain host, String id, String name, String type, boolean defects) throws Exception {
		changeProcess(host, specification -> {
			// A plain text replace: a specification without </attributeDefinitions> is saved
			// unchanged. The id, name and type land inside double-quoted values, so they must hold
			// no double quote.
			String defined = specification.replace("</attributeDefinitions>", "<attributeDefinition id=\"" + id + "\" name=\"" + name + "\" type=\"" + type + "\"/></attributeDefinitions>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			// The pattern of replaceFirst is a regex and $0 is the matched tag, so the custom
			// attribute goes right after the first defect customAttributes opening tag.
			return defects ? defined.replaceFirst("<customAttributes category=\"defect\">", "$0<customAttribute id=\"" + id + "\"/>") : defined; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		});
	}

	/**
	 * Saves a new work item of the type with the summary, filed against the area's first category,
	 * and answers a working copy of its saved state.
	 */
	public static IWorkItem create(IWorkItemServer server, IProjectArea area, String type, String summary) throws Exception {
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(area, type, null));
		workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
		workItem.setCategory(server.findCategories(area, ICategory.FULL_PROFILE, null).get(0));
		IStatus status = server.saveWorkItem2(workItem, null, null);
		assertTrue(status.getMessage(), status.isOK());
		// Answers a working copy found again by id, not the object just saved, so later edits
		// start from the stored state.
		return copy(server, workItem);
	}

	/** A working copy of the work item's current state. */
	public static IWorkItem copy(IWorkItemServer server, IWorkItem workItem) throws Exception {
		return (IWorkItem) server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy();
	}
}
