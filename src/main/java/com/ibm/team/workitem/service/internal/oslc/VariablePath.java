/*
 * Path template whose brace-enclosed segments are variables. bind builds a concrete path segment
 * by segment, substituting values by name and leaving literal segments and unbound variables as
 * they are. Segments "workitems" and "{id}" with id=42 give "workitems/42"; without an id they
 * stay "workitems/{id}".
 */
package com.ibm.team.workitem.service.internal.oslc;

import java.util.Map;

public class VariablePath  {
    
    /**
     * A segment needs at least two characters, so "{" is rejected while "{}" counts as a variable
     * with an empty name.
     */
    public static boolean isVariable(String segment) {
        if(segment != null && segment.length() > 1
                && segment.charAt(0) == '{' && segment.charAt(segment.length() - 1) == '}')
            return true;
        return false;
    }
    
    public static String getVariableName(String segment) {
        if(isVariable(segment))
            return segment.substring(1, segment.length() - 1);
        return null;
    }
    
    private final IPath fVariablePath;
    
    public VariablePath(IPath path) {
        fVariablePath = path;
    }

    public IPath getVariablePath() {
        return fVariablePath;
    }
    
    public IPath bind(Map<String, String> pathVars) {
        IPath path = new Path(""); //$NON-NLS-1$
        for(String segment : fVariablePath.segments()) {
            String varName = getVariableName(segment);
            if(varName != null && pathVars.containsKey(varName))
                path = path.append(pathVars.get(varName));
            else
                path = path.append(segment);
        }
        return path;
    }
}
