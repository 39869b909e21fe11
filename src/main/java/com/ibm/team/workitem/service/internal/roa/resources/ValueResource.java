/*
 * Wraps a single fixed value as a resource whose type is the attribute type it was given. It
 * reports no ETag and no last-modified time, so the If-Match checks in get and put never apply and
 * its representations are given null for both.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IValueResource;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

import java.sql.Timestamp;

public class ValueResource extends Resource implements IValueResource {

	private final Object fValue;


	public ValueResource(ResourceContext context, String attributeType, Object value) {
		super(context, attributeType);

		fValue = value;
	}

	@Override
	public Object getValue() {
		return fValue;
	}

	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		return null;
	}
}
