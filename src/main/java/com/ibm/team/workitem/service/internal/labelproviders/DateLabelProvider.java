/*
 * Formats a Date as locale-aware text whose date style follows the context's text hint, while the
 * time part is always short. The two-argument getText uses the first client locale, the
 * three-argument form takes a locale explicitly, and the one-argument form falls back to a
 * per-instance context with hint 1.
 */
package com.ibm.team.workitem.service.internal.labelproviders;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;

import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DateLabelProvider extends AbstractServerLabelProvider {

    /**
     * Hint 1 falls into the default branch of the switch, so context-free calls get a medium date
     * with a short time.
     */
    private ServerLabelProviderContext DEFAULT = new ServerLabelProviderContext(1);
    
    public DateLabelProvider() {
    }

    public URL getImageUrl(Object element) {
        return null;
    }

    public String getText(ServerLabelProviderContext context, Object element) {
        // Only the first of the client locales is used, and the cast expects the enumeration to
        // yield Locale objects.
        Locale locale = (Locale) getClientLocales().nextElement();
        return getText(context, element, locale);
    }

    public String getText(ServerLabelProviderContext context, Object element, Locale locale){
        Date d = (Date) element;
        DateFormat format;
        switch (context.getTextHint()) {
        case 0:
            // Short date and short time
            format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            break;
        case 2:
            // Long date and short time
            format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale);
            break;
        default:
            // Date and time without seconds
            format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
            break;
        }
        
        return format.format(d);
    }

    public String getText(Object element) {
        return getText(DEFAULT, element);
    }    
}
