package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.HttpHeaders;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.calm.foundation.server.internal.HttpClient;
import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.jndi.IJNDIService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemServer;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Manages the DynaCache cache ID's for process areas and process roles.
 * If an instance "services/cache/ccm" is defined in JNDI then calling the
 * invalidation methods will invalidate cache entries which have the
 * work item ID or project area ID value set in their dependency map.
 */
public class DynaCacheManager {
	/**
	 * The JNDI name looked up at initialization. Caching is enabled only if this lookup succeeds.
	 */
	private static final String CCM_CACHE_INSTANCE_NAME = "services/cache/ccm";

	/**
	 * The path is relative to the repository web app URL, which getInvalidationServiceURL
	 * prefixes.
	 */
	private static final String DYNACACHE_INVALIDATION_SERVICE_URL = "service/com.ibm.team.workitem.common.internal.rest.IWorkItemRestService/dynaCacheInvalidateEntries"; //$NON-NLS-1$ 
	/**
	 * The key used for a contributor who has no role assignment in the process area. All such
	 * users share one token per area.
	 */
	private static final String NO_PROCESS_ROLES = "__no_process_roles"; //$NON-NLS-1$

	private static final Log fgLogger = LogFactory.getLog(DynaCacheManager.class);

	/**
	 * This is a lazily created singleton with no synchronization. Concurrent first calls to
	 * getInstance may each create an instance.
	 */
	private static DynaCacheManager fInstance;

	private boolean fIsDynaCacheEnabled;
	private String fInvalidationServiceUrl;

	/**
	 * Maps a process area UUID to a map from the assigned role ids to a generated token. Entries are
	 * never removed here, so a token stays stable until the map changes.
	 */
	private Map<String /*process-area-id*/, Map<String /*key*/, String /*cache-id*/>> fProcessAreaCacheTokenMap;
	
	/**
	 * Caching starts disabled until initializeFromService finds the JNDI cache instance.
	 */
	public DynaCacheManager() {
		fProcessAreaCacheTokenMap = new HashMap<String, Map<String, String>>();
		fIsDynaCacheEnabled = false;
	}

	public static void initializeInstance(AbstractService service) {
		DynaCacheManager dynaCacheManager = getInstance();
		dynaCacheManager.initializeFromService(service);
	}
	
	public static DynaCacheManager getInstance() {
		if (fInstance == null) {
			fInstance = new DynaCacheManager();
		}
		return fInstance;
	}

	/*
	 * Returns the same token value for each process area and role key until a new
	 * token is generated for that key.
	 */
	public synchronized String getCacheToken(IProcessArea processArea, IContributorHandle contributor) {
		// All assigned roles form the key. For example, users with roles [dev, lead]
		// and [dev] get different tokens.
		String key = getKey(processArea, contributor);
		if (key == null) {
			key = NO_PROCESS_ROLES;
		}
		
		Map<String, String> processAreaTokenMap = getProcessAreaTokenMap(processArea);
		
		String result = processAreaTokenMap.get(key);
		if (result == null) {
			// A new random UUID is created the first time a key is seen in an area.
			result = UUID.generate().getUuidValue();
			processAreaTokenMap.put(key, result);
		}
		
		return result;
	}

	/*
	 * Sends an HTTP POST to the dynacache invalidation service method.
	 * The request includes the following dependency ID to be removed:
	 *   id=<number>
	 */
	public void invalidateDynaCacheEntries(IWorkItemServer server, IWorkItem workItem) {
		// The invalidation call is skipped entirely when the cache is disabled, so the server cast
		// and the HTTP call only happen when caching is enabled.
		if (fIsDynaCacheEnabled) {
			sendDynaCacheInvalidationRequest((WorkItemServer)server, "id=" + Integer.toString(workItem.getId())); //$NON-NLS-1$
		}
	}

	/*
	 * Sends an HTTP POST to the dynacache invalidation service method.
	 * The request includes the following dependency ID to be removed:
	 *   projectAreaItemId=<uuid>
	 */
	public void invalidateDynaCacheEntries(IWorkItemServer server, IProjectAreaHandle projectArea) {
		if (fIsDynaCacheEnabled) {
			sendDynaCacheInvalidationRequest((WorkItemServer)server, "projectAreaItemId=" + projectArea.getItemId().getUuidValue()); //$NON-NLS-1$
		}
	}
	
