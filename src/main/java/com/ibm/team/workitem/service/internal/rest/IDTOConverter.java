/*
 * Declares conversion of a work item into a type T for a language code, optionally skipping links,
 * and a per-language map of T values keyed by string.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.Map;

public interface IDTOConverter<T> {
    T convert(IWorkItem workItem, String languageCode) throws TeamRepositoryException;
    T convert(IWorkItem workItem, String languageCode, boolean skipLinks) throws TeamRepositoryException;
    Map<String, T> getItemMap(String languageCode);
}
