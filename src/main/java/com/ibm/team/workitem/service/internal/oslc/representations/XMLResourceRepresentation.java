/*
 * Renders a resource tree as RDF-style XML through one XMLHelper that is created in render() and
 * returned as the response. Error resources go to renderError before any helper exists. Otherwise
 * renderRoot writes the root: a composite becomes an element named by its type descriptor and
 * carrying rdf:about, and a collection becomes a collection element with paging and count
 * attributes whose members are rendered as non-root entries. Inside composites, renderComposite
 * picks the version-matching, profile-selected attributes, and render writes each one as an
 * element named by its attribute descriptor, recursing with the sub-profile.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.internal.RDFUtils;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeTypeDescriptor;
import com.ibm.team.workitem.service.internal.oslc.AnnotatedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IComplexResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.IValueResource;
import com.ibm.team.workitem.service.internal.oslc.Profile;
import com.ibm.team.workitem.service.internal.oslc.resources.WorkItemLinkCollectionResource;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Produce an XML representation of an IResource
 * 
 */
public class XMLResourceRepresentation extends AbstractXMLResourceRepresentation {

    public static final class Handler extends AbstractService implements IRepresentationHandler {

        @Override
        public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType) {
            return new XMLResourceRepresentation(resource, request, contentType, getRequestRepositoryURL());
        }

    }

    /**
     * Assigned in render() and used by every private method after it, so none of them may run
     * first.
     */
    private XMLHelper fXMLHelper;

    public XMLResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType, String baseURL) {
        super(resource, request, contentType, baseURL);
    }

    @Override
    public IResponseContent render() throws Exception {
        
        IResource resource = getResource();
        
        if (resource instanceof IErrorResource)
            return renderError((IErrorResource) resource);
        
        fXMLHelper = new XMLHelper(getContentType(), getCharset());
        fXMLHelper.startDocument();
        // A score of -1 suppresses the score element for the root.
        renderRoot(resource, -1, getProfile(), true);
        fXMLHelper.endDocument();
        return fXMLHelper;
    }

    /**
     * isRoot chooses rdf:about over reference attributes and decides whether a permission failure
     * is rethrown; resources that are neither composites nor collections write nothing here.
     */
    private void renderRoot(IResource resource, int score, Profile profile, boolean isRoot) throws SAXException, TeamRepositoryException, BadRequestException {
        if (resource instanceof ICompositeResource) {
            ICompositeResource compositeResource = (ICompositeResource) resource;
            IAttributeTypeDescriptor descriptor = getAttributeRegistry().getTypeDescriptor(compositeResource.getType());
            Attributes attributes = isRoot? getRdfAbout(compositeResource) : getReferenceAttribute(compositeResource);
            fXMLHelper.startElement(descriptor.getNamespace(), descriptor.getPublicIdentifier(), attributes);
            // Because the catch sits before endElement, a nested element denied permission is
            // still closed and stays empty, which keeps the document balanced.
            try {
                renderComposite(compositeResource, score, profile);
            } catch (PermissionDeniedException e) {
                // throw the exception only from root resource, embedded resource
                // request should return success with empty value
                if (isRoot)
                    throw e;
            }
            fXMLHelper.endElement(descriptor.getNamespace(), descriptor.getPublicIdentifier());
        } else if (resource instanceof ICollectionResource) {
            // This is an ugly fix. If the collection resource is a link resource, we want the RDF namespace to be explicitly declared in the XML output
            if ( resource instanceof WorkItemLinkCollectionResource)
            {
                fXMLHelper.declareNS(new String[] {"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "http://galbenia.net/xmlns/prod/jazz/calm/1.0/"}); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            ICollectionResource collectionResource = (ICollectionResource) resource;

            // Get First page of information
            ICollectionResult result = collectionResource.getChildResources(getParameters());

            // The root collection starts with empty attributes and a nested one with its collref
            // reference; paging and count attributes are then added to the same set.
            AttributesImpl attributes = isRoot? new AttributesImpl() : getReferenceAttribute(collectionResource);
            
            if (result.getNextLink() != null) {
                String nextReference = getOSLCURIReference(result.getNextLink());
                fXMLHelper.addAttribute(attributes, OSLCIdentifiers.NEXT_PROPERTY, nextReference);
            }

            // Create previous link
            if (result.getPreviousLink() != null) {
                String previousReference = getOSLCURIReference(result.getPreviousLink());
                fXMLHelper.addAttribute(attributes, OSLCIdentifiers.PREVIOUS_PROPERTY, previousReference);
            }

            // A negative total size writes no count attribute; a total of 25, for example, is
            // written as the string 25.
            if (result.getTotalSize() > -1)
                fXMLHelper.addAttribute(attributes, OSLCIdentifiers.TOTAL_COUNT, String.valueOf(result.getTotalSize()));

            fXMLHelper.startElement(OSLCIdentifiers.COLLECTION_PROPERTY, attributes);

            // Only the first page is written, and each member keeps the collection's profile plus
            // its own search score.
            for (AnnotatedResult childResource : result.getResources()) {
                renderRoot(childResource.getResource(), childResource.getScore(), profile, false);
            }

            fXMLHelper.endElement(OSLCIdentifiers.COLLECTION_PROPERTY);
        }
    }

    /**
     * Skips attributes outside the requested version. A collection's members are written by
     * recursing with the same attribute, so a two-member collection under property P yields a P
     * element that contains two nested P elements.
     */
    private void render(IAttributeResource attribute, IResource resource, Profile profile) throws TeamRepositoryException, BadRequestException, SAXException {
        IAttributeDescriptor attributeDescriptor = attribute.getDescriptor();
        if (!attributeDescriptor.matchesVersion(getVersion()))
            return;

        Attributes xmlAttributes = getReferenceAttribute(resource);
        fXMLHelper.startElement(attributeDescriptor.getNamespace(), attributeDescriptor.getPublicIdentifier(), xmlAttributes);

        if (resource instanceof ICompositeResource) {
            renderComposite((ICompositeResource) resource, -1, profile);

        } else if (resource instanceof ICollectionResource) {

            // Collections are expanded only when the profile is non-empty; otherwise the element
            // carries just its collref attribute.
            if (profile != null && !profile.isEmpty()) {
                ICollectionResource collectionResource = (ICollectionResource) resource;
                // Get First page of information
                ICollectionResult result = collectionResource.getChildResources(getParameters());

                for (AnnotatedResult childResource : result.getResources()) {
                    render(attribute, childResource.getResource(), profile);
                }
            }

        } else if (resource instanceof IValueResource) {
            renderValue((IValueResource) resource);
        }

        fXMLHelper.endElement(attributeDescriptor.getNamespace(), attributeDescriptor.getPublicIdentifier());
    }

    private void renderValue(IValueResource valueResource) throws SAXException {
        String content = getContent(valueResource);
        fXMLHelper.characters(content);
    }

    /**
     * With a null or empty profile nothing is written inside the element, leaving only the
     * attributes the caller put on it. A score of 0 or more is written first as a score element.
     */
    private void renderComposite(ICompositeResource compositeResource, int score, Profile parentProfile) throws TeamRepositoryException, BadRequestException, SAXException {

        if (parentProfile != null && !parentProfile.isEmpty()) {
          if (score >-1)
              fXMLHelper.textElement(OSLCIdentifiers.SCORE_PROPERTY, XMLHelper.NO_ATTRIBUTES, String.valueOf(score));
          
          List<IAttributeResource> attributes = compositeResource.getAttributes();
          Version version = getVersion();
            
          for (IAttributeResource attribute : attributes) {

              if (!attribute.getDescriptor().matchesVersion(version))
                  continue;

              // Get the property definition for this version of the API
              Property property = attribute.getDescriptor().getProperty(version);

              // A property must be writable as RDF/XML and also be selected by the profile before
              // its child is fetched and rendered.
              if (RDFUtils.isValidRDFXMLProperty(property) && parentProfile.contains(property)) {
                  IResource childResource = compositeResource.getChildResource(attribute, getParameters());
                  render(attribute, childResource, parentProfile.getProfile(property));
              }
          }
        }
    }

    private AttributesImpl getRdfAbout(ICompositeResource resource) throws TeamRepositoryException, BadRequestException {
        return fXMLHelper.createAttribute(RDFIdentifiers.ABOUT, getResourceReference(resource));
    }
    
    /**
     * Collections are checked before complex resources because a collection is also complex.
     * Collections get collref, other complex resources get rdf:resource plus a label when a
     * composite has a reference title, and all other resources get no attributes.
     */
    private AttributesImpl getReferenceAttribute(IResource resource) throws TeamRepositoryException, BadRequestException {
        if (resource instanceof ICollectionResource) {
            return fXMLHelper.createAttribute(OSLCIdentifiers.COLLREF_PROPERTY, getResourceReference(resource));
        } else if (resource instanceof IComplexResource) {
            AttributesImpl attributes = fXMLHelper.createAttribute(RDFIdentifiers.RESOURCE, getResourceReference(resource));
            if (resource instanceof ICompositeResource) {
                ICompositeResource compositeResource = (ICompositeResource) resource;
                if (compositeResource.getReferenceTitle() != null)
                    fXMLHelper.addAttribute(attributes, OSLCIdentifiers.LABEL, compositeResource.getReferenceTitle());
            }
            return attributes;
        }
        return new AttributesImpl();
    }
    
}
