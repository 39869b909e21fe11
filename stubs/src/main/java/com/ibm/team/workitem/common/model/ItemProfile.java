// Stand-in for the host platform's work item model: which properties of an item type to fetch.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IAuditable;

public class ItemProfile<T extends IAuditable> {

	private final IItemType fItemType;
	private String[] fProperties;

	private ItemProfile(IItemType itemType) {
		fItemType = itemType;
	}

	/** A profile that fetches every property of the item type. */
	public static <T extends IAuditable> ItemProfile<T> createFullProfile(IItemType itemType) {
		return new ItemProfile<T>(itemType);
	}

	/** A full profile; the stand-in fetches whole items, so the flag changes nothing. */
	public static <T extends IAuditable> ItemProfile<T> createFullProfile(IItemType itemType, boolean includeAll) {
		return createFullProfile(itemType);
	}

	public IItemType getItemType() {
		return fItemType;
	}

	/** The names of the properties to fetch; null for all of them. */
	public String[] getPropertiesArray() {
		return fProperties;
	}

	public java.util.Collection<String> getProperties() {
		// Always null in this stub, whatever properties the profile names; the platform gives them
		// as a collection.
		return null;
	}

	public static final ItemProfile<com.ibm.team.process.common.IProjectArea> PROJECT_AREA_FULL = createFullProfile(com.ibm.team.process.common.IProjectArea.ITEM_TYPE);

	/** A profile fetching every property of the item's type. */
	public static <T extends IAuditable> ItemProfile<T> computeProfile(T item) {
		return createFullProfile(item.getItemType());
	}

	public static final ItemProfile<com.ibm.team.process.common.IProcessArea> PROCESS_AREA_DEFAULT = createFullProfile(com.ibm.team.process.common.IProcessArea.ITEM_TYPE);

	public static final ItemProfile<com.ibm.team.process.common.IProjectArea> PROJECT_AREA_DEFAULT = createFullProfile(com.ibm.team.process.common.IProjectArea.ITEM_TYPE);

	public boolean isMatched(Object arg0) {
		return false;
	}

	/** A profile that fetches the named properties of the item type. */
	public static <T extends IAuditable> ItemProfile<T> createProfile(IItemType itemType, String... properties) {
		ItemProfile<T> profile = new ItemProfile<T>(itemType);
		profile.fProperties = properties;
		return profile;
	}

	public static final ItemProfile<com.ibm.team.process.common.IIteration> ITERATION_DEFAULT = createFullProfile(com.ibm.team.process.common.IIteration.ITEM_TYPE);

	public static final ItemProfile<com.ibm.team.repository.common.IContributor> CONTRIBUTOR_DEFAULT = createProfile(com.ibm.team.repository.common.IContributor.ITEM_TYPE, new String[] { "name", "userId", "emailAddress" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public static final ItemProfile<com.ibm.team.process.common.ITeamArea> TEAM_AREA_DEFAULT = createFullProfile(com.ibm.team.process.common.ITeamArea.ITEM_TYPE);

	public static final ItemProfile<com.ibm.team.process.common.IDevelopmentLine> DEVELOPMENT_LINE_DEFAULT = createFullProfile(com.ibm.team.process.common.IDevelopmentLine.ITEM_TYPE);

	/** A profile with the given property fetched as well. */
	public ItemProfile<T> createExtension(String property) {
		if (fProperties == null)
			return this;
		String[] properties = java.util.Arrays.copyOf(fProperties, fProperties.length + 1);
		properties[fProperties.length] = property;
		return createProfile(fItemType, properties);
	}

	public static <T extends IAuditable> ItemProfile<T> createProfile(IItemType itemType, java.util.List<String> properties) {
		return createProfile(itemType, properties.toArray(new String[properties.size()]));
	}

	public static final ItemProfile<com.ibm.team.process.common.IProjectLink> PROJECT_LINK_DEFAULT = createFullProfile(com.ibm.team.process.common.IProjectLink.ITEM_TYPE);

	/** A profile with the given properties fetched as well. */
	public ItemProfile<T> createExtension(String[] properties) {
		ItemProfile<T> profile = this;
		for (String property : properties)
			profile = profile.createExtension(property);
		return profile;
	}

	/** Whether the profile fetches the property (a full profile fetches every one). */
	public boolean contains(String arg0) {
		return fProperties == null || java.util.Arrays.asList(fProperties).contains(arg0);
	}

	/** A profile that fetches the given properties of the item type. */
	public static <T extends IAuditable> ItemProfile<T> createProfile(IItemType itemType, java.util.Collection<String> properties) {
		ItemProfile<T> profile = new ItemProfile<T>(itemType);
		profile.fProperties = properties.toArray(new String[properties.size()]);
		return profile;
	}

	public static final ItemProfile<com.ibm.team.process.common.IProcessArea> PROCESS_AREA_SMALL = (ItemProfile) createFullProfile(com.ibm.team.process.common.IProcessArea.ITEM_TYPE);

	/** This profile with the properties added. */
	public ItemProfile<T> createExtension(java.util.Collection<String> properties) {
		return createExtension(properties.toArray(new String[properties.size()]));
	}
}
