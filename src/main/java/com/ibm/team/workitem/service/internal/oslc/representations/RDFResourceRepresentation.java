/*
 * Turns a request's resource tree into a Jena RDF model and returns it wrapped for serialization.
 * render() sends an error resource to a blank error node; any other resource goes through the
 * recursive render methods. Composite resources become RDF subjects whose attributes are filtered
 * by version and by the profile, then rendered by kind: collection, list, literal value or
 * resource. Collections also get a response-info node with counts and paging links. Every method
 * writes into the single fModel, and toJena registers namespace prefixes on it as properties are
 * converted. setForceCanonical must be called before render() to have an effect.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.CustomNamespaceContext;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.internal.RDFUtils;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.JazzIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OWLIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.calm.foundation.common.oslc.XMLSIdentifiers;
import com.ibm.team.foundation.common.text.XMLConverter;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeTypeDescriptor;
import com.ibm.team.workitem.common.internal.util.HTMLOutputHandler;
import com.ibm.team.workitem.common.internal.util.ScanRules;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.service.internal.oslc.AnnotatedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAccessControlledCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IAliasedCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IListResource;
import com.ibm.team.workitem.service.internal.oslc.IMultiTypedResource;
import com.ibm.team.workitem.service.internal.oslc.IPagedResource;
import com.ibm.team.workitem.service.internal.oslc.IReferenceResource;
import com.ibm.team.workitem.service.internal.oslc.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.ITypedCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IValueResource;
import com.ibm.team.workitem.service.internal.oslc.Profile;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.URLParameter;
import com.ibm.team.workitem.service.internal.oslc.datatypevalidators.IRDFDataTypeValidator;
import com.ibm.team.workitem.service.internal.oslc.datatypevalidators.LongDataTypeValidator;
import com.ibm.team.workitem.service.internal.oslc.util.RDFHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class RDFResourceRepresentation extends AbstractResourceRepresentation {

	/**
	 * Service-side factory that creates one representation per call. It passes the request's
	 * repository URL as the base URL.
	 */
	public static final class Handler extends AbstractService implements IRepresentationHandler {

		public Handler() {
			super();
		}

		public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType) {
			return new RDFResourceRepresentation(resource, request, contentType, getRequestRepositoryURL());
		}

	}

	private final Model fModel;
	/**
	 * When true, the top-level resource and collection subjects use getResourceReference instead
	 * of the request URL. It is false unless setForceCanonical is called, and is read by
	 * renderResponseInfo and renderComposite.
	 */
	private boolean fForceCanonical;
	/**
	 * Private mapper used both to build the validator keys and to resolve datatypes in
	 * findDataType.
	 */
	private TypeMapper fTypeMapper = new TypeMapper();
	/**
	 * Maps each datatype to the validator that findDataType-typed literals must pass. Datatypes
	 * without an entry are accepted unchecked.
	 */
	private Map<RDFDatatype,IRDFDataTypeValidator> fDataTypeValidators = null;

	public RDFResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType, String baseURL) {
		super(resource, request, contentType, baseURL);
		fModel = ModelFactory.createDefaultModel();
		fForceCanonical = false;

		// Runs in the constructor body, after the field initializers, so fTypeMapper already
		// exists when the keys are built.
		fDataTypeValidators = initDataTypeValidators();
	}

	/**
	 * Registers only the long validator. Its key comes from the same fTypeMapper that findDataType
	 * uses, so a literal whose descriptor resolves to the long type name finds this validator.
	 */
	private HashMap<RDFDatatype,IRDFDataTypeValidator> initDataTypeValidators(){
		HashMap<RDFDatatype,IRDFDataTypeValidator> result = new HashMap<RDFDatatype,IRDFDataTypeValidator>();
		result.put(fTypeMapper.getSafeTypeByName(XMLSIdentifiers.LONG.toString()), new LongDataTypeValidator());
		return result;
	}

	@Override
	public Version getVersion() {
		return OSLCCoreIdentifiers.VERSION_OSLC_CORE_20;
	}

	public void setForceCanonical(boolean canonical) {
		fForceCanonical = canonical;
	}

	/**
	 * All output goes into fModel before the response content is created. The request URL is
	 * handed to the content object for writers that need it.
	 */
	public IResponseContent render() throws Exception {
		IResource resource = getResource();
		if (resource instanceof IErrorResource) {
			renderError((IErrorResource) resource);
		} else {
			render(resource, getProfile());
		}
		return new RDFResponseContent(getRequestURL(), fModel, getContentType(), getCharset());
	}

	/**
	 * A composite is rendered directly. A collection first gets its response-info node, then a
	 * subject at its resource reference that links each composite child through the member
	 * property. Non-composite children are skipped, and other resource kinds add nothing.
	 */
	private void render(IResource resource, Profile profile) throws SAXException, TeamRepositoryException, BadRequestException, Profile.ProfileParseException {
		if (resource instanceof ICompositeResource) {
			ICompositeResource compositeResource = (ICompositeResource) resource;
			renderComposite(compositeResource, profile);
		} else if (resource instanceof ICollectionResource) {
			ICollectionResource collectionResource = (ICollectionResource) resource;
			ICollectionResult result = collectionResource.getChildResources(getParameters());
			renderResponseInfo(collectionResource, result);
			Resource queryResult = fModel.createResource(getResourceReference(resource));
			// For query results the caller's requested profile replaces the one passed in, so
			// query selections control which child properties appear.
			if (result.isQueryResult()) {
				profile = getRequestedProfile();
			}
			Property resultsProperty = toJena(RDFIdentifiers.MEMBER);
			for (AnnotatedResult resultResource : result.getResources()) {
				if (resultResource.getResource() instanceof ICompositeResource) {
					Resource rdfResource = renderComposite((ICompositeResource) resultResource.getResource(), profile);
					queryResult.addProperty(resultsProperty, rdfResource);
				}
			}
		}
	}

	/**
	 * The subject is the request URL only when this collection is the requested resource and
	 * canonical form is not forced. Otherwise it is the collection's own reference. The total
	 * count is written as a plain string literal, so a total size of 42 becomes the literal "42".
	 */
	private void renderResponseInfo(ICollectionResource collectionResource, ICollectionResult collectionResult) throws TeamRepositoryException, BadRequestException {
		String about;
		if (collectionResource == getResource() && !fForceCanonical) {
			about = getRequestURL();
		} else {
			about = getResourceReference(collectionResource);
		}
		Resource resultInfo = fModel.createResource(about);
		resultInfo.addProperty(toJena(RDFIdentifiers.TYPE), toJena(OSLCCoreIdentifiers.RESPONSE_INFO_RESOURCE));
		resultInfo.addProperty(toJena(OSLCCoreIdentifiers.TOTAL_COUNT), String.valueOf(collectionResult.getTotalSize()));
		resultInfo.addProperty(toJena(DublinCoreIdentifiers.TITLE), collectionResource.getTitle());

		// Typed collections get a second rdf:type of RDFIdentifiers.CLASS. The element-type
		// statement is added only when the content type is XML_APP.
		if (collectionResource instanceof ITypedCollectionResource) {
			resultInfo.addProperty(toJena(RDFIdentifiers.TYPE), toJena(RDFIdentifiers.CLASS));
			if (ContentType.XML_APP.equals(getContentType()))
				resultInfo.addProperty(toJena(RTCIdentifiers.ELEMENT_TYPE), toJena(OSLCCoreIdentifiers.RESPONSE_INFO_RESOURCE));
		}

		if (collectionResource instanceof IAliasedCollectionResource) {
			IAliasedCollectionResource aliasResource = (IAliasedCollectionResource) collectionResource;
			IResource alias = aliasResource.getAlias();
			if (alias != null) {
				resultInfo.addProperty(toJena(OWLIdentifiers.SAME_AS), fModel.createResource(getResourceReference(alias)));
			}
		}

		if (collectionResource instanceof IAccessControlledCollectionResource) {
			IAccessControlledCollectionResource accessContextResource = (IAccessControlledCollectionResource) collectionResource;
			IResource accessContext = accessContextResource.getAccessContext();
			if (accessContext != null) {
				resultInfo.addProperty(toJena(OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTEXT), fModel.createResource(getResourceReference(accessContext)));
			}
		}
		// The next link is turned into an OSLC URI before it becomes the next-page object. Without
		// a next link, no paging statement is written.
		if (collectionResult.getNextLink() != null) {
			String nextReference = getOSLCURIReference(collectionResult.getNextLink());
			resultInfo.addProperty(toJena(OSLCCoreIdentifiers.NEXT_PAGE), fModel.createResource(nextReference));
		}
	}

	/**
	 * A null child or a descriptor that does not match this version writes nothing. The dispatch
	 * order matters: collection, then list, then value, then resource-typed or composite, and
	 * anything else becomes a bare reference. A resource that fits several interfaces takes the
	 * first matching branch.
	 */
	private void render(Resource parent, IAttributeResource attribute, IResource resource, Profile profile) throws TeamRepositoryException, BadRequestException, SAXException {
		if (resource != null) {
			IAttributeDescriptor attributeDescriptor = attribute.getDescriptor();
			if (!attributeDescriptor.matchesVersion(getVersion())) {
				return;
			}
			com.ibm.team.calm.foundation.common.Property property = attributeDescriptor.getProperty(getVersion());
			if (resource instanceof ICollectionResource) {
				renderCollectionType(parent, (ICollectionResource) resource, attribute, profile);
			} else if (resource instanceof IListResource) {
				renderListType(parent, (IListResource) resource, attributeDescriptor, property, profile);
			} else if (resource instanceof IValueResource) {
				renderValueOfLiteralType(parent, (IValueResource) resource, attributeDescriptor, property);
			} else if (isResourceType(attributeDescriptor) || resource instanceof ICompositeResource) {
				renderValueOfResourceType(parent, resource, attributeDescriptor, property, profile);
			} else {
				Resource rdfResource = fModel.createResource(getResourceReference(resource));
				parent.addProperty(toJena(property), rdfResource);
			}
		}
	}

	/**
	 * Each child is rendered against the same attribute, so a multi-valued attribute yields one
	 * parent statement per child. For a paged resource, a page description is rendered at the
	 * request URL with a wildcard profile and response info is skipped. If there is no description
	 * but the resource is paged, response info is written. Otherwise response info appears only
	 * when a next link exists.
	 */
	private void renderCollectionType(Resource parent, ICollectionResource collectionResource, IAttributeResource attribute, Profile profile) throws TeamRepositoryException, BadRequestException, SAXException {
		ICollectionResult result = collectionResource.getChildResources(getParameters());
		for (AnnotatedResult childResource : result.getResources()) {
			render(parent, attribute, childResource.getResource(), profile);
		}
		if (collectionResource instanceof IPagedResource) {
			IPagedResource pagedResource = (IPagedResource) collectionResource;
			ICompositeResource pageDescription = pagedResource.getPageDescription(getParameters());
			if (pageDescription != null) {
				String about = getRequestURL();
				renderComposite(pageDescription, about, Profile.createWildcardProfile());
				return;
			} else if (pagedResource.isPaged(getParameters())) {
				renderResponseInfo(collectionResource, result);
				return;
			}
		}
		if (result.getNextLink() != null) {
			renderResponseInfo(collectionResource, result);
		}
	}

	/**
	 * Only resource-typed descriptors are handled; for other list attributes nothing is written.
	 * The nodes keep iterator order in an RDF list, and an empty iterator gives an empty list.
	 */
	private void renderListType(Resource parent, IListResource listResource, IAttributeDescriptor attributeDescriptor, com.ibm.team.calm.foundation.common.Property property, Profile profile) throws TeamRepositoryException, BadRequestException, SAXException {
		if (isResourceType(attributeDescriptor)) {
			Iterator<IResource> resourceIterator = listResource.getChildResources(getParameters());
			List<RDFNode> list = new ArrayList<RDFNode>();
			while (resourceIterator.hasNext()) {
				RDFNode listNode = createAndRenderRDFResource(resourceIterator.next(), attributeDescriptor, profile);
				list.add(listNode);
			}
			RDFList rdfList = fModel.createList(list.iterator());
			parent.addProperty(toJena(property), rdfList);
		}
	}

	/**
	 * The statement is built and added explicitly, not through addProperty, because composites
	 * need the Statement object to reify it.
	 */
	private void renderValueOfResourceType(Resource parent, IResource resource, IAttributeDescriptor attributeDescriptor, com.ibm.team.calm.foundation.common.Property property, Profile profile) throws TeamRepositoryException, BadRequestException, SAXException {
		Resource rdfResource = createAndRenderRDFResource(resource, attributeDescriptor, profile);
		if (rdfResource != null) {
			Statement statement = fModel.createStatement(parent, toJena(property), rdfResource);
			fModel.add(statement);
			if (resource instanceof ICompositeResource) {
				createAndRenderReifiedStatement((ICompositeResource) resource, statement);
			}
		}
	}

	/**
	 * The title is attached through a reified statement only for non-LQE requests with a non-empty
	 * title. For reference resources, each value of each property gets its own new reification of
	 * the same statement. A collection with three members therefore adds three reified statements
	 * for that property.
	 */
	private void createAndRenderReifiedStatement(ICompositeResource resource, Statement statement) throws TeamRepositoryException, BadRequestException {
		String title = resource.getReferenceTitle();
		if (!isLQERequest() && title != null && title.length() > 0) {
			ReifiedStatement reified = statement.createReifiedStatement();
			reified.addProperty(toJena(DublinCoreIdentifiers.TITLE), title);
		}
		if (resource instanceof IReferenceResource) {
			for (com.ibm.team.calm.foundation.common.Property property : ((IReferenceResource) resource).getProperties()) {
				IResource childResource = ((IReferenceResource) resource).getChildResource(property, getParameters());
				if (childResource instanceof ICollectionResource) {
					ICollectionResult collectionResult = ((ICollectionResource) childResource).getChildResources(getParameters());
					for (AnnotatedResult result : collectionResult.getResources()) {
						ReifiedStatement reified = statement.createReifiedStatement();
						reified.addProperty(toJena(property), fModel.createResource(getResourceReference(result.getResource())));
					}
				} else if (childResource instanceof ICompositeResource) {
					ReifiedStatement reified = statement.createReifiedStatement();
					reified.addProperty(toJena(property), fModel.createResource(getResourceReference(childResource)));
				}
			}
		}
	}

	/**
	 * Only an exact, case-sensitive match of the user-agent header counts. A missing header gives
	 * false.
	 */
	private boolean isLQERequest() {
		String user_agent = getRequest().getStringHeader("user-agent");
		if ("LQE/1.0".equals(user_agent))
			return true;
		return false;
	}

	// For LQE requests, makes sure the LQE user agent is also present as a request parameter
	@Override
	protected RequestParameters getParameters() throws BadRequestException {
		// The LQE value is added only when no existing user-agent parameter already equals it, so
		// this method never adds a second copy.
		RequestParameters parameters = super.getParameters();

		if (isLQERequest()) {
			List<IRequestParameter> userAgents = parameters.getParameters(JazzIdentifiers.USER_AGENT);
			if (userAgents != null) {
				boolean foundLQEAgent = false;
				for (IRequestParameter userAgent : userAgents) {
					if ("LQE/1.0".equals(userAgent.getValue())) {
						foundLQEAgent = true;
						break;
					}
				}
				if (!foundLQEAgent)
					parameters.addParameter(JazzIdentifiers.USER_AGENT, new URLParameter("LQE/1.0"));
			} else {
				parameters.addParameter(JazzIdentifiers.USER_AGENT, new URLParameter("LQE/1.0"));

			}
		}
		return parameters;
	}

	/**
	 * A reference-style descriptor always yields a bare URI node, even for composites. Inlined
	 * composites are rendered with a wildcard profile, so all their properties appear. Other
	 * composites use the nested profile from the caller. Any other resource becomes a bare
	 * reference.
	 */
	private Resource createAndRenderRDFResource(IResource resource, IAttributeDescriptor attributeDescriptor, Profile profile) throws TeamRepositoryException, BadRequestException, SAXException {
		if (isReferenceRepresentation(attributeDescriptor)) {
			return fModel.createResource(getResourceReference(resource));
		} else if (resource instanceof ICompositeResource) {
			Profile renderProfile = profile;
			if (attributeDescriptor.isInlined()) {
				renderProfile = Profile.createWildcardProfile();
			}
			return renderComposite((ICompositeResource) resource, renderProfile);
		}
		return fModel.createResource(getResourceReference(resource));
	}

	private Resource renderComposite(ICompositeResource compositeResource, Profile profile) throws TeamRepositoryException, BadRequestException, SAXException {
		String about;
		// The request URL is used only for the top-level resource, when its response is not paged
		// and canonical form is not forced. For example, a paged top-level resource is written at
		// its own reference.
		if (compositeResource == getResource() && !compositeResource.hasPagedResponse(getParameters()) && !fForceCanonical) {
			about = getRequestURL();
		} else {
			about = getResourceReference(compositeResource);
		}
		return renderComposite(compositeResource, about, profile);
	}

	/**
	 * With a null or empty profile, the subject is created with no statements. Attributes are
	 * skipped when they do not match the version or are not valid RDF/XML properties. The rdf:type
	 * attribute is held back until the end. Other attributes are rendered only if the profile
	 * contains their property, and each receives its nested sub-profile.
	 */
	private Resource renderComposite(ICompositeResource compositeResource, String about, Profile profile) throws TeamRepositoryException, BadRequestException, SAXException {
		Resource rdfResource = fModel.createResource(about);
		if (profile != null && !profile.isEmpty()) {
			Version version = getVersion();
			IAttributeResource rdfTypeAttribute = null;
			List<IAttributeResource> attributes = compositeResource.getAttributes();
			for (IAttributeResource attribute : attributes) {
				if (!attribute.getDescriptor().matchesVersion(version)) {
					continue;
				}
				com.ibm.team.calm.foundation.common.Property attributeProperty = attribute.getDescriptor().getProperty(version);
				if (!RDFUtils.isValidRDFXMLProperty(attributeProperty)) {
					continue;
				}
				if (RDFIdentifiers.TYPE.equals(attributeProperty)) {
					rdfTypeAttribute = attribute;
				} else if (profile.contains(attributeProperty)) {
					IResource childResource = compositeResource.getChildResource(attribute, getParameters());
					render(rdfResource, attribute, childResource, profile.getProfile(attributeProperty));
				}
			}
			// With neither a type attribute nor a resource type, no rdf:type statement is
			// possible, so the subject is returned as it is.
			if (rdfTypeAttribute == null && compositeResource.getType() == null) {
				return rdfResource;
			}
			boolean rdfTypeHandled = false;
			if (rdfTypeAttribute != null) {
				IResource childResource = compositeResource.getChildResource(rdfTypeAttribute, getParameters());
				if (childResource != null) {
					// The type attribute is rendered whether or not the profile lists rdf:type.
					// Its sub-profile is still taken from the profile.
					render(rdfResource, rdfTypeAttribute, childResource, profile.getProfile(RDFIdentifiers.TYPE));
					rdfTypeHandled = true;
				}
			}
			// A single-valued type attribute on a resource that is not multi-typed is enough.
			// Collection-valued or multi-typed cases fall through and may also get the registry
			// type. For example, a collection attribute with two types plus a registry property
			// yields three rdf:type statements.
			if (rdfTypeHandled && !rdfTypeAttribute.getDescriptor().isCollection() && !(compositeResource instanceof IMultiTypedResource)) {
				return rdfResource;
			}
			IAttributeTypeDescriptor descriptor = getAttributeRegistry().getTypeDescriptor(compositeResource.getType());
			// With no registry descriptor, or no property for this version, no extra type is
			// added.
			com.ibm.team.calm.foundation.common.Property typeProperty = descriptor != null ? descriptor.getProperty(getVersion()) : null;
			if (typeProperty != null) {
				rdfResource.addProperty(toJena(RDFIdentifiers.TYPE), toJena(typeProperty));
			}
			return rdfResource;
		}
		return rdfResource;
	}

	/**
	 * HTML attribute types are converted to XHTML and stored as an XML literal. The "image" type
	 * uses the content string as a resource URI. Everything else is sanitized and stored as a
	 * literal, typed when a datatype is found.
	 */
	private void renderValueOfLiteralType(Resource parent, IValueResource resource, IAttributeDescriptor attributeDescriptor, com.ibm.team.calm.foundation.common.Property property) {
		String content = getContent(resource);
		if (AttributeTypes.HTML_TYPES.contains(attributeDescriptor.getAttributeType())) {
			content = toSafeXHtml(content, attributeDescriptor.getAttributeType());
			parent.addLiteral(toJena(property), fModel.createTypedLiteral(content, XMLLiteralType.theXMLLiteralType));
		} else if ("image".equals(attributeDescriptor.getAttributeType())) {
			Resource rdfResource = fModel.createResource(content);
			parent.addProperty(toJena(property), rdfResource);
		} else {
			content = XMLHelper.sanitizeXmlString(content);
			RDFDatatype dataType = findDataType(attributeDescriptor);
			if (dataType != null) {
				// Validation uses the raw value, not the sanitized string. An invalid value is
				// dropped silently and leaves no statement for this property.
				if (!isValidValueForType(resource.getValue(), dataType)) {
					return; // drop value
				}
				parent.addProperty(toJena(property), content, dataType);
			} else {
				parent.addProperty(toJena(property), content);
			}
		}
	}

	/**
	 * A datatype with no registered validator is accepted, so only the long datatype is ever
	 * checked.
	 */
	private boolean isValidValueForType(Object value, RDFDatatype dataType) {
		IRDFDataTypeValidator dataTypeValidator = fDataTypeValidators.get(dataType);
		return dataTypeValidator != null ? dataTypeValidator.isValidValue(value) : true;
	}

	/**
	 * The attribute type id is looked up in the global registry, and the version-specific property
	 * name is resolved through fTypeMapper. A missing descriptor or property gives null, which
	 * leads to an untyped literal.
	 */
	private RDFDatatype findDataType(IAttributeDescriptor attribute) {
		String attributeType = attribute.getAttributeType();
		IAttributeTypeDescriptor typeDesc = AttributeRegistry.getInstance().getTypeDescriptor(attributeType);
		if (typeDesc != null) {
			com.ibm.team.calm.foundation.common.Property property = typeDesc.getProperty(getVersion());
			if (property != null) {
				return fTypeMapper.getSafeTypeByName(property.toString());
			}
		}
		return null;
	}

	/**
	 * The error becomes a blank node with the error type, the status code as a string and the
	 * localized message. String.valueOf turns a null message into the text "null".
	 */
	private void renderError(IErrorResource resource) {
		Resource errorResource = fModel.createResource();
		errorResource.addProperty(toJena(RDFIdentifiers.TYPE), toJena(OSLCCoreIdentifiers.ERROR_RESOURCE));
		errorResource.addProperty(toJena(OSLCCoreIdentifiers.STATUS_CODE), String.valueOf(resource.getStatus()));
		errorResource.addProperty(toJena(OSLCCoreIdentifiers.MESSAGE), String.valueOf(resource.getException().getLocalizedMessage()));
	}

	/**
	 * The namespace prefix is set on the model only when the request's namespace context knows
	 * that namespace. Other namespaces are left to RDFHelper and the writer.
	 */
	private Property toJena(com.ibm.team.calm.foundation.common.Property property) {
		String nsUri = property.getNamespaceURI();
		CustomNamespaceContext nsContext = getNamespaceContext();
		if (nsContext.contains(nsUri)) {
			fModel.setNsPrefix(nsContext.getPrefix(nsUri), nsUri);
		}
		return RDFHelper.toJena(property, fModel);
	}

	/**
	 * The handler and the entity rule both depend on whether the type allows extended rich text.
	 * The rules are passed to the handler as an ordered list ending with the XML character rule.
	 */
	private String toSafeXHtml(String content, String attributeTypeId) {
		boolean allowsRichText = AttributeTypes.EXTENDED_RICH_TEXT_TYPES.contains(attributeTypeId);
		HTMLOutputHandler handler = new HTMLOutputHandler(
			allowsRichText,
			Arrays.asList(
				new HTMLOutputHandler.IScanRule[] {
					new ScanRules.LineDelimiterRule(true),
					new ScanRules.SpaceRule(),
					new ScanRules.EntityRule(allowsRichText),
					new XmlCharacterRule()
				}
			)
		);
		XMLConverter.parseHTML(XMLString.createFromXMLText(content), handler);
		return handler.getXHTML().getXMLText();
	}

	/**
	 * Adapts the XMLHelper character rule to the HTML scanner. It reads one character and returns
	 * that character's replacement, if there is one.
	 */
	private static class XmlCharacterRule extends com.ibm.team.calm.foundation.common.XMLHelper.XmlCharacterRule implements HTMLOutputHandler.IScanRule {

		public XmlCharacterRule() {
			super();
		}

		public String evaluate(HTMLOutputHandler.Scanner scanner) {
			String replacement = replacement(scanner.read());
			if (replacement != null) {
				return replacement;
			}
			// With no replacement, the character is pushed back so that other rules or the handler
			// can consume it. Returning null signals no match.
			scanner.unread();
			return null;
		}
	}
}
