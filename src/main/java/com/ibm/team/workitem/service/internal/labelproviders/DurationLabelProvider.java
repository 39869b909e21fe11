/*
 * Formats a work item Duration as text in the first client locale, picking a DurationFormat
 * variant from the context's text hint. The one-argument getText uses a per-instance context with
 * hint 1, which ends up with the locale-only format.
 */
package com.ibm.team.workitem.service.internal.labelproviders;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.DurationFormat;

import java.net.URL;
import java.util.Locale;

public class DurationLabelProvider extends AbstractServerLabelProvider {

    private ServerLabelProviderContext DEFAULT = new ServerLabelProviderContext(1);

    public URL getImageUrl(Object element) {
        return null;
    }

    public String getText(ServerLabelProviderContext context, Object element) {
        Duration duration = (Duration)element;
        Locale locale = (Locale)getClientLocales().nextElement();
        DurationFormat format;
        // Hint 0 passes 3 and hint 2 passes 1 as the second DurationFormat argument. Every other
        // hint, hint 1 included, uses the constructor that takes only the locale.
        switch (context.getTextHint()) {
        case 0:
            format = new DurationFormat(locale, 3);
            break;
        case 2:
            format = new DurationFormat(locale, 1);
            break;
        default:
            format = new DurationFormat(locale);
            break;
        }
        
        return format.format(duration);
    }

    public String getText(Object element) {
        return getText(DEFAULT, element);
    }
}
