/*
 * Supplies two read-only attributes of contributor items to the web items framework: the
 * contributor's name and email address. Each serializer resolves the contributor item type through
 * the item service when constructed and reports it as its only applicable type. insertValues
 * appends one value per contributor in input order, so entry i of the JSON collection belongs to
 * item i. getSerializers creates new serializer instances on each call, and an empty set of
 * deserializers is returned.
 */
package com.ibm.team.workitem.service.internal.rest.items;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.rtc.common.internal.service.web.items.EMFItemTypeBridge;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeDeserializer;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeSerializer;
import com.ibm.team.rtc.common.internal.service.web.items.IItemService;
import com.ibm.team.rtc.common.internal.service.web.items.ItemType;
import com.ibm.team.rtc.common.internal.service.web.items.JSONCollection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ContributorAttributeProvider extends AbstractService implements IAttributeProvider<IContributor>{
	/**
	 * Serializes each contributor's name under the identifier "name".
	 */
	private class NameAttribute implements IAttributeSerializer<IContributor>
	{
		private static final String ID = "name";
		private Set<ItemType> fApplicableTypes;
		
		/**
		 * The item type lookup uses the enclosing provider's getService, which is why this is an
		 * inner, non-static class.
		 */
		public NameAttribute() {
			String identifier = EMFItemTypeBridge.toIdentifier(IContributor.ITEM_TYPE);
			fApplicableTypes = Collections.singleton(getService(IItemService.class).getItemType(identifier));
		}
		
		@Override
		public String getIdentifier() {
			return ID;
		}

		@Override
		public Collection<ItemType> getApplicableItemTypes() {
			return fApplicableTypes;
		}

		@Override
		public void insertValues(List<IContributor> items, JSONCollection to) throws TeamRepositoryException {
			// Adds exactly one entry per contributor, keeping input order.
			for(IContributor cur : items){
				to.add(cur.getName());
			}
		}
	}
	
	/**
	 * Same structure as NameAttribute; only the identifier and the value read from each
	 * contributor differ.
	 */
	private class EmailAttribute implements IAttributeSerializer<IContributor>
	{
		private static final String ID = "emailAddress"; //$NON-NLS-1$
		private Set<ItemType> fApplicableTypes;
		
		public EmailAttribute() {
			String identifier = EMFItemTypeBridge.toIdentifier(IContributor.ITEM_TYPE);
			fApplicableTypes = Collections.singleton(getService(IItemService.class).getItemType(identifier));
		}
		
		@Override
		public String getIdentifier() {
			return ID;
		}

		@Override
		public Collection<ItemType> getApplicableItemTypes() {
			return fApplicableTypes;
		}

		@Override
		public void insertValues(List<IContributor> items, JSONCollection to) throws TeamRepositoryException {
			for(IContributor cur : items){
				// Adds the email address as returned, one entry per contributor in input order.
				to.add(cur.getEmailAddress());
			}
		}
	}

	@Override
	public Collection<IAttributeSerializer<IContributor>> getSerializers() throws TeamRepositoryException {
		return Arrays.asList(new NameAttribute(), 
							 new EmailAttribute());

	}

	@Override
	public Collection<IAttributeDeserializer<IContributor>> getDeserializers() throws TeamRepositoryException {
		// No deserializers, so contributor name and email cannot be written through this provider.
		return Collections.emptySet();
	}

}
