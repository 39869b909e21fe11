// Stand-in for the host platform's ICrudDeserializer: reads a new item, or the changes to a working copy, from the HTTP request of a CRUD service.
package com.ibm.team.repository.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.IVirtualType;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ICrudDeserializer {

	IItem deserializeNewItem(IItemType itemType, HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException;

	IItem deserializeWorkingCopy(IItem item, HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException;

	IVirtual deserializeVirtual(IVirtualType type, HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException;
}
