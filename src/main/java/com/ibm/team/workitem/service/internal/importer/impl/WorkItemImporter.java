/*
 * Creates a work item from a map of field names to lists of raw text values; each field name is
 * either an attribute display name or an OSLC attribute name. importWorkItem checks the creator
 * and finds the filed-against value. It then splits that value into project area and category,
 * renames the fields to OSLC names, converts their values and passes the result to the client.
 * Per-project-area tables of display names, OSLC names and attributes are built lazily from the
 * catalog and kept for the importer's lifetime, along with the set of display names the
 * filed-against attribute uses.
 */
package com.ibm.team.workitem.service.internal.importer.impl;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.service.internal.importer.IRestClientFactory;
import com.ibm.team.workitem.service.internal.importer.IWorkItemImporter;
import com.ibm.team.workitem.service.internal.importer.IWorkItemRestClient;
import com.ibm.team.workitem.service.internal.importer.RestClientException;
import com.ibm.team.workitem.service.internal.importer.oslc.IAttribute;
import com.ibm.team.workitem.service.internal.importer.oslc.ICatalog;
import com.ibm.team.workitem.service.internal.importer.oslc.IContributor;
import com.ibm.team.workitem.service.internal.importer.oslc.IOSLCCMClient;
import com.ibm.team.workitem.service.internal.importer.oslc.IServiceProvider;
import com.ibm.team.workitem.service.internal.importer.util.ListHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkItemImporter implements IWorkItemImporter {
	/**
	 * Both clients come from the shared factory with the same credentials. The OSLC client serves
	 * lookups and creation; the other serves the mail-importer check.
	 */
	public WorkItemImporter(String repositoryURL, String userName,
			String password) {
		fOSLCCMClient = IRestClientFactory.CLIENT_FACTORY.getOSLCCMClient(
				repositoryURL, userName, password);
		fWorkItemRestClient = IRestClientFactory.CLIENT_FACTORY
				.getWorkItemRestClient(repositoryURL, userName, password);

	}

	public void importWorkItem(Map<String, List<String>> data)
			throws RestClientException {
		try {
			// The creator is the first dc:creator value. A missing key or an empty list raises a
			// runtime exception, which the generic catch below wraps in a RestClientException.
			String creatorEmailAddress = data.get("dc:creator").get(0);
			IContributor creator = fOSLCCMClient
					.findContributorByEmailAddress(creatorEmailAddress);
			if (creator == null) {
				throw new RestClientException(NLS.bind(Messages
						.getString("WorkItemImporter.ERROR_NON_EXISTING_USER"),
						creatorEmailAddress));
			}

			boolean isImportEnabled = fWorkItemRestClient
					.isMailImporterEnabled(creator);
			if (!isImportEnabled) {
				throw new RestClientException(
						NLS.bind(
								Messages.getString("WorkItemImporter.ERROR_NOT_MAIL_IMPORTER_ENABLED"), //$NON-NLS-1$
								creatorEmailAddress));
			}

			// This is the first call that can trigger loading the attribute tables, which the two
			// transform methods read afterwards.
			String projectAreaAndCategory = getProjectAreaAndCategory(data);
			if (projectAreaAndCategory == null) {
				throw new RestClientException(Messages
						.getString("WorkItemImporter.ERROR_FILED_AGAINST_REQUIRED")); //$NON-NLS-1$
			}

			String projectAreaName = getProjectAreaName(projectAreaAndCategory);
			if (projectAreaName == null) {
				throw new RestClientException(Messages
						.getString("WorkItemImporter.ERROR_PROJECT_AREA_REQUIRED")); //$NON-NLS-1$
			}

			// A value ending in a slash gives an empty category, which passes this null check.
			String category = getCategory(projectAreaAndCategory);
			if (category == null) {
				throw new RestClientException(
						Messages.getString("WorkItemImporter.ERROR_FILED_AGAINST_REQUIRED")); //$NON-NLS-1$
			}

			Map<String, List<String>> oslcAttributeNameMap = transformAttributeNames(
					projectAreaName, data);
			// Replaces any filed-against list copied from the raw data, which would still hold the
			// combined text, with the category part alone.
			oslcAttributeNameMap.put("rtc_cm:filedAgainst",
					ListHelper.createList(category));
			// Values are converted only after renaming, because transformers are looked up by OSLC
			// name.
			transformAttributeValues(projectAreaName, oslcAttributeNameMap);
			fOSLCCMClient.createWorkItem(projectAreaName, oslcAttributeNameMap);
		} catch (RestClientException re) {
			throw re;
		} catch (Exception e) {
			throw new RestClientException(e);
		}
	}

	/**
	 * Transforms the columns to an equivalent map of attribute identifier to
	 * the list of values.
	 * <ul>
	 * <li>The keys of the map will be the attribute identifiers</li>
	 * <li>The values of the map will be the list of values - for example a work item
	 * category stored in a String.</li>
	 * </ul>
	 * 
	 * @param projectAreaName
	 *            The name of the project area to locate the map for.
	 * @param data
	 *            The columns containing the raw data.
	 * @return The transformed columns in a Map
	 */
	private Map<String, List<String>> transformAttributeNames(
			String projectAreaName, Map<String, List<String>> data)
			throws RestClientException {
		Map<String, List<String>> transformedAttributeNameMap = new HashMap<String, List<String>>();
		Map<String, String> attributeMap = fDisplayNameToOSLCAttributeNameMap
				.get(projectAreaName);
		// There is no table for a project area that was missing from the catalog when the tables
		// were built.
		if (attributeMap == null) {
			throw new RestClientException(NLS.bind(Messages
					.getString("WorkItemImporter.ERROR_NON_EXISTING_PROJECT_AREA"), //$NON-NLS-1$
					projectAreaName));
		}

		Set<String> keys = data.keySet();
		for (String key : keys) {
			// A key that is a display name is renamed and must map to a supported attribute. Any
			// other key is kept only if it is itself a supported OSLC name, so an unknown field
			// fails the whole import.
			String oslcAttribute = attributeMap.get(key);
			if (oslcAttribute != null) {
				if (isSupported(oslcAttribute)) {
					transformedAttributeNameMap.put(oslcAttribute, data
							.get(key));
				} else {
					throw new RestClientException(NLS.bind(Messages
							.getString("WorkItemImporter.ERROR_NOT_SUPPORTED_FIELD"), //$NON-NLS-1$
							key));
				}
			} else {
				if (!isSupported(key)) {
					throw new RestClientException(NLS.bind(Messages
							.getString("WorkItemImporter.ERROR_NOT_SUPPORTED_FIELD"), key)); //$NON-NLS-1$
				}
				transformedAttributeNameMap.put(key, data.get(key));
			}
		}

		//Provide a default value for type
		if (!transformedAttributeNameMap
				.containsKey("dc:type")) {
			transformedAttributeNameMap.put("dc:type",
					ListHelper.createList("defect")); //$NON-NLS-1$
		}

		return transformedAttributeNameMap;
	}

	/**
	 * Each attribute value needs to be transformed from the raw string value to
	 * what's acceptable by the ccm oslc interfaces.
	 * 
	 * @param projectAreaName
	 *            the name of the project area containing the attributes.
	 * @param data
	 *            the map containing attribute name to list of values mapping.
	 */
	private void transformAttributeValues(String projectAreaName,
			Map<String, List<String>> data) throws RestClientException {
		// Relies on generateMap having run for this project area, which transformAttributeNames
		// has already checked.
		Map<String, IAttribute> attributeCache = fAttributeCache
				.get(projectAreaName);

		// A new holder is created per call, so cached category lists and contributor lookups last
		// only for this import.
		AttributeValueTransformer.AttributeValueTransformers transformers = new AttributeValueTransformer.AttributeValueTransformers(
				fOSLCCMClient);

		Set<String> attributeNames = data.keySet();
		for (String attributeName : attributeNames) {
			AttributeValueTransformer transformer = transformers
					.getAttributeValueTransformer(projectAreaName,
							attributeCache.get(attributeName));
			if (transformer != null) {
				List<String> values = data.get(attributeName);
				List<String> transformedValues = new ArrayList<String>();
				// One value that cannot be resolved aborts the import; the error names the raw
				// value and the attribute's display name.
				for (String value : values) {
					String transformedValue = transformer.transformValue(
							projectAreaName, value);
					if (transformedValue == null) {
						Map<String, String> attrMap = fOSLCAttributeNameToDisplayMap
								.get(projectAreaName);
						String attrDisplayName = attrMap.get(attributeName);
						throw new RestClientException(
								NLS
										.bind(
												Messages
														.getString("WorkItemImporter.ERROR_INVALID_ATTRIBUTE_VALUE"), //$NON-NLS-1$
												value, attrDisplayName));
					} else {
						transformedValues.add(transformedValue);
					}
				}
				// Replacing the value of an existing key is not a structural change, so the loop
				// over keySet can continue.
				data.put(attributeName, transformedValues);
			}
		}
	}

	/**
	 * Looks for a value given under one of the category display names.
	 * 
	 * @param data
	 *            The raw data to search for the project area and category
	 * @return The first value found, holding the project area and category,
	 *         or null.
	 */
	private String getProjectAreaAndCategory(Map<String, List<String>> data)
			throws RestClientException {
		// HashSet order is unspecified, so if the data uses several filed-against display names,
		// which one is used is not fixed.
		Set<String> categoryDisplayNames = getCategoryDisplayNames();
		for (String displayName : categoryDisplayNames) {
			if (data.containsKey(displayName)) {
				// Only the first value is used; an empty list throws here, and importWorkItem
				// wraps that exception.
				return data.get(displayName).get(0);
			}
		}

		return null;
	}

	private String getProjectAreaName(String projectAreaAndCategory) {
		// Cuts at the first slash; for example, PA/Parent/Child gives PA. A value with no slash
		// gives null.
		int pos = projectAreaAndCategory.indexOf("/");
		if (pos == -1) {
			return null;
		} else {
			return projectAreaAndCategory.substring(0, pos);
		}
	}

	private String getCategory(String projectAreaAndCategory) {
		// Cuts after the last slash, so PA/Parent/Child gives Child and the middle segments are
		// dropped.
		int pos = projectAreaAndCategory.lastIndexOf("/");
		if (pos == -1) {
			return null;
		} else {
			return projectAreaAndCategory.substring(pos + 1);
		}
	}

	private Set<String> getCategoryDisplayNames() throws RestClientException {
		// Also triggers table loading. While no filed-against attribute has been found, every call
		// fetches the catalog again; generateMap skips project areas that are already built.
		if (fCategoryDisplayNames.isEmpty()) {
			generateAllMaps();
		}

		return fCategoryDisplayNames;
	}

	private void generateAllMaps() throws RestClientException {
		ICatalog catalog = fOSLCCMClient.getCatalog();
		List<IServiceProvider> serverProviders = catalog.getServiceProviders();
		for (IServiceProvider serviceProvider : serverProviders) {
			String projectAreaName = serviceProvider.getTitle();
			generateMap(projectAreaName);
		}
	}

	private void generateMap(String projectAreaName) throws RestClientException {
		// A project area's tables are built only once per importer and are never refreshed.
		if (fDisplayNameToOSLCAttributeNameMap.get(projectAreaName) != null) {
			return;
		}

		Map<String, String> displayNameToOSLCAttributeNameMap = new HashMap<String, String>();
		Map<String, String> oslcAttributeNameToDisplayNameMap = new HashMap<String, String>();
		Map<String, IAttribute> attributeCache = new HashMap<String, IAttribute>();

		// Attributes are fetched before the maps are registered, so a failed fetch registers
		// nothing and a later load tries the project area again.
		List<IAttribute> attributes = fOSLCCMClient.getAttributes(projectAreaName);

		// All three maps use the same project area key and are filled together in the loop below.
		fDisplayNameToOSLCAttributeNameMap.put(projectAreaName,
				displayNameToOSLCAttributeNameMap);
		fOSLCAttributeNameToDisplayMap.put(projectAreaName,
				oslcAttributeNameToDisplayNameMap);
		fAttributeCache.put(projectAreaName, attributeCache);

		for (IAttribute attribute : attributes) {
			String displayName = attribute.getDisplayName();
			String oslcName = attribute.getOSLCName();

			displayNameToOSLCAttributeNameMap.put(displayName, oslcName);
			oslcAttributeNameToDisplayNameMap.put(oslcName, displayName);
			attributeCache.put(oslcName, attribute);

			// Collects filed-against display names from all project areas into one set, so a
			// category field is recognized before its project area is known.
			if ("rtc_cm:filedAgainst".equals(oslcName)) {
				fCategoryDisplayNames.add(displayName);
			}
		}
	}

	private static boolean isSupported(String oslcAttribute) {
		if (fSupportedOSLCAttributes.contains(oslcAttribute)) {
			return true;
		}
		return false;
	}

	private IOSLCCMClient fOSLCCMClient = null;
	private IWorkItemRestClient fWorkItemRestClient = null;

	/**
	 * Only these six attributes may appear in imported data, whether they are given by display
	 * name or by OSLC name.
	 */
	private static List<String> fSupportedOSLCAttributes = new ArrayList<String>();
	static {
		fSupportedOSLCAttributes.add("dc:title");
		fSupportedOSLCAttributes.add("dc:description");
		fSupportedOSLCAttributes.add("rtc_cm:filedAgainst");
		fSupportedOSLCAttributes.add("dc:creator");
		fSupportedOSLCAttributes.add("dc:type");
		fSupportedOSLCAttributes.add("rtc_cm:subscribers");
	}

	/**
	 * Per project area: display name to OSLC name, used to rename incoming fields.
	 */
	private Map<String, Map<String, String>> fDisplayNameToOSLCAttributeNameMap = new HashMap<String, Map<String, String>>();

	/**
	 * Per project area: the reverse mapping, used to name the attribute in value errors.
	 */
	private Map<String, Map<String, String>> fOSLCAttributeNameToDisplayMap = new HashMap<String, Map<String, String>>();

	/**
	 * Per project area: OSLC name to attribute, used to pick value transformers.
	 */
	private Map<String, Map<String, IAttribute>> fAttributeCache = new HashMap<String, Map<String, IAttribute>>();

	private Set<String> fCategoryDisplayNames = new HashSet<String>();
}
