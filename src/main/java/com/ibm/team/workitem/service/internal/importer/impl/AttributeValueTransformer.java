/*
 * Turns raw text cells from an import into attribute values for work item creation, using one
 * strategy per attribute. The static create method picks the strategy from the attribute's OSLC
 * name and type. AttributeValueTransformers caches the chosen instance per project area and OSLC
 * name. Category cells become category URLs, contributor email addresses become contributor URLs,
 * and any other cell passes through; a null result means the cell could not be resolved.
 */
package com.ibm.team.workitem.service.internal.importer.impl;

import com.ibm.team.workitem.service.internal.importer.RestClientException;
import com.ibm.team.workitem.service.internal.importer.oslc.IAttribute;
import com.ibm.team.workitem.service.internal.importer.oslc.ICategory;
import com.ibm.team.workitem.service.internal.importer.oslc.IContributor;
import com.ibm.team.workitem.service.internal.importer.oslc.IOSLCCMClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AttributeValueTransformer {
	
	/**
	 * One holder per caller; the transformers it hands out keep their own lookup caches, so
	 * sharing a holder also shares those caches.
	 */
	public static class AttributeValueTransformers {
		public AttributeValueTransformers(IOSLCCMClient oslcClient){
			fOSLCCMClient = oslcClient;
		}
		
		/**
		 * Two-level lookup keyed by project area name, then the attribute's OSLC name. The
		 * attribute must be non-null because its name is read to form the key.
		 */
		public AttributeValueTransformer getAttributeValueTransformer(String projectAreaName, IAttribute attribute) throws RestClientException {
			Map<String, AttributeValueTransformer> cache = fCache.get(projectAreaName);
			if(cache == null){
				cache = new HashMap<String, AttributeValueTransformer>();
				fCache.put(projectAreaName, cache);
			}
			
			String attributeId = attribute.getOSLCName();
			AttributeValueTransformer transformer = cache.get(attributeId);
			// create returns a new instance on every branch, so a miss here always builds and
			// stores a transformer.
			if(transformer == null && !cache.containsKey(attributeId)){
				transformer = AttributeValueTransformer.create(attribute, fOSLCCMClient);
				cache.put(attributeId, transformer);
			} 
			
			return transformer;
		}
		
		
		private IOSLCCMClient fOSLCCMClient;
		private Map<String, Map<String, AttributeValueTransformer>> fCache = new HashMap<String, Map<String, AttributeValueTransformer>>();
	}
	
	/**
	 * Resolves a cell holding a category's hierarchical name to that category's URL.
	 */
	private static class CategoryValueTransformer extends AttributeValueTransformer {

		public CategoryValueTransformer(IOSLCCMClient client){
			fOSLCCMClient = client;
		}
		
		
		@Override
		public String transformValue(String projectAreaName, String cell) throws RestClientException {
			// The category list is fetched once per project area; after that, an unknown cell
			// returns null without asking the client again.
			Map<String, ICategory> cache = fCache.get(projectAreaName);
			if(cache == null){
				List<ICategory> categories = fOSLCCMClient.getAllCategories(projectAreaName);
				cache = cache(projectAreaName, categories);
			}
			
			ICategory category = cache.get(cell);
			if(category == null) {
				return null;
			}
			
			return category.getCategoryURL();
		}
		
		/**
		 * Indexes categories by hierarchical name; when two categories share a name, the first one
		 * in the list is kept.
		 */
		private Map<String, ICategory> cache(String projectAreaName, List<ICategory> categories){
			Map<String, ICategory> cache = fCache.get(projectAreaName);
			if(cache == null){
				cache = new HashMap<String, ICategory>();
				fCache.put(projectAreaName, cache);
			}
			
			for(ICategory category : categories){
				String hierarchicalName = category.getHierarchicalName();
				
				ICategory cachedCategory = cache.get(hierarchicalName);
				if(cachedCategory == null){
					cache.put(hierarchicalName, category);
				}
			}
			
			return cache;
		}
		
		private IOSLCCMClient fOSLCCMClient;
		private Map<String, Map<String, ICategory>> fCache = new HashMap<String, Map<String, ICategory>>();
	}
	
	/**
	 * Resolves a cell holding an email address to the contributor's URL; the project area argument
	 * is not used.
	 */
	private static class ContributorValueTransformer extends AttributeValueTransformer {
		

		public ContributorValueTransformer(IOSLCCMClient client){
			fOSLCCMClient = client;
		}
		
		@Override
		public String transformValue(String projectAreaName, String cell) throws RestClientException {
			IContributor contributor = findContributorByEmailAddress(cell);
			if(contributor != null){
				return contributor.getURL();
			}
			
			return null;
		}
		
		/**
		 * Checks the local cache, then the client. Only found contributors are cached, so an
		 * unknown address queries the client on every call.
		 */
		public IContributor findContributorByEmailAddress(String emailAddress) throws RestClientException {
			IContributor contributor = fContributorsByEmail.get(emailAddress);
			if(contributor != null){
				return contributor;
			}
			
			contributor = fOSLCCMClient.findContributorByEmailAddress(emailAddress);
			if(contributor != null){
				cache(contributor);
				return contributor;
			} 
			
			return null;
		}
		
		/**
		 * Keyed by the address the contributor object reports, not by the string that was looked
		 * up.
		 */
		private void cache(IContributor contributor){
			fContributorsByEmail.put(contributor.getEmailAddress(), contributor);
		}
		
		private IOSLCCMClient fOSLCCMClient;
		private Map<String, IContributor> fContributorsByEmail = new HashMap<String, IContributor>();
	}
	
	/**
	 * Returns every cell unchanged, so it never yields null.
	 */
	private static class SimpleValueTransformer extends AttributeValueTransformer {
		
		

		public SimpleValueTransformer(IOSLCCMClient client){
			fOSLCCMClient = client;
		}
		
		@Override
		public String transformValue(String projectAreaName, String cell) throws RestClientException  {
			return cell;
		}
		
		private IOSLCCMClient fOSLCCMClient;
	}
	
	/**
	 * Transforms the value to an acceptable attribute value represented as a String 
	 * 
	 * @param projectAreaName The project area which the attribute is declared in.
	 * @param cell The cell representing the data that needs to be transformed.
	 * @return The transformed value, or null.
	 */
	public abstract String transformValue(String projectAreaName, String cell) throws RestClientException;
	

	
	/**
	 * The filed-against name is tested before the type, so that attribute gets the category
	 * transformer whatever its type. The contributor and subscriptions types both get the
	 * contributor transformer, and every other attribute gets the pass-through one.
	 */
	public static AttributeValueTransformer create(IAttribute attribute, IOSLCCMClient oslcClient){
		String attributeType = attribute.getType();
		String oslcAttributeName = attribute.getOSLCName();
		
		if("rtc_cm:filedAgainst".equals(oslcAttributeName)){
			return new CategoryValueTransformer(oslcClient);
		}
		
		if("contributor".equals(attributeType)){
			return new ContributorValueTransformer(oslcClient);
		} else if("subscriptions".equals(attributeType)){
			return new ContributorValueTransformer(oslcClient);
		} else {
			return new SimpleValueTransformer(oslcClient);
		}
	}
}
