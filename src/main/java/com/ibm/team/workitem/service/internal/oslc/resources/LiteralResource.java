/*
 * Exposes one enumeration literal as a resource beneath its enumeration, answering attribute
 * requests for its identifier, name, icon, owning enumeration type and an equivalent alias.
 * Freshness data such as last-modified time and ETag come from the parent enumeration, not from
 * the literal. The alias is resolved in getAliasURI in one of three ways. An absolute external
 * value becomes the alias directly. Otherwise an id is appended to the URI of the parent or of the
 * parent's alias, or a child context is made under an enumeration base parent. Matching helpers
 * let callers find a literal by its identifier string or by its external value.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.ExternalValueRepresentationItem;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IMultiTypedResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration.EnumerationBaseResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;

/**
 * {@link IResource} counterpart of {@link ILiteral}
 *
 */
@SuppressWarnings("restriction")
public class LiteralResource extends CompositeResource implements IMultiTypedResource {
	
	/**
	 * The literal may be null; getChildResource then returns null and getTitle returns an empty
	 * string.
	 */
	private final ILiteral fLiteral;
	private final EnumerationResource fParent;
	private final WorkItemCommon fWorkItemCommon;
	
	public LiteralResource(ResourceContext context, EnumerationResource parent, ILiteral literal,
			WorkItemCommon workItemCommon) {
		super(context, "literal");
		fLiteral = literal;
		fParent = parent;
		fWorkItemCommon = workItemCommon;
	}
	
	/**
	 * Builds the child context from the literal's identifier string under the parent's context;
	 * unlike getLiteralContextId, it ignores any external value.
	 */
	public static LiteralResource createLiteralResource(EnumerationResource parent, ILiteral literal, WorkItemCommon workItemCommon) {
		ResourceContext parentContext = parent.getContext();
		String literalContextId = literal.getIdentifier2().getStringIdentifier();
		return new LiteralResource(parentContext.createChildContext(literalContextId), parent, literal, workItemCommon);
	}

	/**
	 * Id used for alias paths: the external value when present and non-empty, else the identifier
	 * string. For example, external value "high" wins over identifier "p1", while an empty or
	 * absent external value falls back to "p1".
	 */
	private static String getLiteralContextId(ILiteral literal)
	{
		String literalContextId = literal.getIdentifier2().getStringIdentifier();
		String externalValue = findExternalValueRepresentation(literal);
		if(externalValue != null && externalValue.length() > 0)
			literalContextId = externalValue;
		return literalContextId;
	}
	
	public ILiteral getLiteral() {
		return fLiteral;
	}

	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		if (fLiteral == null) {
			return null;
		}
		// Dispatches on the attribute's public identifier. Any identifier not handled below yields
		// null, and so does a sameAs whose alias is missing or has the same URI as this resource.
		String identifier = attribute.getDescriptor().getPublicIdentifier();
		if ("identifier".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, fLiteral.getIdentifier2().getStringIdentifier());
		}
		if ("title".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, fLiteral.getName());
		}
		if ("iconUrl".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, fLiteral.getIconURL());
		}
		else if ("type".equals(identifier)) { //$NON-NLS-1$
			// The type attribute points back to the enumeration as a whole, built from the parent
			// rather than from the literal.
			return EnumerationBaseResource.createResource(fParent);
		}
		//sameAs points to the equivalent alias resource, if it differs from this one.
		else if ("sameAs".equals(identifier)) { //$NON-NLS-1$
			IResource aliasResource = getAliasURI();
			if(aliasResource != null && !getURI().equals(aliasResource.getURI()))
				return aliasResource;
		}
		return null;
	}



	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return (fLiteral == null) ? "" : fLiteral.getName(); //$NON-NLS-1$
	}



	/**
	 * Literals carry no timestamp or ETag of their own, so both validators are the parent
	 * enumeration's; a change anywhere in that enumeration changes them for each of its literal
	 * resources.
	 */
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		return fParent.getLastModified();
	}



	public String getETag() throws TeamRepositoryException, BadRequestException {
		return fParent.getETag();
	}


	
	private IResource getAliasURI() throws TeamRepositoryException, BadRequestException {
	  	String literalId = null;
	  	// An external value that parses as an absolute URI is used as the alias as is; when it
	  	// yields no URI or only a relative one, a path is built from the literal's context id
	  	// instead.
	  	URI uri = ResourceUtils.createURI(getExternalRepresentation());
	  	if(uri != null && uri.isAbsolute() == false || uri == null)
	  	{
	  		literalId = getLiteralContextId(fLiteral).toString();
	  	}
	  	else if (uri.isAbsolute()) {
	  		return new URIResource( uri );
	  	}
	  	if(literalId != null)
	  	{
	  		IResource parentResource = fParent;
   			// Prefers the parent's alias, so the literal's alias sits under the enumeration's
   			// alias rather than under the parent itself.
   			if(fParent.getAlias() != null)
	  			parentResource = fParent.getAlias();
  			
  			if(parentResource instanceof URIResource || parentResource instanceof EnumerationResource) {
  				String parentResourceURI = parentResource.getURI().toString();
  				URI literalIdURI = null;
  				// Quoting percent-encodes characters that are illegal in a path, so id "In
  				// Progress" becomes "In%20Progress" and the alias is P/In%20Progress for parent
  				// URI P; if neither quoting nor the fallback yields a URI, the raw id is appended.
  				try {
  					//quote the literal id as a relative path
  					literalIdURI = new URI(null, null, literalId, null);
  				}
  				catch (URISyntaxException e) {
  					//fall back to the ResourceUtils encoding
  					literalIdURI = ResourceUtils.createURI(literalId);
  				}
  				if (literalIdURI != null)
  					literalId = literalIdURI.toString();
  				
  				return new URIResource( URI.create( parentResourceURI + "/"+ literalId)); //$NON-NLS-1$
  			}
  			else if ( parentResource instanceof EnumerationBaseResource ) {
				// Under an enumeration base parent the alias is a literal base resource in a child
				// of that parent's context, keyed by the unencoded id.
				EnumerationBaseResource ebr = (EnumerationBaseResource) parentResource;
				return new LiteralBaseResource( ebr.getContext()
						.createChildContext( literalId ) ) ;
  			}
	  		
	  	}
	  	// Reached when the parent, or its alias, is none of the three handled resource types.
	  	return null;
	  }

	public String getExternalRepresentation() {
		return findExternalValueRepresentation(this.fLiteral);
	}

	/**
	 * True only when the literal has an external value equal to the argument; a literal without
	 * one never matches, and a null argument never matches.
	 */
	public boolean matchesExternalRepresentation(String externalValue) {
		String externalRepresentation = getExternalRepresentation();
		if (externalRepresentation != null && externalRepresentation.equals(externalValue)) {
			return true;
		}else {
			return false;
		}
	}
	public boolean matchesIdentifier(String identifier) {
		return fLiteral.getIdentifier2().getStringIdentifier().equals(identifier);
	}

	/**
	 * Only literals that are ExternalValueRepresentationItem instances carry an external value;
	 * for any other literal, and for null, the result is null.
	 */
	private static String findExternalValueRepresentation(ILiteral literal) {
		if (literal instanceof ExternalValueRepresentationItem){
			return ((ExternalValueRepresentationItem)literal).getExternalValue();
		}
		return null;
	}

}
