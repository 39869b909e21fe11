/*
 * Supplies display defaults for work item query result columns: the default column and sort lists,
 * whether a column can be sorted, its alignment, whether it shows only an icon, its default width
 * and its color. Each answer comes from static lookup tables keyed by a column's attribute type or
 * identifier, filled once in the static initializer, with a fixed fallback when a table has no
 * entry.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.SortCriteria;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeHelper {

    /**
     * The list itself is unmodifiable, but the field is not final, so code can still assign a
     * different list to it.
     */
    public static List<String> DEFAULT_COLUMNS = Collections.unmodifiableList(Arrays.asList(
        IWorkItem.TYPE_PROPERTY,
        IWorkItem.ID_PROPERTY,
        IWorkItem.SUMMARY_PROPERTY,
        IWorkItem.OWNER_PROPERTY,
        IWorkItem.STATE_PROPERTY,
        IWorkItem.PRIORITY_PROPERTY,
        IWorkItem.SEVERITY_PROPERTY,
        IItem.MODIFIED_PROPERTY
    ));

    public static List<SortCriteria> DEFAULT_SORT_COLUMNS = Collections.unmodifiableList(Arrays.asList(
        new SortCriteria(IWorkItem.ID_PROPERTY, false)
    ));

    private static List<String> ICON_ONLY_ATTRIBUTES = Arrays.asList(
        IWorkItem.TYPE_PROPERTY,
        IWorkItem.PRIORITY_PROPERTY,
        IWorkItem.SEVERITY_PROPERTY
    );

    private static final String DEFAULT_WIDTH_HINT = "15em";
    private static final String ENUMERATION_WIDTH_HINT = "6em";
    private static final String SCORE_COLUMN = "score";

    /**
     * Every map but fgAttributeWidthMap is keyed by attribute type; fgAttributeWidthMap is keyed
     * by column identifier and takes priority when widths are resolved.
     */
    private static Map<String,String> fgTypeColorMap = new HashMap<String, String>();
    private static Map<String,Alignment> fgTypeAlignmentMap = new HashMap<String, Alignment>();
    private static Map<String,String> fgTypeWidthMap = new HashMap<String, String>();
    private static Map<String,String> fgAttributeWidthMap = new HashMap<String, String>();
    static {
        fgTypeColorMap.put("timestamp", "gray");

        fgTypeWidthMap.put("type", "2.5em");
        fgTypeWidthMap.put("mediumHtml", "50em");
        fgTypeWidthMap.put("html", "50em");
        fgTypeWidthMap.put("contributor", "11em");
        fgTypeWidthMap.put("timestamp", "9.5em");
        fgTypeWidthMap.put("severity", "4em");
        fgTypeWidthMap.put("priority", "4em");
        fgTypeWidthMap.put("category", "20em");

        fgAttributeWidthMap.put(IWorkItem.ID_PROPERTY, "2em");
        fgAttributeWidthMap.put(IWorkItem.STATE_PROPERTY, "6em");
        // "score" is a column identifier, not a work item property, and gets its own width here.
        fgAttributeWidthMap.put(SCORE_COLUMN, "8em");
        fgAttributeWidthMap.put(IWorkItem.RESOLUTION_PROPERTY, "6em");



        fgTypeAlignmentMap.put("type", Alignment.right);
        fgTypeAlignmentMap.put("priority", Alignment.center);
        fgTypeAlignmentMap.put("severity", Alignment.center);
    }

    /**
     * Columns of type html or mediumHtml, and any state-extension column, cannot be sorted on.
     */
    public static boolean isOrderable(IQueryableAttribute column) {
        return !"html".equals(column.getAttributeType()) && !"mediumHtml".equals(column.getAttributeType()) && !column.isStateExtension();
    }

    public enum Alignment {left, center, right}

    /**
     * Columns whose type has no alignment entry are left-aligned.
     */
    public static Alignment getAlignment(IQueryableAttribute column) {
        Alignment aligment = fgTypeAlignmentMap.get(column.getAttributeType());
        if (aligment == null) {
            aligment = Alignment.left;
        }
        return aligment;
    }

    public static boolean showIconOnly(IQueryableAttribute column) {
        return ICON_ONLY_ATTRIBUTES.contains(column.getIdentifier());
    }
    
    /**
     * Constant false for every column.
     */
    public static boolean showLabelOnly(IQueryableAttribute column) {
        return false;
    }

    /**
     * Tries in order: identifier map, type map, the enumeration width, then the default. For
     * example, the id column gets "2em" by identifier, a priority column gets "4em" from the type
     * map before any enumeration check, and an enumeration type missing from both maps gets "6em".
     */
    public static String getDefaultWidth(IQueryableAttribute column) {
        String width = fgAttributeWidthMap.get(column.getIdentifier());
        if (width == null) {
            width = fgTypeWidthMap.get(column.getAttributeType());
        }
        if (width == null && AttributeTypes.isEnumerationAttributeType(column.getAttributeType())) {
            width = ENUMERATION_WIDTH_HINT;
        }
        if (width == null) {
            width = DEFAULT_WIDTH_HINT;
        }
        return width;
    }

    /**
     * Returns null for any type without an entry, meaning no color hint; only timestamp columns
     * are mapped, to gray.
     */
    public static String getColor(IQueryableAttribute column) {
        return fgTypeColorMap.get(column.getAttributeType());
    }
}
