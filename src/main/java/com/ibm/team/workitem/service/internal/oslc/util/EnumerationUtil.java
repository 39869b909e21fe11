/*
 * Builds enumeration models from process configuration data and compares two enumerations field by
 * field. findEnumerations walks the configuration elements, creating an Enumeration for each
 * "enumeration" element and a Literal for each "literal" child, and marks default, unassigned and
 * archived literals from attributes. isSameEnumeration checks identifier, name and external value,
 * then pairs literals by identifier through findLiteral and compares each pair with isSameLiteral.
 * Both comparisons rest on isSameString and isSameBoolean, which treat null as equal to an empty
 * or false value.
 */
package com.ibm.team.workitem.service.internal.oslc.util;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.EnumerationFactory;
import com.ibm.team.workitem.common.internal.enumeration.Literal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EnumerationUtil {
	
	/**
	 * The string constants below are the names of the data point, elements and attributes that
	 * findEnumerations reads from the configuration.
	 */
	public static final String WORK_ITEM_ENUMERATIONS_CONFIGURATION_DATA_POINT = "com.ibm.team.workitem.configuration.enumerations";
	public static final String ENUMERATION_ELEMENT = "enumeration";
	public static final String ATTR_TYPE_ID_ATTRIBUTE = "attributeTypeId";
	public static final String LITERAL_ELEMENT = "literal";
	public static final String LITERAL_ID_ATTRIBUTE = "id";
	public static final String LITERAL_NAME_ATTRIBUTE = "name";
	public static final String LITERAL_EXTERNAL_VALUE_ATTRIBUTE = "externalValue";
	public static final String LITERAL_ICON_ATTRIBUTE = "icon";
	public static final String LITERAL_DEFAULT_ATTRIBUTE = "default";
	public static final String LITERAL_UNASSIGNED_ATTRIBUTE = "null";
	public static final String LITERAL_ARCHIVED_ATTRIBUTE = "archived";

	/**
	 * Only top-level elements named "enumeration", and only their children named "literal", are
	 * read; any other element is skipped without error.
	 */
	public static List<Enumeration> findEnumerations(IProjectAreaHandle projectAreaHandle, ConfigurationDataElement data) {
		List<Enumeration> enumTypes = new ArrayList<Enumeration>();
		IProcessConfigurationElement[] elements = data.getElements();
		for (int i = 0, num = elements.length; i < num; i++) {
			IProcessConfigurationElement elm = elements[i];
			if (EnumerationUtil.ENUMERATION_ELEMENT.equals(elm.getName())) {
				Enumeration enumeration = EnumerationFactory.eINSTANCE.createEnumeration();
				// The enumeration's own name and external value are read with the same attribute
				// names that literals use ("name" and "externalValue").
				String attrTypeId = elm.getAttribute(EnumerationUtil.ATTR_TYPE_ID_ATTRIBUTE);
				enumeration.setIdentifier(attrTypeId);
				enumeration.setName(elm.getAttribute(EnumerationUtil.LITERAL_NAME_ATTRIBUTE));
				enumeration.setExternalValue(elm.getAttribute(EnumerationUtil.LITERAL_EXTERNAL_VALUE_ATTRIBUTE));

				List<Literal> literals = enumeration.getLiterals();
				enumTypes.add(enumeration);
				enumeration.setProjectArea(projectAreaHandle);
				IProcessConfigurationElement[] literalElems = elm.getChildren();
				for (int j = 0, num2 = literalElems.length; j < num2; j++) {
					IProcessConfigurationElement literalElem = literalElems[j];
					if (EnumerationUtil.LITERAL_ELEMENT.equals(literalElem.getName())) {
						Literal lit = EnumerationFactory.eINSTANCE.createLiteral();
						lit.setIdentifier(literalElem.getAttribute(EnumerationUtil.LITERAL_ID_ATTRIBUTE));
						lit.setName(literalElem.getAttribute(EnumerationUtil.LITERAL_NAME_ATTRIBUTE));
						lit.setExternalValue(literalElem.getAttribute(EnumerationUtil.LITERAL_EXTERNAL_VALUE_ATTRIBUTE));
						String icon = literalElem.getAttribute(EnumerationUtil.LITERAL_ICON_ATTRIBUTE);
						lit.setIconUrl(icon);
						String defaultLiteral = literalElem.getAttribute(EnumerationUtil.LITERAL_DEFAULT_ATTRIBUTE);
						// Only the exact string "true" sets a flag, so "TRUE" or a missing
						// attribute leaves it unset; if several literals are marked default, each
						// one overwrites the last and the final one wins.
						if ("true".equals(defaultLiteral)) {
							enumeration.setDefaultLiteralId(lit.getIdentifier());
						}
						String unassignedLiteral = literalElem.getAttribute(EnumerationUtil.LITERAL_UNASSIGNED_ATTRIBUTE);
						if ("true".equals(unassignedLiteral)) {
							enumeration.setUnassignedLiteralId(lit.getIdentifier());
						}
						String archivedLiteral = literalElem.getAttribute(EnumerationUtil.LITERAL_ARCHIVED_ATTRIBUTE);
						if ("true".equals(archivedLiteral)) {
							lit.setArchived(true);
						}
						literals.add(lit);
					}
				}
			}
		}
		return enumTypes;
	}

	/**
	 * The order of literals in enum2 does not matter unless storeInDB is true; then each enum2
	 * literal's sequence value must equal the index of its match in enum1, so enum1 [a, b] matches
	 * enum2 [b, a] only if a's sequence value is 0 and b's is 1.
	 */
	public static boolean isSameEnumeration(Enumeration enum1, Enumeration enum2, boolean storeInDB) {
		if (!isSameString(enum1.getIdentifier(), enum2.getIdentifier())) {
			return false;
		}
		if (!isSameString(enum1.getName(), enum2.getName())) {
			return false;
		}
		if (!isSameString(enum1.getExternalValue(), enum2.getExternalValue())) {
			return false;
		}

		List<Literal> literals1 = enum1.getLiterals();
		List<Literal> literals2 = enum2.getLiterals();
		// A null literal list and an empty one count as the same.
		if (literals1 == null || literals1.size() == 0) {
			if (!(literals2 == null || literals2.size() == 0)) {
				return false;
			}
		} else {
			if (literals1.size() != literals2.size()) {
				return false;
			}
			for (int i = 0; i < literals1.size(); i++) {
				Literal literal1 = literals1.get(i);
				Literal literal2 = findLiteral(literals2, literal1.getIdentifier());
				if (literal2 == null) {
					return false;
				}
				// Default and unassigned ids are passed only when set on their enumeration;
				// otherwise null is passed, so no literal of that enumeration counts as default or
				// unassigned.
				if (!isSameLiteral(literal1, i, storeInDB, literal2, 
																		enum1.isSetDefaultLiteralId() ? enum1.getDefaultLiteralId() : null, 
																		enum1.isSetUnassignedLiteralId() ? enum1.getUnassignedLiteralId() : null,
																		enum2.isSetDefaultLiteralId() ? enum2.getDefaultLiteralId() : null, 
																		enum2.isSetUnassignedLiteralId() ? enum2.getUnassignedLiteralId() : null)) {
					return false;
				}
			}
		}

		return true;
	}

	private static boolean isSameLiteral(Literal literal1, int seq1, boolean storeInDB, Literal literal2, 
																			String defaultLiteral1, String unassignedLiteral1, String defaultLiteral2, String unassignedLiteral2) {
		// Because this uses isSameString, a literal with a blank identifier counts as default when
		// no default id is set: "" against null gives true.
		Boolean isDefault1 = isSameString(literal1.getIdentifier(), defaultLiteral1);
		Boolean isUnassigned1 = isSameString(literal1.getIdentifier(), unassignedLiteral1);
		Boolean isArchived1 = literal1.isArchived();
		String icon1 = literal1.getIconUrl();
		String literalId1 = literal1.getIdentifier();
		String literalName1 = literal1.getName();
		String externalValue1 = literal1.getExternalValue();
		
		Boolean isDefault2 = isSameString(literal2.getIdentifier(), defaultLiteral2);
		Boolean isUnassigned2 = isSameString(literal2.getIdentifier(), unassignedLiteral2);
		Boolean isArchived2 = literal2.isArchived();
		String icon2 = literal2.getIconUrl();
		String literalId2 = literal2.getIdentifier();
		String literalName2 = literal2.getName();
		String externalValue2 = literal2.getExternalValue();
		
		if (!isSameBoolean(isDefault1, isDefault2)) {
			return false;
		}
		if (!isSameBoolean(isUnassigned1, isUnassigned2)) {
			return false;
		}
		if (!isSameBoolean(isArchived1, isArchived2)) {
			return false;
		}
		if (!isSameString(icon1, icon2)) {
			return false;
		}
		if (!isSameString(literalId1, literalId2)) {
			return false;
		}
		if (!isSameString(literalName1, literalName2)) {
			return false;
		}
		if (!isSameString(externalValue1, externalValue2)) {
			return false;
		}
		// seq1 is the literal's index in enum1's list.
		if (storeInDB && seq1 != literal2.getSequenceValue()) {
			return false;
		}
		return true;
	}

	/**
	 * Null, empty and whitespace-only strings all count as equal; otherwise the match is exact and
	 * case-sensitive with no trimming, so (null, "  ") gives true but (" a", "a") gives false.
	 */
	private static boolean isSameString(String val1, String val2) {
		if (val1 == null || val1.trim().length() == 0) {
			if (val2 == null || val2.trim().length() == 0) {
				return true;
			}
			return false;
		}
		return val1.equals(val2);
	}

	/**
	 * A null on either side counts as false, so (null, FALSE) gives true.
	 */
	private static boolean isSameBoolean(Boolean val1, Boolean val2) {
		if (val1 == null) {
			val1 = Boolean.FALSE;
		}
		if (val2 == null) {
			val2 = Boolean.FALSE;
		}
		return val1.equals(val2);
	}

	/**
	 * Returns the first enumeration, in the collection's iteration order, whose identifier equals
	 * id, or null; enumerations with a null identifier never match, so a null id finds nothing.
	 */
	public static Enumeration findEnumeration(Collection<? extends Enumeration> enumTypes, String id) {
		for (Enumeration enumType : enumTypes) {
			if (enumType.getIdentifier() != null && enumType.getIdentifier().equals(id)) {
				return enumType;
			}
		}
		return null;
	}

	/**
	 * Returns the first literal whose identifier equals id, or null; literals with a null
	 * identifier never match.
	 */
	private static Literal findLiteral(Collection<Literal> literals, String id) {
		for (Literal literal : literals) {
			if (literal.getIdentifier() != null && literal.getIdentifier().equals(id)) {
				return literal;
			}
		}
		return null;
	}
}
