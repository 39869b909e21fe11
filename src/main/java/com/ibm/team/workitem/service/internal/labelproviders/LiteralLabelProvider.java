/*
 * Labels enumeration literals with their own name and with their icon mapped to the requesting
 * server's URL. Every text hint gives the same name, and a literal without an icon yields a null
 * image URL.
 */
package com.ibm.team.workitem.service.internal.labelproviders;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.workitem.common.model.ILiteral;

import java.net.URL;

public class LiteralLabelProvider extends AbstractServerLabelProvider {
    
    public LiteralLabelProvider() {
    }
    
    public URL getImageUrl(Object element) {
        ILiteral literal = (ILiteral) element;
        return LabelProviderUtils.getRemoteURL(literal.getIconURL(), getRequestRepositoryURL());
    }
    
    public String getText(ServerLabelProviderContext context, Object element) {
        return getText(element);
    }
    
    public String getText(Object element) {
        ILiteral literal = (ILiteral) element;
        
        return literal.getName();
    }

}
