/*
 * Formats a BigDecimal as a number in the first client locale, with separators taken from that
 * locale. No cap is placed on fraction digits, and the text hint is not consulted.
 */
package com.ibm.team.workitem.service.internal.labelproviders;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;

import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DecimalLabelProvider extends AbstractServerLabelProvider {

    private ServerLabelProviderContext DEFAULT = new ServerLabelProviderContext(1);
   
    public DecimalLabelProvider() {
    }

    public URL getImageUrl(Object element) {
        return null;
    }

    public String getText(ServerLabelProviderContext context, Object element) {
        BigDecimal bd = (BigDecimal) element;

        Locale locale = (Locale) getClientLocales().nextElement();
        
        NumberFormat format = DecimalFormat.getInstance(locale);
        // A default number instance keeps at most three fraction digits, so 1.23456 would print as
        // 1.235. Lifting the cap shows every digit the value holds.
        format.setMaximumFractionDigits(Integer.MAX_VALUE);

        return format.format(bd);
    }

    public String getText(Object element) {
        return getText(DEFAULT, element);
    }

}
