/*
 * Resolves a process definition ID to the UUID of its stored item, and deploys the definition
 * first when the initial lookup finds nothing. Deployment takes one of three routes: the built-in
 * default assembled from two bundled XML resources, an archive found by a bundle-relative path, or
 * the service's predefined set. Each content upload goes through createContentFromURL, which
 * buffers the URL into memory, hashes the bytes and hands them to the content service. After a
 * deploy the lookup runs once more, and a second miss throws.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class InternalBuilderService extends AbstractService implements IInternalBuilderService
{
    private static final String DEFAULT_PROCESS = "default.builder.process.ibm.com"; 
    private static final String DEFAULT_ENCODING = "UTF8"; 

    /**
     * Deploys at most once per call. The ID is only re-queried and is never deployed in a loop, so
     * a deploy that yields a different ID still ends in the exception below.
     */
    public String getProcessDefinition(ProcessDefinitionParams processDefinitionParams) throws TeamRepositoryException
    {
        IProcessService processService = getProcessService();

        String processDefinitionId = processDefinitionParams.processDefinitionId;
        IProcessDefinition definition = processService.findProcessDefinition(processDefinitionId, null, null);

        if (definition == null)
        {
            // The default ID always takes the built-in route, and any processDefinitionLocation
            // passed with it is ignored.
            if (processDefinitionId.equals(DEFAULT_PROCESS))
            {
                deployDefaultProcessService();
            }
            else
            {
                String processDefinitionLocation = processDefinitionParams.processDefinitionLocation;
                if (processDefinitionLocation != null)
                {
                    deployFromArchive(processDefinitionId, processDefinitionLocation);
                }
                else
                {
                    // With no location given, the predefined definitions are deployed. Whether
                    // this produced the requested ID is settled only by the lookup that follows.
                    processService.deployPredefinedProcessDefinitions(null, null);
                }
            }

            definition = processService.findProcessDefinition(processDefinitionId, null, null);
        }

        // Reached either when the first lookup failed and deployment did not create the ID, or
        // when deployment completed but under another ID.
        if (definition == null)
        {
            throw new TeamRepositoryException(
                    "Gave an invalid process definition ID. Could not find the process definition.");
        }

        return definition.getItemId().getUuidValue();
    }

    /**
     * The first path segment names the bundle and the rest is the entry inside it. For example,
     * "my.bundle/archives/p.zip" gives bundle "my.bundle" and entry "archives/p.zip".
     */
    private void deployFromArchive(String processId, String locationPath)
            throws TeamRepositoryException
    {
        Path path = new Path(locationPath);
        String bundleId = path.segment(0);
        IPath entryPath = path.removeFirstSegments(1);
        URL archiveUrl = FileLocator.find(bundleId, entryPath);
        if (archiveUrl == null)
            throw new TeamRepositoryException(NLS.bind("Can not find {0}", locationPath)); 

        // Stored with no character encoding because the archive is read as raw bytes.
        IContent content = createContentFromURL(archiveUrl, "application/unknown", null, //$NON-NLS-1$
                LineDelimiter.LINE_DELIMITER_NONE);

        IProcessService processService = getProcessService();
        IItemsResponse response = processService.saveProcessDefinitionImportWithParticipants(content, processId,
                processId, true, "JTS-Sentinel-Id"); //$NON-NLS-1$
        // A null report counts as success, and only a severity of exactly 4 fails, so lower
        // severities pass silently.
        IOperationReport operationReport = response.getOperationReport();
        // severity 4 is an error
        if (operationReport != null && operationReport.getSeverity() == 4)
        {
            throw new TeamRepositoryException(NLS.bind("Problems deploying {0}", locationPath)); 
        }
    }

    private void deployDefaultProcessService() throws TeamRepositoryException
    {
        // The new item is built with public context visibility and the default process ID, so the
        // lookup in getProcessDefinition can find it once saved.
        IProcessDefinition processDefinition = (IProcessDefinition)IProcessDefinition.ITEM_TYPE.createItem();
        processDefinition.setContextId(IContext.PUBLIC);
        processDefinition.setProcessId(DEFAULT_PROCESS);
        processDefinition.setName("Default Project Area Builder Process"); 
        processDefinition.getDescription().setSummary(
                "This is a sample default builder which is automatically created " 
              + "when using the Project Area Builder"); 

        URL processSpecUrl = FileLocator.find("com.ibm.team.rtc.common", 
                new Path("/resources/builderProcess/process_specification.xml"));
        URL processStateUrl = FileLocator.find("com.ibm.team.rtc.common", 
                new Path("/resources/builderProcess/process_state.xml"));

        IProcessService processService = getProcessService();

        Map<String, IContent> definitionData = processDefinition.getProcessData();

        IContent specification = createContentFromURL(processSpecUrl, "text/xml", DEFAULT_ENCODING, //$NON-NLS-1$
                LineDelimiter.LINE_DELIMITER_NONE);
        // Both XML parts are attached under fixed keys before the save.
        definitionData.put("com.ibm.team.internal.process.40.compiled.xml", specification); //$NON-NLS-1$
        IContent state = createContentFromURL(processStateUrl, "text/xml", DEFAULT_ENCODING, //$NON-NLS-1$
                LineDelimiter.LINE_DELIMITER_NONE);
        definitionData.put("com.ibm.team.internal.process.state.xml", state); //$NON-NLS-1$

        // Saved only after both content entries are in the process data, so the stored item
        // includes them.
        processService.saveProcessItem(processDefinition);
    }

    private IContent createContentFromURL(URL url, String contentType, String characterEncoding,
            LineDelimiter lineDelimiter) throws TeamRepositoryException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try
        {
            InputStream stream = url.openStream();
            // Reads up to 32000 bytes at a time and appends only the len bytes actually read, so a
            // short final read adds no stale buffer data.
            byte[] buffer = new byte[32000];
            try
            {
                for (int len = stream.read(buffer); len != -1; len = stream.read(buffer))
                {
                    outputStream.write(buffer, 0, len);
                }
            }
            finally
            {
                // Closes the URL stream even when a read fails, and the IOException is then
                // rewrapped below.
                stream.close();
            }
        }
        catch (IOException e)
        {
            throw new TeamRepositoryException(e);
        }
        // The bytes are wrapped in memory so they can be read twice, once for the hash and once
        // for storage.
        ByteArrayInputStream stream = new ByteArrayInputStream(outputStream.toByteArray());
        HashCode hashCode = null;
        try
        {
            hashCode = HashCode.createHashCode(stream);
            // reset returns to position 0 because no mark was set, so storeContent3 receives every
            // byte that was hashed.
            stream.reset();
        }
        catch (IOException e)
        {
            throw new TeamRepositoryException(e);
        }

        IContentService contentService = getContentService();
        // The length passed is the full buffered byte count. For example, a 5000-byte resource is
        // stored with length 5000 together with its hash.
        return contentService.storeContent3(contentType, characterEncoding, lineDelimiter, stream,
                outputStream.size(), null, hashCode);
    }

    private IProcessService getProcessService()
    {
        return (IProcessService)getService(IProcessService.class);
    }

    private IContentService getContentService()
    {
        return (IContentService)getService(IContentService.class);
    }

}
