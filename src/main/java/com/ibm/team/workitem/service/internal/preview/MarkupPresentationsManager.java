/*
 * Keeps one shared registry of markup presentations contributed to the "markupPresentations"
 * extension point and builds objects from it on demand. Creating the single instance registers it
 * as a listener and starts the extension reader. The reader's add and remove callbacks keep a
 * concurrent map from each contribution's id attribute to its configuration element. getPart and
 * getExtensionServiceProvider look up that map by presentation kind and build a new object on each
 * call, logging and returning null on failure. getLayout does not use the registry: it maps a
 * fixed set of built-in layout ids to new layout instances.
 */
package com.ibm.team.workitem.service.internal.preview;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.preview.presentations.ApprovalsMarkupLayout;
import com.ibm.team.workitem.service.internal.preview.presentations.CustomAttributesMarkupLayout;
import com.ibm.team.workitem.service.internal.preview.presentations.HMarkupLayout;
import com.ibm.team.workitem.service.internal.preview.presentations.HeaderMarkupLayout;
import com.ibm.team.workitem.service.internal.preview.presentations.HistoryMarkupLayout;
import com.ibm.team.workitem.service.internal.preview.presentations.IPresentationMarkupExtensionServiceProvider;
import com.ibm.team.workitem.service.internal.preview.presentations.LinksMarkupLayout;
import com.ibm.team.workitem.service.internal.preview.presentations.MarkupLayout;
import com.ibm.team.workitem.service.internal.preview.presentations.MarkupPart;
import com.ibm.team.workitem.service.internal.preview.presentations.Messages;
import com.ibm.team.workitem.service.internal.preview.presentations.OverviewMarkupLayout;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Manager for markup presentations
 */
public class MarkupPresentationsManager implements ExtensionRegistryReaderListener<Object> {
	private static final String MARKUP_PRESENTATIONS_EXTENSION_POINT = "markupPresentations"; //$NON-NLS-1$

	/** {@value} */
	private static final String MARKUP_PRESENTATIONS_ID_ATTRIBUTE = "id"; //$NON-NLS-1$

	/** {@value} */
	private static final String MARKUP_PRESENTATIONS_CLASS_ATTRIBUTE = "class"; // $NON-NLS-1$

	/**
	 * Name of the child element that supplies the service provider in getExtensionServiceProvider;
	 * it is used only when exactly one such child exists.
	 */
	private static final String MARKUP_PRESENTATIONS_EXTENSION_ELEMENT = "extensionService"; //$NON-NLS-1$

	/**
	 * Only this layout id is public; the other built-in ids are matched only inside getLayout.
	 */
	public static final String HEADER_LAYOUT_ID = "internalHeader"; //$NON-NLS-1$
	private static final String OVERVIEW_LAYOUT = "builtInOverviewLayout"; //$NON-NLS-1$
	private static final String LINKS_LAYOUT = "builtInLinksLayout"; //$NON-NLS-1$
	private static final String APPROVALS_LAYOUT = "builtInApprovalsLayout"; //$NON-NLS-1$
	private static final String HISTORY_LAYOUT = "builtInHistoryLayout"; //$NON-NLS-1$
	private static final String H_LAYOUT = "builtInHLayout"; //$NON-NLS-1$
	private static final String CUSTOM_ATTRIBUTES_LAYOUT = "builtInCustomAttributesLayout"; //$NON-NLS-1$
	public static final String STATE_PRESENTATION_KIND = "com.ibm.team.workitem.ide.ui.internal.preview.fixed.presentations.State"; //$NON-NLS-1$
	public static final String RESOLUTION_PRESENTATION_KIND = "com.ibm.team.workitem.ide.ui.internal.preview.fixed.presentations.Resolution"; //$NON-NLS-1$

	/**
	 * Created eagerly when the class loads, so the extension reader starts the first time this
	 * class is used.
	 */
	private static final MarkupPresentationsManager fgInstance = new MarkupPresentationsManager();
	/**
	 * Keyed by the contribution's id attribute, so a later contribution with the same id replaces
	 * the earlier entry. The concurrent map lets the reader's callbacks change entries while
	 * lookups read them, without extra locking.
	 */
	private final Map<String, IConfigurationElement> fPresentations= new ConcurrentHashMap<String, IConfigurationElement>();

	private MarkupPresentationsManager() {
		// The reader subclass is empty. The listener is attached before start so that it is
		// already registered when the reader begins reporting extensions.
		ExtensionRegistryReader<Object> extensionReader = new ExtensionRegistryReader<Object>("com.ibm.team.workitem.service", MARKUP_PRESENTATIONS_EXTENSION_POINT) { //$NON-NLS-1$
		};

		extensionReader.addListener(this);
		extensionReader.start();
	}

	public static MarkupPresentationsManager getInstance() {
		return fgInstance;
	}

