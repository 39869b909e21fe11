package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.workitem.common.internal.query.presentations.IControlPresentationDescriptor;

import java.util.Locale;

	/* This interface is to be implemented by something that knows how to bind
	 * a presentation to an instantiated control presentation, not a queryable attribute.
	 */
	public interface IQueryEditorWidgetFactory {
		
		/**
		 * Returns null when this factory has no widget for the descriptor and locale; the registry
		 * then falls back to a more general default.
		 */
		public abstract String getWidgetClass(IControlPresentationDescriptor descriptor, Locale locale);
		
	}