	/*
	 * Returns a map used for caching the DynaCache tokens for the specified process area.
	 * The map contains tokens keyed on a "role" to be used for the rendering of HTML for
	 * the current user. See the getCacheToken() method.
	 * If the map doesn't exist it will be created and cached for future access.
	 */
	private Map<String, String> getProcessAreaTokenMap(IProcessArea processArea) {
		Map<String, String> tokenMap = fProcessAreaCacheTokenMap.get(processArea.getItemId().getUuidValue());
		if (tokenMap == null) {
			tokenMap = new HashMap<String, String>();
			fProcessAreaCacheTokenMap.put(processArea.getItemId().getUuidValue(), tokenMap);
		}
		return tokenMap;
	}
	
	private String getKey(IProcessArea processArea, IContributorHandle user) {
		String rolesKey = null;
		String[] processRoles = processArea.getRoleAssignmentIds(user);
		if (processRoles != null && processRoles.length != 0) {
			StringBuilder sb = new StringBuilder();
			for (String role : processRoles) {
				sb.append(role).append('\n');
			}
			rolesKey = sb.toString();
		}
		return rolesKey;
	}
	
	/**
	 * The POST runs on a new thread, so the caller never waits for invalidation. Failures are only
	 * logged. The request's service context is duplicated first, because the background thread has
	 * none of its own.
	 */
	private void sendDynaCacheInvalidationRequest(final WorkItemServer server, final String invalidationParameters) {
        //Capture current service context for background thread
        final TeamServiceContext savedContext = TeamServiceContext.getCurrent();
        final TeamServiceContext invalidationServiceContext = TeamServiceContext.duplicateContextForBackground();

        
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpHeaders headers = new HttpHeaders();
				try {
                    // Set up service context for background thread to make request
                    TeamServiceContext.setCurrent(invalidationServiceContext);

					// The call authenticates as the application rather than the requesting user.
					HttpClient client = (HttpClient)server.getService(IHttpService.class).getHttpClient(false);
					client.setAuthenticateAsApplication(true);
					client.performPost(getInvalidationServiceURL(), invalidationParameters, 
							ContentType.FORM_URLENCODED.getValue(), headers);
				} catch (TeamRepositoryException e) {
					fgLogger.error("Error calling WebSphere dynacache invalidation URL", e); //$NON-NLS-1$
				}
                finally {
                    // Restore current service context
                    TeamServiceContext.setCurrent(savedContext);
                }

			}
			
		});
		
		t.start();
	}
	
	/**
	 * A missing JNDI service or a failed lookup leaves caching disabled. The NamingException is
	 * logged at debug level only.
	 */
	private void initializeFromService(AbstractService service) {
        IJNDIService jndiService = (IJNDIService)service.getService(IJNDIService.class); 
        if (jndiService != null) {
        	try {
        		fgLogger.info("Checking for DynaCache instance " + CCM_CACHE_INSTANCE_NAME); //$NON-NLS-1$
	    		Context initialContext =  jndiService.getInitialContext();
	    		initialContext.lookup(CCM_CACHE_INSTANCE_NAME);
	    		fIsDynaCacheEnabled = true;
	    		fgLogger.info("Found Dynacache instance " + CCM_CACHE_INSTANCE_NAME); //$NON-NLS-1$
        	} catch (NamingException e) {
        		fgLogger.info("Dynacache instance not found "); //$NON-NLS-1$
        		fgLogger.debug(e);
        	}
        } else {
        	fgLogger.info("JNDIService was null during DynaCacheManager initialization");
        }

	}
	
	private String getInvalidationServiceURL() {
		if (fInvalidationServiceUrl == null) {
			IConfigurationPropertiesService props = ConfigUtil.getConfigurationPropertiesService();
			String repoWebappUrl = props.getString("com.ibm.team.repository.server.webapp.url");
			if (repoWebappUrl.charAt(repoWebappUrl.length() - 1) != '/') {
				repoWebappUrl = repoWebappUrl + '/';
			}
			fInvalidationServiceUrl = repoWebappUrl + DYNACACHE_INVALIDATION_SERVICE_URL;
		}

		return fInvalidationServiceUrl;
	}
	
}
