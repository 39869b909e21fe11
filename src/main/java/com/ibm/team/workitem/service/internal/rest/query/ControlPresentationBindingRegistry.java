package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.query.presentations.IControlPresentationDescriptor;
import com.ibm.team.workitem.common.internal.query.presentations.PresentationBindingRegistries;
import com.ibm.team.workitem.common.internal.query.presentations.QueryEditorPresentation;
import com.ibm.team.workitem.common.query.IQueryType;

import java.util.Locale;

/**
 * Resolves the widget factory for a query attribute: an explicit presentation binding first, then
 * defaults by query type, by query item type, and finally the global default.
 */
public class ControlPresentationBindingRegistry {
	
	private static ControlPresentationBindingRegistry fgInstance = null;

	/**
	 * Lazy creation without synchronization; concurrent first calls can each create an instance,
	 * and only one of them is kept.
	 */
	public static ControlPresentationBindingRegistry getInstance() {
		if(fgInstance == null)
			fgInstance = new ControlPresentationBindingRegistry();		
		return fgInstance;
	}
	
	private final PresentationBindingRegistries.PresentationBindingRegistry fRegistry;
	
	public void stop() {
		fRegistry.stop();
	}
	
	public ControlPresentationBindingRegistry() {		
		fRegistry = PresentationBindingRegistries.createRegistry("com.ibm.team.workitem.service"); //$NON-NLS-1$
	}
	
	public IQueryEditorWidgetFactory getBinding(IQueryableAttribute attribute, QueryEditorPresentation presentation, Locale locale) {
		// Look to see if the presentation descriptor has a binding registered
		IControlPresentationDescriptor descriptor = presentation.getControlPresentationDescriptor(attribute);
		// An explicit binding is used as is, without the widget class check that default bindings
		// must pass.
		if (descriptor.getPresentationIdentifier() != null) {
			IQueryEditorWidgetFactory factory = (IQueryEditorWidgetFactory) fRegistry.getBinding(descriptor.getPresentationIdentifier());
			if (factory != null) {
				return factory;				
			}
		}

		// Not found, try the various levels of default:
		IQueryEditorWidgetFactory factory = getDefaultFactory(presentation.getQueryType(), descriptor, locale);
		return factory;
	}

	/**
	 * Returns any default binding currently registered with this registry.  Ensures the default returned actual has a class binding.
	 * Proceeds from most specific to most general: query type, query item type, default binding.
	 * 
	 * @param type  The type of query to look for a default binding for.
	 * @param descriptor The query editor descriptor.
	 * @return The default factory, or null if none available.
	 */
	private IQueryEditorWidgetFactory getDefaultFactory(IQueryType type, IControlPresentationDescriptor descriptor, Locale locale) {
		IQueryEditorWidgetFactory factory;
		factory = (IQueryEditorWidgetFactory) fRegistry.getDefaultBinding(type);
		// A default counts only if it provides a widget class for this descriptor and locale;
		// otherwise the next, more general level is tried.
		if (factory != null && factory.getWidgetClass(descriptor, locale) != null) {
			return factory;
		}
		
		factory = (IQueryEditorWidgetFactory) fRegistry.getDefaultBinding(type.getQueryItemType());
		if (factory != null && factory.getWidgetClass(descriptor, locale) != null) {
			return factory;
		}
		
		factory = (IQueryEditorWidgetFactory) fRegistry.getDefaultBinding();
		if (factory != null && factory.getWidgetClass(descriptor, locale) != null) {
			return factory;
		}
		return null;
	}
	
}
