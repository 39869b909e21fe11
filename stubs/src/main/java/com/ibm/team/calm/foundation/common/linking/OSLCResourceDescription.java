// Stand-in for the host platform's OSLCResourceDescription: an OSLC resource kind, whose service documents it reads for their picker dialogs, and whose resources it reads over HTTP.
package com.ibm.team.calm.foundation.common.linking;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.calm.foundation.common.internal.OSLCResource;

import com.ibm.team.calm.foundation.common.IHttpClient;

public abstract class OSLCResourceDescription {
	public enum PickerType {
		SELECTION, CREATION
	}
	public static class ServiceDocument {
		private final java.util.List<PickerDescription> fPickers = new java.util.ArrayList<PickerDescription>();

		/** The pickers of the type that the document describes, in document order. */
		public java.util.List<PickerDescription> getPickerDescriptions(PickerType type, CALMLinkTypeInformation link) {
			java.util.List<PickerDescription> result = new java.util.ArrayList<PickerDescription>();
			for (PickerDescription picker : fPickers)
				if (picker.getPickerType() == type)
					result.add(picker);
			return result;
		}
	}

	public static class ResourceVersion extends com.ibm.team.calm.foundation.common.oslc.Version {
		public ResourceVersion(String identifier) {
			super(identifier);
		}
	}

	public static final String ID_CM_CHANGE_REQUEST = "oslc.cm.changeRequest"; //$NON-NLS-1$
	public static final String ID_CM_PLAN = "oslc.cm.plan"; //$NON-NLS-1$

	/** The resource at the URL, read with the client as OSLC 2.0 RDF/XML; null where it can't be had (no answer, or not 200). */
	public OSLCResource loadResource(final String url, IProgressMonitor monitor, IHttpClient httpClient) {
		com.ibm.team.calm.foundation.common.HttpHeaders headers = new com.ibm.team.calm.foundation.common.HttpHeaders();
		headers.addHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
		headers.addHeader("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		final String content;
		try {
			IHttpClient.IResponse response = httpClient.performGet(url, headers);
			if (response.getStatusCode() != 200)
				return null;
			try (java.io.InputStream in = response.getResponseStream()) {
				content = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			}
		} catch (com.ibm.team.repository.common.TeamRepositoryException | java.io.IOException e) {
			return null;
		}
		return new OSLCResource() {
			public String getURL() {
				return url;
			}

			public String getContent() {
				return content;
			}
		};
	}

	/** Whether a picker of the type is described; no remote OSLC providers here. */
	public boolean hasPickerServiceDescription(PickerType type) {
		return false;
	}

	/**
	 * The service document at the location, read through the HTTP client as XML: each selectionDialog
	 * and creationDialog element (any namespace) is a picker, with its title and url children and its
	 * hintWidth and hintHeight attributes.
	 */
	public ServiceDocument loadServiceDocument(String location, IHttpClient httpClient) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.calm.foundation.common.HttpHeaders headers = new com.ibm.team.calm.foundation.common.HttpHeaders();
		headers.addHeader("Accept", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
		IHttpClient.IResponse response = httpClient.performGet(location, headers);
		if (response.getStatusCode() != 200)
			throw new com.ibm.team.repository.common.TeamRepositoryException("Service document " + location + " answered " + response.getStatusCode()); //$NON-NLS-1$ //$NON-NLS-2$
		org.w3c.dom.Document document;
		try (java.io.InputStream in = response.getResponseStream()) {
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(in);
		} catch (java.io.IOException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
			throw new com.ibm.team.repository.common.TeamRepositoryException(e);
		}
		ServiceDocument serviceDocument = new ServiceDocument();
		for (PickerType type : PickerType.values()) {
			org.w3c.dom.NodeList dialogs = document.getElementsByTagNameNS("*", type == PickerType.SELECTION ? "selectionDialog" : "creationDialog"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (int i = 0; i < dialogs.getLength(); i++) {
				final org.w3c.dom.Element dialog = (org.w3c.dom.Element) dialogs.item(i);
				final PickerType pickerType = type;
				serviceDocument.fPickers.add(new PickerDescription() {
					private String child(String name) {
						org.w3c.dom.NodeList children = dialog.getElementsByTagNameNS("*", name); //$NON-NLS-1$
						return children.getLength() == 0 ? null : children.item(0).getTextContent().trim();
					}

					private String hint(String name) {
						org.w3c.dom.Attr attribute = dialog.getAttributeNodeNS(dialog.getNamespaceURI(), name);
						return attribute == null ? null : attribute.getValue();
					}

					public String getTitle() {
						return child("title"); //$NON-NLS-1$
					}

					public String getPickerURL() {
						return child("url"); //$NON-NLS-1$
					}

					public String getHeightHintString() {
						return hint("hintHeight"); //$NON-NLS-1$
					}

					public String getWidthHintString() {
						return hint("hintWidth"); //$NON-NLS-1$
					}

					public String getResultNamespace() {
						return dialog.getNamespaceURI();
					}

					public PickerType getPickerType() {
						return pickerType;
					}
				});
			}
		}
		return serviceDocument;
	}
}