	/**
	 * Create a new markup part instance for the given presentation kind
	 * @param kind the presentation kind
	 * @return a new markup part instance or null if none exists
	 */
	public MarkupPart getPart(String kind) {
		// The null check is required because ConcurrentHashMap.get throws NullPointerException for
		// a null key.
		if (kind != null) {
			IConfigurationElement configElement = fPresentations.get(kind);
			if (configElement != null) {
				try {
					// createExecutableExtension instantiates the class named by the element's
					// class attribute, so each call returns a new part that no other caller
					// shares.
					return (MarkupPart) configElement.createExecutableExtension(MARKUP_PRESENTATIONS_CLASS_ATTRIBUTE);
				} catch (CoreException e) {
					// A creation failure is logged and falls through to the null return, so
					// callers see the same result as for an unknown kind.
					WorkItemServicePlugin.getDefault().log(Messages.getClientString("MarkupPresentationsManager_ERROR_CREATING_MARKUP"), e); //$NON-NLS-1$
				}
			}
			
		}
		return null;
	}

	/**
	 * Get the markup extended service provider for the given presentation.
	 * Returns an instance if the MarkupPresentation defines it via the extensionService element.
	 * @param kind the presentation kind
	 * @return a extension service provider implementation or null if none exists
	 */
	public IPresentationMarkupExtensionServiceProvider getExtensionServiceProvider(String kind) {
		if (kind != null) {
			IConfigurationElement configElement = fPresentations.get(kind);
			if (configElement != null) {
				IConfigurationElement[] children = configElement.getChildren(MARKUP_PRESENTATIONS_EXTENSION_ELEMENT);
				// Exactly one extensionService child is required; with none or several, no
				// provider is returned.
				if (children != null && children.length == 1) {
					try {
						ExtensionServiceElementDescriptor<IPresentationMarkupExtensionServiceProvider> descriptor = 
								new ExtensionServiceElementDescriptor<IPresentationMarkupExtensionServiceProvider>(children[0], IPresentationMarkupExtensionServiceProvider.class);
						// A new descriptor is built and started on every call before
						// getImplementation supplies the provider. A registry failure is logged
						// under the same message as getPart and yields null.
						descriptor.start();
						return descriptor.getImplementation();
					} catch (TeamServiceRegistryException e) {
						WorkItemServicePlugin.getDefault().log(Messages.getClientString("MarkupPresentationsManager_ERROR_CREATING_MARKUP"), e); //$NON-NLS-1$
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Get the markup layout instance for given identifier
	 * @param id a markup layout identifier
	 * @return the markup layout instance or null if the requested markup layout is unknown
	 */
	public MarkupLayout getLayout(String id) {
		// Each id is compared with the constant on the left, so a null id fails every test and
		// returns null. For example, "builtInLinksLayout" yields a new LinksMarkupLayout, and any
		// id outside these seven returns null.
		if (HEADER_LAYOUT_ID.equals(id)) {
			return new HeaderMarkupLayout();
		}
		if (OVERVIEW_LAYOUT.equals(id)) {
			return new OverviewMarkupLayout();
		}
		if (CUSTOM_ATTRIBUTES_LAYOUT.equals(id)) {
			return new CustomAttributesMarkupLayout();
		}
		if (LINKS_LAYOUT.equals(id)) {
			return new LinksMarkupLayout();
		}
		if (APPROVALS_LAYOUT.equals(id)) {
			return new ApprovalsMarkupLayout();
		}
		if (HISTORY_LAYOUT.equals(id)) {
			return new HistoryMarkupLayout();
		}
		if (H_LAYOUT.equals(id)) {
			return new HMarkupLayout();
		}
		return null;
	}

	public void handleExtensionAdded(IConfigurationElement element, Object object) throws Exception {
		// Elements without an id attribute are skipped, since the concurrent map cannot hold a
		// null key.
		String id = element.getAttribute(MARKUP_PRESENTATIONS_ID_ATTRIBUTE);
		if( id != null && element != null) {
			fPresentations.put(id, element);
		}
	}

	public void handleExtensionRemoved(IConfigurationElement element, Object object) throws Exception {
		// Removal goes by id alone, so it drops whatever element is currently stored under that
		// id.
		String id = element.getAttribute(MARKUP_PRESENTATIONS_ID_ATTRIBUTE);
		if( id != null && element != null) {
			fPresentations.remove(id);
		}
	}

	/**
	 * Only the per-extension add and remove callbacks change the map; bundle events leave it as it
	 * is.
	 */
	public void handleBundleStarted(String bundleSymbolicName, List<IConfigurationElement> elements, List<Object> descriptors) throws Exception {
		// Ignore bundle started
	}

	public void handleBundleStopped(String bundleSymbolicName, List<IConfigurationElement> elements, List<Object> descriptors) throws Exception {
		// Ignore bundle stopped
	}
}
