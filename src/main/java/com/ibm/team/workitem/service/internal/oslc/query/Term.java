/*
 * Base for a parsed comparison, made of a property name, an operator kind, a value list and an
 * optional datatype tag. The two-argument constructor starts with no values, which are then added
 * through addValue. getValue and toString rebuild the textual form and append the datatype as an
 * xsd suffix.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public abstract class Term extends Node {
    public enum Datatype { dateTime }

    private String propertyName;
    private List<String> values = new ArrayList<String>(1);
    private OperatorKind kind;
    private Datatype datatype = null;

    protected Term(String name, OperatorKind kind, String value) {
        this.propertyName = name;
        this.kind = kind;
        addValue(value);
    }

    protected Term(String name, OperatorKind kind) {
        this.propertyName = name;
        this.kind = kind;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Splits the name on '/' into path segments, so "a/b:c" gives [a, b:c]. A null name gives an
     * empty list.
     */
    public List<String> getPropertyNameList(){
      List<String> response = new ArrayList<String>() ;

      if(this.propertyName != null){
        String[] parts = this.propertyName.split("/");
        for(int i = 0;i < parts.length;i++){
          response.add(parts[i]);
        }
        return response ;
      }

      return response ;
    }


    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Reads only the first value and throws if none was added. With dateTime set, "\"x\"" becomes
     * "\"x\"^^xsd:dateTime".
     */
    public String getValue() {
        if (datatype == null) {
            return values.get(0);
        } else {
            return String.format("%s^^xsd:%s", values.get(0), datatype.toString());
        }
    }

    public List<String> getValues() {
        return values;
    }

    public void addValue(String value) {
        values.add(value);
    }

    /**
     * Replaces the first value, adding double quotes unless it already starts and ends with one. A
     * value must already exist.
     */
    public void setValue(String value) {
        // Get that special case out of the way first.
        if (value.startsWith("\"") && value.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
            values.set(0, value);
        } else {
            values.set(0, String.format("\"%s\"", value)); //$NON-NLS-1$
        }
    }

    /**
     * Clears the datatype, then stores the text in quotes, so 5 becomes "\"5\"".
     */
    public void setValue(Integer value) {
        setDatatype(null);
        setValue(value.toString());
    }

    public void setValue(Boolean value) {
        setDatatype(null);
        setValue(value.toString());
    }

    /**
     * Angle brackets are added first and quotes after, so <u> ends up stored as "\"<u>\"".
     */
    public void setValue(URI value) {
        setDatatype(null);
        setValue(String.format("<%s>", value.toString()));
    }

    public OperatorKind getOperatorKind() {
        return kind;
    }

    /**
     * Maps the kind back to its query-language symbol. Any kind not listed gives null.
     */
    public String getOperator() {
    	switch (kind) {
    	case Equal:
    		return "=";
    	case NotEqual:
    		return "!=";
    	case LessThan:
    		return "<";
    	case LessThanOrEqual:
    		return "<=";
    	case GreaterThan:
    		return ">";
    	case GreaterThanOrEqual:
    		return ">=";
    	case In:
    		return "in";
    	default:
    		return null;
    	}
    }

    public Datatype getDatatype() {
        return datatype;
    }

    public void setDatatype(Datatype datatype) {
        this.datatype = datatype;
    }

    @Override
    public String toString() {
        return String.format("%s %s %s", propertyName, getOperator(), getValue());
    }
}
