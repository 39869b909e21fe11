package com.ibm.team.workitem.service.internal.calm;

import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.workitem.common.calm.CALMLinkType;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Encapsulates the logic for creating/modifying CALM links
 */
public class CALMLink {

	/**
	 * Link to a CALM item uses simple JSON format
	 */
	public static String APPLICATION_JSON = "application/json"; //$NON-NLS-1$

	/**
	 * Indicates that the body of the HTTP response is an OSLC change request representation in JSON format.
	 * Use with the simplified JSON format without any qualified name.
	 * i.e. its properties are directly defined e.g.
	 * <code>
	{ 
	"identifier":"11", 
	"title": "Workitem title",
	"fixed": "true" 
	}
	 * </code>
	 */
	public static String APPLICATION_OSCL_CM_JSON = "application/x-oslc-cm-change-request+json"; //$NON-NLS-1$

	private static final String CM_LINK_COLLECTION_ID = "oslc_cm:relatedChangeManagement"; //$NON-NLS-1$
	private static final String CM_LINK_URL_ID = "rdf:resource"; //$NON-NLS-1$
	private static final String CM_LINK_LABEL_ID = "oslc_cm:label"; //$NON-NLS-1$

	private final CALMLinkType fType;
	private final String fRepoURL;
	private final IWorkItem    fWorkItem;
	private final String       fTargetURL;

	/**
	 * CALMLink creates backward links in CALM.
	 * 
	 * @param repoURL The URL of this repository; this is also the URL that
	 *                connects to this resource, i.e. the second part of a full
	 *                URL, see RepositoryConnection.getRepositoryURI().
	 *                Example: "https://localhost:9443/jazz/" to create a link url in the form of
	 *                "https://localhost:9443/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/{id}"
	 * @param workItem The work item that link ought to point to.
	 * @param targetURL URL of item in CALM that should point to the work item
	 * @param type Type of link (RM or QM)
	 */
	public CALMLink(String repoURL, IWorkItem workItem, String targetURL, CALMLinkType type) {
		fRepoURL = repoURL;
		fWorkItem = workItem;
		fTargetURL = targetURL;
		fType = type;
	}

	private String getSourceURL() {
		String repoRoot = fRepoURL;
		if( ! repoRoot.endsWith("/")) { //$NON-NLS-1$
			repoRoot += '/';
		}
		return repoRoot + "resource/itemName/com.ibm.team.workitem.WorkItem/" + fWorkItem.getId(); //$NON-NLS-1$
	}

