/*
 * Builds Comparators for attribute values. createComparator picks a comparator class from a static
 * table, trying the attribute identifier, then the attribute type, then a derived value type id,
 * and falls back to label-based string comparison. It instantiates the class reflectively and
 * initializes it with the attribute, work item service and localization context, which subclasses
 * read through AttributeComparator; that base class also resolves the attribute's null value once
 * and caches it. ReverseComparator inverts the order of any comparator.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.icu.text.Collator;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.expression.QueryableWorkItemAttribute;
import com.ibm.team.workitem.common.internal.model.Deliverable;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;

import java.util.Comparator;
import java.util.HashMap;

/**
 * This factory creates comparators for the values of IAttributes.
 */
public class AttributeComparatorFactory {

	/**
	 * The mapping of attribute identifiers (and attribute types)
	 * to the Comparator class used for comparing their values
	 */
	static private HashMap<String, Class> fgProviders;
	static {
		// Keys mix attribute type names with attribute identifiers such as the state and
		// resolution properties; because identifiers are tried first, an identifier entry wins
		// over a type entry. Each registered class is created with newInstance, so it needs an
		// accessible no-argument constructor.
		fgProviders = new HashMap<String, Class>();
		fgProviders.put("integer", ComparableComparator.class); //$NON-NLS-1$
		fgProviders.put("timestamp", ComparableComparator.class); //$NON-NLS-1$
		fgProviders.put("category", CategoryComparator.class); //$NON-NLS-1$
		fgProviders.put("severity", ComparableComparator.class); //$NON-NLS-1$
		fgProviders.put("priority", ComparableComparator.class); //$NON-NLS-1$
		fgProviders.put("type", ComparableComparator.class); //$NON-NLS-1$
		fgProviders.put("deliverable", DeliverableComparator.class); //$NON-NLS-1$
		fgProviders.put(IWorkItem.STATE_PROPERTY, ComparableComparator.class);
		fgProviders.put(IWorkItem.RESOLUTION_PROPERTY, ComparableComparator.class);
	}
	
