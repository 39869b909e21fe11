package com.ibm.team.workitem.service.internal.oslc.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The query is a flat, left-associative list of nodes: terms joined by an implicit AND, with a
 * Union node marking each "union" between neighbours.
 */
public class Query extends ArrayList<Node> {
    private static final long serialVersionUID = 8567507489838703748L;

    /**
     * A null sort property means no /sort modifier was given.
     */
    public static final String SORT_ORDER_UNSPECIFIED = null;
    /**
     * A limit of zero means no /limit modifier was given, so results are not capped.
     */
    public static final int LIMIT_UNLIMITED = 0;

    private String sortProperty = SORT_ORDER_UNSPECIFIED;
    private int limit = LIMIT_UNLIMITED;

    public String getSortProperty() {
        return sortProperty;
    }

    public void setSortProperty(String sortProperty) {
        this.sortProperty = sortProperty;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    private List<String> distinctNames(Node node) {
        List<String> names = new ArrayList<String>();

        if (node instanceof Term) {
            names.add(((Term) node).getPropertyName());
        }

        return names;
    }

    /**
     * Extract the names of properties found in the query's terms.
     * @return List of property names in the query, in term order.
     */
    public List<String> getDistinctPropertyNames() {
        List<String> names = new ArrayList<String>();

        // Only Term nodes contribute names, so Union markers are skipped; duplicates are kept
        // despite the method name.
        for (Node node : this)
            names.addAll(distinctNames(node));

        return names;
    }

    /**
     * Does this AST contain any union operators?
     * @return True if one or more union operators are present.
     */
    public boolean hasUnion() {
        for (Node node : this) {
            if (node instanceof Union) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        String list = super.toString();

        // Appends the modifiers to the list form so a printed query shows sort, limit and union
        // state together.
        return String.format("%s /sort=%s /limit=%d /hasUnion=%s", list, sortProperty, limit, hasUnion());
    }
}
