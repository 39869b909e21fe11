/*
 * Presents a list of contributor wrappers as the subscribers of a work item in email templates.
 * The dropFirst, takeFirst, reverse and mostRecentFirst operations it inherits all build their
 * results through newInstance, so each result is again a SubscribersListWrapper with the same
 * encoding context.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import java.util.List;

import org.eclipse.osgi.util.NLS;

public class SubscribersListWrapper extends AbstractAttributeListWrapper<ContributorWrapper, SubscribersListWrapper>{

    /**
     * Private, so outside callers always start with isReversed false; a flipped flag only arises
     * through newInstance, as when reverse is called.
     */
    private SubscribersListWrapper(ITemplateEncodingContext context, List<ContributorWrapper> wrappers,
            boolean isReversed) {
        super(context, wrappers, isReversed);
    }

    public SubscribersListWrapper(ITemplateEncodingContext context,
            List<ContributorWrapper> wrappers) {

        this(context, wrappers, false);
    }

    @Override
    protected SubscribersListWrapper newInstance(ITemplateEncodingContext context,
            List<ContributorWrapper> list, boolean isReversed) {
        return new SubscribersListWrapper(context, list, isReversed);
    }

    public String getRaw() {
        // The raw form is a localized message with the subscriber count bound in, not the names;
        // three wrappers bind the number 3.
        return NLS.bind(Messages.getServerString("SubscriberListWrapper.SUBSCRIBERS"), size()); //$NON-NLS-1$
    }


}
