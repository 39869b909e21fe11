/*
 * Serializes editor binding items by writing two attributes for each binding. It offers no
 * deserializers, so these items can only be read. getSerializers builds new serializer instances
 * on every call. Each instance looks up the EditorBinding item type in its constructor, so the
 * IItemService must be reachable through getService at that point. Both serializers walk the
 * incoming list in order and append one value per binding, so the output lines up position by
 * position with the input items.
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
import com.ibm.team.workitem.service.internal.rest.items.model.IEditorBinding;
import com.ibm.team.workitem.service.internal.rest.items.model.IEditorLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class EditorBindingAttributeProvider extends AbstractService implements IAttributeProvider<IEditorBinding> {
	
	private class WorkItemTypeAttribute extends AbstractAttribute {

		@Override
		public String getIdentifier() {
			return "workitemType";
		}

		@Override
		public void insertValues(List<IEditorBinding> items, JSONCollection to) throws TeamRepositoryException {
			
			// Writes the binding's id, which EditorBindingResolver sets to the work item type id
			// rather than to a separate binding key.
			for (IEditorBinding cur : items) {			
				to.add(cur.getId());
				
			}
		}
		
	}
	
	private class LayoutsAttribute extends AbstractAttribute {

		@Override
		public String getIdentifier() {
			return "editorLayouts";
		}

		@Override
		public void insertValues(List<IEditorBinding> items, JSONCollection to) throws TeamRepositoryException {
			for (IEditorBinding item : items) {
				String projectAreaId = item.getProjectArea();
				List<Handle> json = new ArrayList<Handle>();
				
				for (IEditorLayout cur : item.getLayouts()) {
					String editorId = cur.getId();
					// The handle id joins the project area id and the editor id with "/", for
					// example "<uuid>/myEditor". EditorLayoutResolver splits this form to find the
					// project area and the editor. A null project area id becomes the text "null"
					// here.
					json.add(Handle.itemHandle(
							"com.ibm.team.workitem.items:EditorLayout",
							new StringBuilder(String.valueOf(projectAreaId)).append("/").append(editorId).toString()
							));	
				}
				// One list is added per binding, even an empty one when the binding has no
				// layouts, which keeps list positions aligned with the items.
				to.addList(json);
			}
		}
		
	}

	private abstract class AbstractAttribute implements IAttributeSerializer<IEditorBinding>{
		
		private Set<ItemType> fApplicableTypes;

		public AbstractAttribute() {
			// Computed once per serializer instance; getApplicableItemTypes returns this
			// one-element set unchanged.
			fApplicableTypes = Collections.singleton(
					((IItemService)getService(IItemService.class)).getItemType("com.ibm.team.workitem.items:EditorBinding"));

		}
		
		public Collection<ItemType> getApplicableItemTypes() {
			return fApplicableTypes;

		}

		public abstract void insertValues(List<IEditorBinding> items, JSONCollection to) throws TeamRepositoryException;
		
		public abstract String getIdentifier();

	}
 
	public Collection<IAttributeSerializer<IEditorBinding>> getSerializers() throws TeamRepositoryException {
		return Arrays.asList((IAttributeSerializer<IEditorBinding>)
						new WorkItemTypeAttribute(),
						new LayoutsAttribute());

	}

	public Collection<IAttributeDeserializer<IEditorBinding>> getDeserializers() throws TeamRepositoryException {
		return Collections.emptySet();

	}
	  
}
