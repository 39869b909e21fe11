/*
 * Serves, for a GET request, the text of web UI scripts for one project area as a single
 * plain-text response. perform_GET reads the project area id and an optional script name. It
 * collects process-attachment scripts (only when process scripts are allowed) and the script class
 * names of provider configurations. Each class name is resolved through the shared
 * dojoScriptTypeResolver. The ETag is the newest attachment modification time. writeScripts then
 * writes every collected source into the response, each with a name header, with SCRIPT_DELIMITER
 * between consecutive scripts.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.rtc.common.scriptengine.internal.scripts.DojoScriptTypeFeature;
import com.ibm.team.rtc.common.scriptengine.internal.scripts.DojoScriptTypeResolver;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderConfigurationManager;
import com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderType;
import com.ibm.team.workitem.common.internal.util.StreamUtils;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ScriptProviderService extends TeamRawService implements IScriptProviderService
{
	/**
	 * Marker written between consecutive scripts so a client can split the combined body back into
	 * separate scripts; writeScripts never writes it after the last script.
	 */
	private static final String SCRIPT_DELIMITER = "\r\n\r\n--a1a1bf4aa1b34a2db01610882541df6b----\r\n\r\n";
	
	/**
	 * One resolver instance held in a field and used by every request this service handles; a
	 * class name it cannot resolve gives null and that script is skipped.
	 */
	DojoScriptTypeResolver	dojoScriptTypeResolver = new DojoScriptTypeResolver(DojoScriptTypeResolver.Source.ScriptBundles);
	
	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse respond) throws IOException
	{
		// Without this parameter nothing can be looked up, so the request ends at once with a 400
		// status and no body.
		String itemId = request.getParameter("projectAreaItemId");
		if(itemId == null)
		{
			respond.sendError(HttpServletResponse.SC_BAD_REQUEST, "missing project area item id");
			return;
		}
		
		try
		{
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, itemId);
			// The script name selects the mode: when it is absent, all scripts of the project area
			// are served; when it is present, one script is served, with process attachments tried
			// first and provider configurations searched only when no attachment has that name.
			String scriptName = request.getParameter("scriptName");
			
			// Both collections start empty so the branch not taken adds nothing, and the ETag test
			// below can rely on providerScripts.isEmpty().
			Collection<IProcessAttachment> processAttachments = Collections.emptyList();
			Collection<String> providerScripts = Collections.emptyList();
			
			if(scriptName == null)
			{
				processAttachments = fetchScriptProcessAttachments(projectAreaHandle);
				providerScripts = fetchProviderScripts(projectAreaHandle);
			}
			else
			{
				IProcessAttachment attachment = fetchScriptProcessAttachment(projectAreaHandle, scriptName);
				if(attachment != null)
				{
					processAttachments = Collections.singleton(attachment);
				}
 				else
 				{
 					providerScripts = fetchProviderScript(projectAreaHandle, scriptName);
 				}
			}

			// The ETag is built from process attachments alone, so it is honoured only when no
			// provider script is served; a response with provider scripts is always sent in full.
			String eTag = getLastModifiedTag(processAttachments);
			if (providerScripts.isEmpty() && ServerHttpUtil.eTagsMatch(request, "If-None-Match", eTag)) {
	            // A matching ETag ends the request with 304 and no body.
	            respond.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
	            return;
			}
			
			// The ETag and content type are set before the writer is obtained, because headers
			// cannot change once the body has started.
			ServerHttpUtil.setETagHeader(respond, eTag);
			
			ServerHttpUtil.setContentType(HttpUtil.MediaType.TEXT_PLAIN, ServerHttpUtil.getCharset(request), respond);
			PrintWriter output = respond.getWriter();
			
			// Attachments are added before provider scripts, so the response lists all attachment
			// scripts first, in the order they were fetched.
			Collection<ScriptSource> scriptsToWriteOut = new ArrayList<ScriptSource>();
			
			// Process attachments
			for(IProcessAttachment script : processAttachments)
			{
				scriptsToWriteOut.add(new ScriptSource(getName(script), getInputReader(script)));
			}
			
			for(String providerScript : providerScripts)
			{
				DojoScriptTypeFeature resolvedScript = dojoScriptTypeResolver.resolve(providerScript);
				if(resolvedScript != null)
				{
					scriptsToWriteOut.add(new ScriptSource(providerScript, resolvedScript.getInputReader()));
				}
			}
			
			writeScripts(scriptsToWriteOut, output, respond);	
		}catch(TeamRepositoryException e)
		{
			// A repository failure is only logged; no error status is set here, so the client
			// receives whatever status the response already had.
			WorkItemServicePlugin.getDefault().log("Can't load extra WebUI code (process spec)", e);
		}
	}

	/**
	 * Gathers the script class of every configuration of every ProviderType that has one and is
	 * not a process attachment; the list is not de-duplicated, so a class named by two
	 * configurations is served twice.
	 */
	private Collection<String> fetchProviderScripts(IProjectAreaHandle projectAreaHandle)
			throws TeamRepositoryException
	{
		WorkItemCommon workItemCommon = (WorkItemCommon) getWorkItemServer().getInternal();
		IProgressMonitor monitor = new NullProgressMonitor();
		Collection<String> providerScriptIds = new ArrayList<String>();
		
		ProviderConfigurationManager.ProviderDefinitions providerDefinitions = workItemCommon.getAllProviderConfigurations(projectAreaHandle, monitor);
		for(ProviderType providerType : ProviderType.values())
		{
			Set<String> providerConfigurationIds = providerDefinitions.getProviderIds(providerType);
			for(String providerId : providerConfigurationIds)
			{
				IConfiguration configuration = providerDefinitions.getConfiguration(providerType, providerId);
				if(!configuration.isProcessAttachment())// handled separately
				{
					String scriptClass = configuration.getScriptClass();
					if(scriptClass != null)
					{
						providerScriptIds.add(scriptClass);
					}
				}
			}
		}
		
		return providerScriptIds;
	}
	
	/**
	 * Treats the script name as a provider id and checks the ProviderType values in declaration
	 * order, returning the script class of the first configuration found, or an empty list when no
	 * type has that id.
	 */
	private Collection<String> fetchProviderScript(IProjectAreaHandle projectAreaHandle, String scriptName)
			throws TeamRepositoryException
	{
		WorkItemCommon workItemCommon = (WorkItemCommon) getWorkItemServer().getInternal();
		IProgressMonitor monitor = new NullProgressMonitor();
		ProviderConfigurationManager.ProviderDefinitions providerDefinitions = workItemCommon.getAllProviderConfigurations(projectAreaHandle, monitor);
		
		for(ProviderType providerType : ProviderType.values())
		{
			IConfiguration configuration = providerDefinitions.getConfiguration(providerType, scriptName);
			if(configuration != null)
			{
				return Collections.singleton(configuration.getScriptClass());
			}
		}	
		
		return Collections.emptyList();
	}
	
	/**
	 * Returns an empty list when process scripts are not allowed, so the response then holds only
	 * provider scripts.
	 */
	private Collection<IProcessAttachment> fetchScriptProcessAttachments(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException
	{
		WorkItemCommon workItemCommon = (WorkItemCommon) getWorkItemServer().getInternal();
		if(workItemCommon.allowProcessScripts(null))
		{
			return workItemCommon.getProcessScripts(projectAreaHandle, null);
		}

		return Collections.emptyList();
	}
	
	/**
	 * A null result, when scripts are disallowed or none matches, makes perform_GET fall back to
	 * the provider configurations.
	 */
	private IProcessAttachment fetchScriptProcessAttachment(IProjectAreaHandle projectAreaHandle, String scriptName) throws TeamRepositoryException
	{
		WorkItemCommon workItemCommon = (WorkItemCommon) getWorkItemServer().getInternal();
		if(workItemCommon.allowProcessScripts(null))
		{
			return workItemCommon.getProcessScript(projectAreaHandle, scriptName, null);
		}

		return null;
	}
	
	/**
	 * Each script is written as a "// name" line and blank lines, then its text copied from its
	 * reader, then a sourceURL line naming it, which browser debuggers use to list the code under
	 * that name.
	 */
	private void writeScripts(Collection<ScriptSource> scriptProviders, Writer output, HttpServletResponse response) throws IOException
	{
		try
		{
			// The header is set before any text is appended so that it is still sent with the
			// response.
			response.setHeader("Cache-Control", ServerHttpUtil.cacheControlHeaderValue(0));	
	
			int scriptCount = scriptProviders.size();
			
			for(ScriptSource script : scriptProviders)
			{
				String sourceName = script.getName();
				output.append("// ").append(sourceName).append("\r\n\r\n\r\n");
				Reader reader = script.getReader();
				StreamUtils.copyStream(reader, output);
				output.append("\r\n//@ sourceURL=").append(sourceName); // for easier debugging
     	   		
     	   		// The count goes down once per script: with three scripts the test sees 3, 2 and
     	   		// 1, so the delimiter follows the first two scripts but not the last.
     	   		if(scriptCount-- > 1)
     	   		{
     	   			output.append(SCRIPT_DELIMITER);
     	   		}
			}
		}finally
		{
			// Closing in finally ends the response body even when copying a script throws.
			output.close();
		}
	}
	
	 /**
	  * Loads the whole attachment content into memory through the auditable server. It returns a
	  * reader that decodes those bytes with the attachment's declared encoding, or UTF-8 when none
	  * is declared. A repository failure is rethrown as an IOException carrying only the message.
	  */
	 protected Reader getInputReader(IProcessAttachment script) throws IOException {
	        String encoding = script.getContent().getCharacterEncoding();

	        IContent content = script.getContent();

	        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	        try {
	            getAuditableServer().retrieveContent(content, outStream, new NullProgressMonitor());
	        } catch (TeamRepositoryException e) {
	            throw new IOException(e.getMessage());
	        }
	        return new InputStreamReader(new ByteArrayInputStream(outStream.toByteArray()), (encoding != null) ? encoding : "UTF-8"); //$NON-NLS-1$
	    }
	 
	 /**
	  * Pairs a display name with an open reader for the script text; writeScripts drains each
	  * reader in turn.
	  */
	 private class ScriptSource
	 {
		 private String scriptName;
		 private Reader scriptReader;
		 private ScriptSource(String _scriptName, Reader _scriptReader)
		 {
			 this.scriptName = _scriptName;
			 this.scriptReader = _scriptReader;
		 }
		 public String getName()
		 {
			 return scriptName;
		 }
		 public Reader getReader()
		 {
			 return scriptReader;
		 }
	 }
	 /**
	  * Falls back to the attachment path when the attachment has no name, so every header and
	  * sourceURL line carries some label.
	  */
	 private String getName(IProcessAttachment script)
	 {
		 String name = script.getName();
		 if (name == null) // TODO check project area has a jsAttachementName ?
		 {
			 name = script.getPath();
		 }
		 return name;
	 }
	 
	 /**
	  * The tag is the newest attachment modification time in milliseconds as a decimal string:
	  * times 1000 and 2500 give "2500", and an empty collection gives "0".
	  */
	 private String getLastModifiedTag(Collection<IProcessAttachment> scripts) throws IOException
	 {
		 Timestamp lastModified = null;
		 for(IProcessAttachment script : scripts)
		 {
			 Timestamp scriptModifyTime = new Timestamp(script.modified().getTime());
			 if(lastModified == null || (scriptModifyTime != null && scriptModifyTime.after(lastModified)))
			 {
				 lastModified = scriptModifyTime;
			 }
		 }

		 return Long.toString(lastModified != null ? lastModified.getTime() : 0);
	 }
	 
	 /**
	  * Both helpers fetch the service from the service container on every call instead of caching
	  * it.
	  */
	 private IAuditableServer getAuditableServer() {
			return (IAuditableServer) getService(IAuditableServer.class);
	}
	 
	private IWorkItemServer getWorkItemServer()
	{
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}
}