	/**
	 * Deletes a backward link (from CALM back to work item), without
	 * deleting the link (from work item to CALM) in the work item.
	 * 
	 * @return If not ok, the status describes the problem 
	 * @param httpAccess Used for HTTP communication
	 * @throws TeamRepositoryException
	 */
	public IStatus deleteBacklink(HttpAccess httpAccess) throws TeamRepositoryException {
		try 
		{
			final String sourceURL = getSourceURL();

			// Only the "tests" link type is handled; other listed types return an error status,
			// and any unlisted type falls through to OK without any HTTP call.
			if (fType.getProjectLinkName().equals("implements")) //$NON-NLS-1$
			{
				return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", IStatus.ERROR, MessageFormat.format(Messages.getClientString("CALMLink.ERROR_DELETING_RM_BACKLINK_NOT_SUPPORTED"), fTargetURL), null); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (fType.getProjectLinkName().equals("tests")) //$NON-NLS-1$
			{
				modifyCALMLinks(
						CM_LINK_COLLECTION_ID,
						null,
						CM_LINK_URL_ID, 
						sourceURL,
						httpAccess);
			} else if (fType.getProjectLinkName().equals(CALMLinkType.TESTED_BY_TEST_CASE)) 
			{
				return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", IStatus.ERROR, MessageFormat.format(Messages.getClientString("CALMLink.ERROR_DELETING_QM_BACKLINK_NOT_SUPPORTED"), fTargetURL), null); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} 
		catch (NotLoggedInException e) 
		{
			// Login failures are rethrown so the caller can re-authenticate; every other
			// repository error becomes an error status.
			throw e;
		}
		catch (TeamRepositoryException e) 
		{
			// wrap any other exception into a status and return the status
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", IStatus.ERROR,  //$NON-NLS-1$
					MessageFormat.format(Messages.getClientString("CALMLink.ERROR_DELETING_BACKLINK"), fTargetURL, e.getMessage()), e); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}


	/**
	 * Creates a backward link (from CALM back to work item).
	 * The link from the work item to CALM is assumed to exist already.
	 * 
	 * @param httpAccess Used to send HTTP messages to the CALM server
	 * @return If not ok, the status describes the problem 
	 * @throws TeamRepositoryException
	 */
	public IStatus createBacklink(HttpAccess httpAccess) throws TeamRepositoryException 
	{
		final String sourceURL = getSourceURL();
		try 
		{
			if (fType.getProjectLinkName().equals("implements")) //$NON-NLS-1$
			{
				return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", IStatus.ERROR, MessageFormat.format(Messages.getClientString("CALMLink.ERROR_CREATING_RM_BACKLINK_NOT_SUPPORTED"), fTargetURL), null); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (fType.getProjectLinkName().equals("tests")) //$NON-NLS-1$
			{
				final Map<String, String> newEntry = new HashMap<String, String>();
				// The label shows the work item id and its summary as plain text, since the HTML
				// markup of the summary would be shown literally in CALM.
				newEntry.put(CM_LINK_LABEL_ID, MessageFormat.format(Messages.getClientString("CALMLink.ITEM_LABEL_MASK"), fWorkItem.getId(), fWorkItem.getHTMLSummary().getPlainText())); //$NON-NLS-1$
				newEntry.put(CM_LINK_URL_ID, sourceURL);
				modifyCALMLinks(
						CM_LINK_COLLECTION_ID,
						newEntry,
						null, 
						null,
						httpAccess);
			} else if (fType.getProjectLinkName().equals(CALMLinkType.TESTED_BY_TEST_CASE)) 
			{
				return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", IStatus.ERROR, MessageFormat.format(Messages.getClientString("CALMLink.ERROR_CREATING_QM_BACKLINK_NOT_SUPPORTED"), fTargetURL), null); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} 
		catch (NotLoggedInException e) 
		{
			throw e;
		}
		catch (TeamRepositoryException e) 
		{
			// wrap any other exception into a status and return the status
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", IStatus.ERROR,  //$NON-NLS-1$
					MessageFormat.format(Messages.getClientString("CALMLink.ERROR_CREATING_BACKLINK"), fTargetURL, e.getMessage()), e); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

	/**
	 * 	Modifies a CALM item, given by its URL, by removing and/or adding an entry
	 *  to a multi-valued attribute, leaving any other existing entries intact.
	 * 
	 * @param linkAttributeName identifies name of multi-value attribute. Example: "oslc_cm:relatedChangeManagement" 
	 * @param entryToAdd Entry to be added, or null if no add should be performed.
	 * Map should have key/value pairs with the attributes in the entry to create.
	 * Example: entry with labels and resource URLs for oslc_cm:relatedChangeManagement:
	 * <code>
	 *  {
	 *   "oslc_cm:label": "Team Concert Work Item 44787",
	 *   "rdf:resource": "https://localhost:9443/jazz/resource/itemOid/com.ibm.team.workitem.WorkItem/_WnosIB6yEeqa66i31ytkrQ"
	 *  }
	 * </code>
	 * @param keyToRemove  attribute identifier to use for comparing the value of {valueToRemove}, 
	 * can be null if no removal should be performed. Example: "rdf:resource" identifies the URL.
	 * @param valueToRemove value to remove, can be null if no removal should be performed.
	 * @param httpAccess Used for HTTP communication
	 * @throws TeamRepositoryException
	 */
	private void modifyCALMLinks(String linkAttributeName, Map<String, String> entryToAdd, String keyToRemove, String valueToRemove, HttpAccess httpAccess) throws TeamRepositoryException 
	{
		// fetch the resource, restricted to the attribute we are interested in
		String itemURL = fTargetURL + "?oslc_cm." + "properties=" + HttpAccess.urlEncode(linkAttributeName); //$NON-NLS-1$ //$NON-NLS-2$

		boolean hasChanges = false;

		HttpAccess.Response response = httpAccess.performGet(itemURL, APPLICATION_JSON);
		JSONObject jsItem;
		try 
		{
			// The body is read as a string and parsed in memory, so an IOException here would not
			// mean a network failure; HTTP errors surface from performGet itself.
			jsItem = JSONObject.parse(new StringReader(response.getContent()));
		} catch (IOException e) 
		{
			// IOException is unlikely, since we read from a String
			throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("CALMLink.ERROR_PARSING_RESOURCE_JSON"), itemURL), e); //$NON-NLS-1$
		}

		JSONArray jsLinks = null;

		Object jsLinksObj = jsItem.get(linkAttributeName);

		// A missing attribute is allowed and treated as an empty collection, but a present value
		// of any other kind than an array is rejected rather than overwritten.
		if (jsLinksObj != null && ! (jsLinksObj instanceof JSONArray))
		{
			throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("CALMLink.ERROR_NO_LINK_IN_RESOURCE"), linkAttributeName)); //$NON-NLS-1$
		}
		jsLinks = (JSONArray) jsLinksObj;

		// Removal runs before addition, so a call that both removes and adds the same URL ends
		// with exactly one fresh entry for it.
		if (keyToRemove != null && valueToRemove!=null) 
		{
			// link removal
			if (jsLinks != null) {
				// Entries that are not JSON objects are skipped, and only the first entry whose
				// value under keyToRemove equals valueToRemove is removed; removing at index i and
				// breaking at once avoids the index shift that continuing the loop would cause.
				for (int i = 0; i < jsLinks.size(); i++) 
				{
					if (jsLinks.get(i) instanceof JSONObject) 
					{
						JSONObject linkEntry = (JSONObject) jsLinks.get(i);
						if (valueToRemove.equals(linkEntry.get(keyToRemove))) 
						{
							jsLinks.remove(i);
							hasChanges = true;
							break; // assume only one entry
						}
					}
				}
			}
		}

		if (entryToAdd != null) 
		{
			// link addition
			if (jsLinks == null) 
			{
				// The new array is stored on jsItem, so entries added to jsLinks below end up in
				// the content that is written back.
				jsLinks = new JSONArray();                                                                     // notice we are setting it on the {jsItem}, so it also gets modified 
				jsItem.put(linkAttributeName, jsLinks);
			}
			JSONObject newLink = new JSONObject();
			for (Map.Entry<String, String> entry : entryToAdd.entrySet()) 
			{
				newLink.put(entry.getKey(), entry.getValue());
			}
			// No check is made for an existing entry with the same URL, so calling this twice for
			// one work item leaves two entries.
			jsLinks.add(newLink);
			hasChanges = true;
		}

		// The PUT is sent only when something was removed or added; a removal that finds no match
		// leaves the remote item untouched.
		if (hasChanges) 
		{
			final String newContent = jsItem.toString();
			String eTag = response.getResponseHeader("ETag"); //$NON-NLS-1$
			Map<String, String> headers = new HashMap<String, String>(2);
			headers.put("Accept", APPLICATION_JSON); //$NON-NLS-1$
			// If-Match carries the ETag from the GET, so the server can refuse the write if the
			// item changed between the read and this PUT, instead of silently dropping another
			// client's edits.
			headers.put("If-Match", eTag); //$NON-NLS-1$
			headers.put("Content-Type", APPLICATION_OSCL_CM_JSON); //$NON-NLS-1$
			// The PUT targets the same property-restricted URL as the GET, so only the link
			// attribute is sent back and other attributes of the item are not rewritten.
			httpAccess.performPut(itemURL, newContent, "UTF-8", headers); //$NON-NLS-1$
		}
	}
}