	static public Comparator createComparator(IAttribute attribute, IWorkItemCommon workItemServer, LocalizationContext localizationContext) {
		Class clazz = null;
		if (null != attribute) {
			clazz = fgProviders.get(attribute.getIdentifier());
		}
		// A null attribute skips all three lookups and ends in a StringComparator.
		if (null == clazz && attribute != null) {
			clazz = fgProviders.get(attribute.getAttributeType());
		}
		if (null == clazz && attribute != null) {
			String id = Utils.getValueAttributeTypeId(attribute.getIdentifier(), attribute.getAttributeType());
			clazz = fgProviders.get(id);
		}
		
		AttributeComparator comparator;
		if (null == clazz) {
			comparator = new StringComparator();
		} else {
			try {
				// Every registered class must extend AttributeComparator for this cast; reflective
				// failures surface as unchecked RuntimeException.
				comparator = (AttributeComparator) clazz.newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		// init must run before any compare, since all comparators read the attribute, collator or
		// context it stores; nested classes may call this private method.
		comparator.init(attribute, workItemServer, localizationContext);
		return comparator;		
	}

	static public Comparator reverseComparator(Comparator comparator) {
		return new ReverseComparator(comparator);
	}

	
	abstract static class AttributeComparator implements Comparator
	{
		private IAttribute fAttribute;
		private IWorkItemCommon fWorkItemCommon;
		private Object fNullValue;
		private Collator fCollator;
		private LocalizationContext fLocalizationContext;
		
		/**
		 * The localization context must be non-null because its collator is taken here.
		 */
		private void init(IAttribute attribute, IWorkItemCommon workItemCommon, LocalizationContext localizationContext) {
			fAttribute = attribute;
			fWorkItemCommon = workItemCommon;
			fCollator = localizationContext.getCollator();
			fLocalizationContext = localizationContext;
		}

		protected IAttribute getAttribute() {
			return fAttribute;
		}
		
		protected IAuditableCommon getAuditableCommon() {
			return fWorkItemCommon.getAuditableCommon();
		}
		
		protected IWorkItemCommon getWorkItemCommon() {
			return fWorkItemCommon;
		}
		
		protected IProjectAreaHandle getProjectArea() {
			return fAttribute.getProjectArea();
		}
		
		protected Collator getCollator() {
			return fCollator;
		}
		
		protected LocalizationContext getLocalizationContext() {
			return fLocalizationContext;
		}
		
		/**
		 * Two comparators are equal when their attributes share an item id, whatever their
		 * subclass.
		 */
		public boolean equals(Object o) {
			if (! (o instanceof AttributeComparator)) {
				return false;
			}
			return fAttribute.getItemId().equals(((AttributeComparator)o).fAttribute.getItemId());
		}

		/**
		 * Returns the null value for this attribute, resolved once and cached.
		 * @return the null value, or null if it could not be resolved
		 */
		protected Object getNullValue() {
			// Only a non-null result stays cached; when resolution fails it is logged and null is
			// returned, and the lookup is tried again on the next call.
			if (fNullValue == null) {
				try {
					// A queryable attribute wraps an underlying attribute whose own null value is
					// used; otherwise the null value comes from the registered attribute type.
					if (fAttribute instanceof QueryableWorkItemAttribute) {
						IAttribute attr = ((QueryableWorkItemAttribute) fAttribute).getAttribute();
						fNullValue = attr.getNullValue(getAuditableCommon(), null);
					} else {
						AttributeType attributeType = AttributeTypes.getAttributeType(fAttribute.getAttributeType());
						fNullValue = attributeType.getNullValue(getAuditableCommon(), null);
					}
				} catch (TeamRepositoryException e) {
					WorkItemServicePlugin.getDefault().log(Messages.getServerString("AttributeComparatorFactory.ERROR_RESOLVING_NULLVALUE"), e); //$NON-NLS-1$
				}
			}
			return fNullValue;
		}	
	}

	/**
	 * Orders values by their lower-cased labels, with the null value first
	 */
	static class StringComparator extends AttributeComparator  {

		/**
		 * Order: a null object comes first, a value whose label is null comes last, the value
		 * whose lowercase label equals the null value's label comes next, then the collator on
		 * lowercase labels. Example: labels "None", "beta", "Alpha" with "None" as the null
		 * value's label sort as none, alpha, beta.
		 */
		public int compare(Object o1, Object o2) {
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}
			// A new label provider is created on every comparison.
			IServerLabelProvider provider = AttributeServerLabelProviderFactory.createLabelProviderWithLocalizationContext(getAttribute(), null, getLocalizationContext(), getWorkItemCommon());
			String s1 = provider.getText(o1);
			String s2 = provider.getText(o2);
			Object temp = getNullValue();
			String nullValue = (temp == null) ? null : provider.getText(temp).toLowerCase();
			if (s1 == null) return 1;
			if (s2 == null) return -1;
			s1 = s1.toLowerCase();
			s2 = s2.toLowerCase();
			if (nullValue != null && nullValue.equals(s1)) return -1;
			if (nullValue != null && nullValue.equals(s2)) return 1;
			return getCollator().compare(s1, s2);
	    }

	}
	
	static class ComparableComparator extends AttributeComparator {
		
		public int compare(Object o1, Object o2) {
			// Identifiers are compared by their string form; other non-null values must be
			// mutually Comparable or a ClassCastException follows. Unlike StringComparator, null
			// sorts last here.
			if (o1 instanceof Identifier) {
				o1 = ((Identifier)o1).getStringIdentifier();
			}
			if (o2 instanceof Identifier) {
				o2 = ((Identifier)o2).getStringIdentifier();
			}
			@SuppressWarnings("unchecked")
			Comparable<Object> v1 = (Comparable<Object>) o1;
			@SuppressWarnings("unchecked")
			Comparable<Object> v2 = (Comparable<Object>) o2;
			
			if (v1 == null) {
				return 1;
			}
			if (v2 == null) {
				return -1;
			}
			return v1.compareTo(v2);
		}
		
	}

	/**
	 * Compares categories by their category ids.
	 */
	static class CategoryComparator extends AttributeComparator {
		
		public int compare(Object o1, Object o2) {
			ICategory c1 = (ICategory) o1;
			ICategory c2 = (ICategory) o2;
			if (c1 == null) {
				return 1;
			}
			if (c2 == null) {
				return -1;
			}
			// Categories are ordered by category id, with null categories last.
			int result = c1.getCategoryId().compareTo(c2.getCategoryId());
			return result;
		}
	}
	
	static class DeliverableComparator extends AttributeComparator {
		
		public int compare(Object o1, Object o2) {
			Deliverable c1 = (Deliverable) o1;
			Deliverable c2 = (Deliverable) o2;
			// Null deliverables come first; the others are ordered by descending sequence value,
			// e.g. sequences 3 and 7 give 7.compareTo(3) = 1, so 7 sorts before 3.
			if (c1 == null) {
				return -1;
			} else if (c2 == null) {
				return 1;
			}
			Integer i1 = c1.getSequenceValue();
			Integer i2 = c2.getSequenceValue();
			return i2.compareTo(i1);
		}
	}

	static class ReverseComparator implements Comparator {
		
		private final Comparator fComparator;

		public ReverseComparator(Comparator comparator) {
			fComparator = comparator;
		}
		
		@SuppressWarnings({ "unchecked", "boxing" })
		public int compare(Object o1, Object o2) {
			int n = fComparator.compare(o1, o2);
			// OR-ing in n>>>1 keeps the sign and keeps nonzero values nonzero, while bounding
			// negatives to the range -2^30 to -1 so that negation cannot overflow. Example: n = 2
			// gives -3, n = -1 gives 1, n = Integer.MIN_VALUE gives 1073741824, and 0 stays 0.
			return -(n | (n>>>1));
		}
		
	}
	
}
