// Stand-in for the host platform's BaseCrudDeserializer: the default deserializer of a CRUD service, which reads no item from the request (null).
package com.ibm.team.repository.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.IVirtualType;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class BaseCrudDeserializer implements ICrudDeserializer {

	private final ICrudService fCrudService;

	protected BaseCrudDeserializer(ICrudService crudService) {
		fCrudService = crudService;
	}

	protected ICrudService getCrudService() {
		return fCrudService;
	}

	public IItem deserializeNewItem(IItemType itemType, HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException {
		return null;
	}

	/** The item's working copy: the default form (BaseCrudSerializer) holds no more than the item's identity. */
	public IItem deserializeWorkingCopy(IItem item, HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException {
		return (IItem) item.getWorkingCopy();
	}

	public IVirtual deserializeVirtual(IVirtualType type, HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException {
		return null;
	}
}
