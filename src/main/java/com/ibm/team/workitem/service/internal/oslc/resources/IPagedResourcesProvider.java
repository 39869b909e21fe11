/*
 * Supplies resources one page at a time through hasNext and next. The other methods report the
 * start index, the next index, the total size, the page size, and UUIDs for the current and next
 * pages. Every method can fail with a repository or bad-request exception.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResource;

public interface IPagedResourcesProvider {
    IResolvedResult<IResource> next() throws TeamRepositoryException, BadRequestException;

    boolean hasNext() throws TeamRepositoryException, BadRequestException;

    int getStartIndex() throws TeamRepositoryException, BadRequestException;

    int getNextIndex() throws TeamRepositoryException, BadRequestException;

    int getTotalSize() throws TeamRepositoryException, BadRequestException;

    int getPageSize() throws TeamRepositoryException, BadRequestException;

    UUID getCurrentPage() throws TeamRepositoryException, BadRequestException;

    UUID getNextPage() throws TeamRepositoryException, BadRequestException;

}
