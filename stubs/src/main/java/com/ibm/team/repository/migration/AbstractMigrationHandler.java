// Stand-in for the host platform's AbstractMigrationHandler: the base of a migration handler, which the repository runs on each item while it imports data exported by an older version.
package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import org.eclipse.core.runtime.IStatus;
import org.apache.commons.logging.Log;

public abstract class AbstractMigrationHandler extends AbstractService {

	public void start() {
		}

	public Log getLog() {
		return super.getLog();
	}

	/** Answers the item to save; by default the item unchanged. */
	public IItem preSave(IItem arg0, boolean arg1, IUnknownProperties arg2) throws TeamRepositoryException {
		return arg0;
	}

	public IStatus postAddTables() throws TeamRepositoryException {
		return null;
	}

	private String fVersionOfExportedData;
	private String fCurrentVersion;

	/** Set by the migration before it runs the handler: the data version of the export and of this repository. */
	public void setVersions(String versionOfExportedData, String currentVersion) {
		fVersionOfExportedData = versionOfExportedData;
		fCurrentVersion = currentVersion;
	}

	public String getVersionOfExportedData() {
		return fVersionOfExportedData;
	}

	public String getCurrentVersion() {
		return fCurrentVersion;
	}

	public IStatus postImport() throws TeamRepositoryException {
		return null;
	}

	protected IStatus createOKStatus() {
		return org.eclipse.core.runtime.Status.OK_STATUS;
	}

	public Object getConfigurationProperty(String arg0) {
		return null;
	}


	/** Called before the import: the handler names the tables and columns whose data it maps. */
	protected void initializeMapping() {
	}

	private final java.util.Map<String, String> fTypeMappings = new java.util.HashMap<String, String>();
	private final java.util.Map<String, String> fPropertyMappings = new java.util.HashMap<String, String>();

	/** Maps an item type of the exported data to the current one (called from initializeMapping). */
	protected void addTypeMapping(String exportedType, String currentType) {
		fTypeMappings.put(exportedType, currentType);
	}

	/** Maps a property of an item type of the exported data to the current property. */
	protected void addPropertyMapping(String itemType, String exportedProperty, String currentProperty) {
		fPropertyMappings.put(itemType + '.' + exportedProperty, currentProperty);
	}

	/** Called by the host on a deferred item, once all items are imported; answers the item to save. */
	public IItem preDeferredSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
		return item;
	}

	/** Called by the host for an exported item of a type that the current model does not know. */
	public void handleUnknownItem(com.ibm.team.repository.migration.blackboard.IDynamicItem item, boolean isCurrent) throws TeamRepositoryException {
	}

	/** The value cut to the size of the item's property column. */
	protected String truncateString(IItem item, String property, String value) {
		return truncateString(value);
	}

	/** The bytes of the content, from the repository's content service. */
	protected java.io.InputStream fetchContent(com.ibm.team.repository.common.IContent content) throws TeamRepositoryException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		getService(com.ibm.team.repository.service.IContentService.class).retrieveContent(content, out);
		return new java.io.ByteArrayInputStream(out.toByteArray());
	}

	/** The value cut to the size of a large string column (32000 characters). */
	protected String truncateString(String value) {
		return value == null || value.length() <= 32000 ? value : value.substring(0, 32000);
	}
}
