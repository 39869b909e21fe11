/*
 * Turns a relation name into a localized description and abbreviation for templates. Two fixed
 * maps, filled once when the class loads, translate each of seven relation names to message keys.
 * The constructor accepts only names found there. Each getter resolves its key through the current
 * localization context when it is called.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import java.util.HashMap;
import java.util.Map;

public class ContributorRelationWrapper extends AbstractAttributeWrapper {

	/**
	 * Description and abbreviation maps must hold the same names, because the constructor checks
	 * only this one.
	 */
	private static final Map<String, String> RELATION_DESC_KEYS = new HashMap<String, String>();
	private static final Map<String, String> RELATION_ABBR_KEYS = new HashMap<String, String>();
	static {
		RELATION_DESC_KEYS.put("consumer", "ContributorWrapper.REL_DESC_CONSUMER"); //$NON-NLS-1$ //$NON-NLS-2$
		RELATION_DESC_KEYS.put("contributor", "ContributorWrapper.REL_DESC_CONTRIBUTOR"); //$NON-NLS-1$ //$NON-NLS-2$
		RELATION_DESC_KEYS.put("creator", "ContributorWrapper.REL_DESC_CREATOR"); //$NON-NLS-1$ //$NON-NLS-2$
		RELATION_DESC_KEYS.put("modifier", "ContributorWrapper.REL_DESC_MODIFIER"); //$NON-NLS-1$ //$NON-NLS-2$
		RELATION_DESC_KEYS.put("owner", "ContributorWrapper.REL_DESC_OWNER"); //$NON-NLS-1$ //$NON-NLS-2$
		RELATION_DESC_KEYS.put("subscriber", "ContributorWrapper.REL_DESC_SUBSCRIBER"); //$NON-NLS-1$ //$NON-NLS-2$
		RELATION_DESC_KEYS.put("unknown", "ContributorWrapper.REL_DESC_UNKNOWN"); //$NON-NLS-1$ //$NON-NLS-2$

		RELATION_ABBR_KEYS.put("consumer", "ContributorWrapper.ABBR_CONSUMER"); //$NON-NLS-1$ //$NON-NLS-2$
		RELATION_ABBR_KEYS.put("contributor", "ContributorWrapper.ABBR_CONTRIBUTOR"); //$NON-NLS-1$ //$NON-NLS-2$
		RELATION_ABBR_KEYS.put("creator", "ContributorWrapper.ABBR_CREATOR"); //$NON-NLS-1$ //$NON-NLS-2$
		RELATION_ABBR_KEYS.put("modifier", "ContributorWrapper.ABBR_MODIFIER"); //$NON-NLS-1$ //$NON-NLS-2$
		RELATION_ABBR_KEYS.put("owner", "ContributorWrapper.ABBR_OWNER"); //$NON-NLS-1$ //$NON-NLS-2$
		RELATION_ABBR_KEYS.put("subscriber", "ContributorWrapper.ABBR_SUBSCRIBER"); //$NON-NLS-1$ //$NON-NLS-2$
		RELATION_ABBR_KEYS.put("unknown", "ContributorWrapper.ABBR_UNKNOWN"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final String fRelation;

	public ContributorRelationWrapper(ITemplateEncodingContext context, String relation) {
		super(context);
		fRelation = relation;

		// Only the description map is checked; the abbreviation map holds the same seven names, so
		// its lookup also finds a key. A null or unlisted name such as "reviewer" throws.
		if(!RELATION_DESC_KEYS.containsKey(relation)) {
			throw new IllegalArgumentException("unknown relation!"); //$NON-NLS-1$
		}
	}

	public IAttributeWrapper getDescription() {
		// A new wrapper is built on each call, localized with the context current at that moment.
		return new StringAttributeWrapper(fContext, Messages.getString(fContext.getCurrentLocalizationContext(), RELATION_DESC_KEYS.get(fRelation)));
	}

	public IAttributeWrapper getAbbreviation() {
		return new StringAttributeWrapper(fContext, Messages.getString(fContext.getCurrentLocalizationContext(), RELATION_ABBR_KEYS.get(fRelation)));
	}

	public String getRaw() {
		// Plain output is the localized description.
		return getDescription().getRaw();
	}

}
