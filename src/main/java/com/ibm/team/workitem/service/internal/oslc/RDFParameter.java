/*
 * Turns a Jena RDF resource into RequestParameters. Each statement about the resource becomes an
 * RDFParameter stored under the Property built from its predicate. getValue gives a literal's
 * string or a resource's URI. getChildParameters expands a resource object into its own
 * statements, plus the properties of any reifications of the statement, and caches the result.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.workitem.service.internal.oslc.util.RDFHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper class around Jena RDF resource.
 *
 */
public class RDFParameter implements IRequestParameter {

	/**
	 * The wrapped triple: its object supplies the value and, when it is a resource, the child
	 * parameters.
	 */
	private final Statement fStatement;
	private RequestParameters fChildParameters;


	/**
	 *
	 * @param resource a Jena resource
	 * @return the RequestParameters for the given Jena resource.
	 * @throws BadRequestException if the resource cannot be converted to RequestParameters
	 */
	public static RequestParameters createParameters(Resource resource) throws BadRequestException  {
		// Always uses OSLC Core 2.0 for RDF input, whatever version the request states.
		RequestParameters parameters = new RequestParameters(OSLCCoreIdentifiers.VERSION_OSLC_CORE_20, true);
		StmtIterator iterator = resource.listProperties();
		while (iterator.hasNext()) {
			// Each statement is added on its own, so a predicate with two values leads to two
			// addParameter calls under the same property.
			Statement statement = (Statement) iterator.next();
			Property property = RDFHelper.fromJena(statement.getPredicate());
			parameters.addParameter(property, new RDFParameter(statement));
		}
		return parameters;
	}

	/**
	 * Construct wrapper for the given statement.
	 */
	public RDFParameter(Statement statement) {
		this.fStatement = statement;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getCharacterEncoding()
	 */
	@Override
	public String getCharacterEncoding() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getSize()
	 */
	@Override
	public long getSize() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getValue()
	 */
	@Override
	public String getValue() {
		// A literal gives its lexical string, so an integer literal 5 gives "5". For a blank-node
		// object, Jena's getURI returns null.
		RDFNode object = fStatement.getObject();
		if (object.isLiteral()) {
			return object.asLiteral().getString();
		} else {
			return object.asResource().getURI();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getValueName()
	 */
	@Override
	public String getValueName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getContentType()
	 */
	@Override
	public String getContentType() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getChildParameters()
	 */
	@Override
	public RequestParameters getChildParameters() throws BadRequestException {
		if (fChildParameters == null) {
			// Only resource objects have children. The object's statements are read from the same
			// model, and their predicates become the child keys.
			if (fStatement.getObject().isResource()) {
				fChildParameters = createParameters(fStatement.getObject().asResource());
				// Registers this parameter under rdf:resource, so the children expose the object's
				// URI through getValue, as JSONParameter does with its rdf:resource entry.
				fChildParameters.addParameter(RDFIdentifiers.RESOURCE, this);
				// Statements that reify this triple add their properties into the same child
				// parameters, which lets annotations on the link appear alongside the target's
				// properties.
				RSIterator rs = fStatement.listReifiedStatements();
				while (rs.hasNext()) {
					ReifiedStatement reified = (ReifiedStatement) rs.next();
					if (reified.isResource()) {
						RequestParameters reificationParams = createParameters(reified.asResource());
						fChildParameters.addParameters(reificationParams);
					}
				}
			} else {
				// A literal has no structure, so it gets the shared RequestParameters.EMPTY.
				fChildParameters = RequestParameters.EMPTY;
			}
		}
		return fChildParameters;
	}
}
