package com.ibm.team.workitem.service.internal.importer.oslc.impl;

import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.workitem.service.internal.importer.oslc.ICatalog;
import com.ibm.team.workitem.service.internal.importer.oslc.IServiceProvider;
import com.ibm.team.workitem.service.internal.importer.util.XMLHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Catalog represents the OSLC catalog in RTC. The catalog is an Atom+XML feed represented in the form of an XML document conforming to
 * the Atom+XML schema.
 */
public class Catalog implements ICatalog {

    /**
     * ServiceProvider represents an OSLC service provider. In RTC, a service provider corresponds to a context (project area, team area,
     * etc.).
     */
    public static class ServiceProvider implements IServiceProvider {
        
        private final String fTitle;
        private final String fServiceURL;
        private final String fDetails;

        /**
         * Constructor.
         * 
         * @param title
         *            The title of this service provider. In RTC, this is the (localizable) name of a context, i.e., project area or team
         *            area.
         * @param servicesURL
         *            The URL of this service provider's services.
         * @param details
         *            The details URL of this service provider. In RTC, this corresponds to the UUID of the context (project area or team
         *            area).
         */
        public ServiceProvider(String title, String servicesURL, String details) {
            fTitle = title;
            fServiceURL = servicesURL;
            fDetails = details;
        }

        public String getTitle() {
            return fTitle;
        }

        public String getServiceURL() {
            return fServiceURL;
        }

        public String getDetails() {
            return fDetails;
        }

        /**
         * Takes the text after the last "/" of the details URL, e.g. ".../contexts/_abc123" gives
         * "_abc123"; with no slash the whole string is returned. A null details URL throws
         * NullPointerException.
         */
        public String getId() {
            int lastSegment = fDetails.lastIndexOf("/");
            String id = fDetails.substring(lastSegment + 1);
            return id;
        }
    }

    /**
     * Constructor.
     * 
     * @param catalogDocument
     *            The DOM document representing the catalog (as an Atom+XML feed).
     */
    public Catalog(Document catalogDocument) {
        // Service providers are collected from every feed entry, in document order, possibly
        // several per entry.
        NodeList entries = catalogDocument.getElementsByTagNameNS(OSLCIdentifiers.ENTRY.getNamespaceURI(), OSLCIdentifiers.ENTRY.getName());
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);

            NodeList serviceProviders = entry.getElementsByTagNameNS(
                    OSLCIdentifiers.SERVICE_PROVIDER.getNamespaceURI(), OSLCIdentifiers.SERVICE_PROVIDER.getName());
            for (int k = 0; k < serviceProviders.getLength(); k++) {
                Element serviceProvider = (Element) serviceProviders.item(k);
                String title = XMLHelper.getTextContent(serviceProvider, DublinCoreIdentifiers.TITLE);
                String servicesURL = XMLHelper.getRDFResource(serviceProvider, OSLCIdentifiers.SERVICES);
                String details = XMLHelper.getRDFResource(serviceProvider, OSLCIdentifiers.DETAILS);
                // Duplicates are kept; no check is made for repeated titles or URLs.
                addServiceProvider(title, servicesURL, details);
            }
        }
    }

    private void addServiceProvider(String title, String servicesURL, String details) {
        fServiceProviders.add(new ServiceProvider(title, servicesURL, details));
    }

    public List<IServiceProvider> getServiceProviders() {
        // Callers get a read-only view backed by the live list.
        return Collections.unmodifiableList(fServiceProviders);
    }

    /**
     * Returns the first provider whose title matches ignoring case, so with duplicate titles the
     * earlier one in document order wins. A provider with a null title throws
     * NullPointerException.
     */
    public IServiceProvider getServiceProviderByName(String name) {
        for (IServiceProvider serviceProvider : getServiceProviders()) {
            if (serviceProvider.getTitle().equalsIgnoreCase(name)) {
                return serviceProvider;
            }
        }
        return null;
    }

    /**
     * Declared after the constructor, but field initializers run before the constructor body, so
     * the list already exists when addServiceProvider is called.
     */
    private final List<IServiceProvider> fServiceProviders = new ArrayList<IServiceProvider>();
}
