package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.workitem.common.internal.query.QueryDescriptor;

public class QueryDescriptorUtil {
    
    private static final String SPACE = " "; //$NON-NLS-1$
    private static final String ANY_SPACE_EXPRESSION = "\\s*"; //$NON-NLS-1$
    private static final String XML_HEADER = "<\\?xml.*?\\?>?"; //$NON-NLS-1$
    
    
    /**
     * Compares expressions after dropping the XML header and reducing whitespace, so a CR/LF-only
     * or header-only difference is not a conditions change.
     */
    public static boolean equalConditions(QueryDescriptor query1, QueryDescriptor query2) {
        return cleanExpression(query1).equals(cleanExpression(query2));
    }

    private static String cleanExpression(QueryDescriptor query) {      
        //ignore the diff of CR and LF which would cause serialized expression not matched.
        return replaceToOneSpace(removeXMLHeader(query.getInternalExpression()));
    }

    private static String removeXMLHeader(String queryExpression) {
        // The header is replaced by a space and trimmed so the text on either side does not join.
        return queryExpression.replaceAll(XML_HEADER, SPACE).trim();        
    }
            
    /**
     * Because the pattern also matches empty strings, a space is inserted between every character,
     * e.g. "a b" becomes "a   b"; both sides get the same treatment, so equality still holds.
     */
    private static String replaceToOneSpace(String queryExpression) {
        //zero or more whitespace characters
        return queryExpression.replaceAll(ANY_SPACE_EXPRESSION, SPACE).trim();
    }
}
