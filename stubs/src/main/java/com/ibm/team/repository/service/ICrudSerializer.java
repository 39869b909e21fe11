// Stand-in for the host platform's ICrudSerializer: writes a CRUD service's items, item collections and errors to the HTTP response.
package com.ibm.team.repository.service;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;

public interface ICrudSerializer {

	void serializeItem(HttpServletRequest request, HttpServletResponse response, Location location, IItem item) throws IOException;

	void serializeItems(HttpServletRequest request, HttpServletResponse response, Location location, List<IItem> items) throws IOException;

	void serializeError(HttpServletRequest request, HttpServletResponse response, Throwable exception, Integer status) throws IOException;
}
