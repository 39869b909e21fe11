/*
 * Writes work item types as JSON with two serializers, each adding one value per type to the
 * output collection: the display name under "label" and an editor binding handle under
 * "editorBinding". Both report the workItemType item type, looked up through the item service when
 * each serializer is built. getDeserializers returns an empty set, so no attribute of a type is
 * read back from JSON.
 */
package com.ibm.team.workitem.service.internal.rest.items;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.rtc.common.internal.service.web.items.Handle;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeDeserializer;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeSerializer;
import com.ibm.team.rtc.common.internal.service.web.items.IItemService;
import com.ibm.team.rtc.common.internal.service.web.items.ItemType;
import com.ibm.team.rtc.common.internal.service.web.items.JSONCollection;
import com.ibm.team.workitem.common.model.IWorkItemType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Serializes a work item type.
 */
public class WorkItemTypeAttributeProvider extends AbstractService implements IAttributeProvider<IWorkItemType> {

	private class LabelAttribute implements IAttributeSerializer<IWorkItemType> {

		public final static String ID = "label";
		private Set<ItemType> fApplicableTypes;

		public LabelAttribute() {
			// This type id string is the same one WorkItemAttributeProvider uses when it builds
			// work item type handles.
			this.fApplicableTypes = Collections.singleton(getService(IItemService.class).getItemType(
					"com.ibm.team.workitem.types.workItemType"));
		}

		public String getIdentifier() {
			return ID;
		}

		public Collection<ItemType> getApplicableItemTypes() {
			return this.fApplicableTypes;
		}

		public void insertValues(List<IWorkItemType> items, JSONCollection to) throws TeamRepositoryException {
			for (IWorkItemType workItemType : items) {
				to.add(workItemType.getDisplayName());
			}
		}

	}

	private class EditorBindingAttribute implements IAttributeSerializer<IWorkItemType> {

		public final static String ID = "editorBinding";
		private Set<ItemType> fApplicableTypes;

		public EditorBindingAttribute() {
			this.fApplicableTypes = Collections.singleton(getService(IItemService.class).getItemType(
					"com.ibm.team.workitem.types.workItemType"));
		}

		public String getIdentifier() {
			return ID;
		}

		public Collection<ItemType> getApplicableItemTypes() {
			return this.fApplicableTypes;
		}

		public void insertValues(List<IWorkItemType> items, JSONCollection to) throws TeamRepositoryException {
			for (IWorkItemType type : items) {
				String projectAreaId = type.getProjectArea().getItemId().getUuidValue();
				// The key "<projectAreaUuid>/<typeIdentifier>" has the same shape as the work item
				// type handle key, so a type id shared by two project areas yields two distinct
				// editor binding handles.
				to.add(Handle.itemHandle("com.ibm.team.workitem.items:EditorBinding", projectAreaId + "/" //$NON-NLS-1$ //$NON-NLS-2$
						+ type.getIdentifier()));
			}
		}
	}

	/**
	 * Each call creates a new list with new serializer instances; the raw array avoids creating a
	 * generic array.
	 */
	public Collection<IAttributeSerializer<IWorkItemType>> getSerializers() throws TeamRepositoryException {
		return Arrays.asList(new IAttributeSerializer[] { 
				new LabelAttribute(),
				new EditorBindingAttribute() });
	}

	public Collection<IAttributeDeserializer<IWorkItemType>> getDeserializers() throws TeamRepositoryException {
		// An empty set, so callers that iterate find no deserializers.
		return Collections.emptySet();
	}

}
