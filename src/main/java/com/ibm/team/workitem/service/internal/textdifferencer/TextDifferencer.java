package com.ibm.team.workitem.service.internal.textdifferencer;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Can compute the difference between two strings.
 */
public class TextDifferencer {

    /**
     * Calculates the difference between <code>oldFullText</code> and <code>newFullText</code>
     * and returns a string with the difference marked up with &lt;ins&gt; and &lt;del&gt; tags.
     * 
     * @param oldFullText the old/original string
     * @param newFullText the new string
     * @return String marked up with deletion and insertion tags
     */
    public static String diff(String oldFullText, String newFullText, IProgressMonitor pm) {
        StringBuilder result= new StringBuilder();
        TokenComparator l= new TokenComparator(oldFullText);
        TokenComparator r= new TokenComparator(newFullText);
        // Ranges are tokens, so a token-level diff marks whole tokens, not single characters.
        RangeDifference[] ranges = RangeComparatorLCS.findRanges(pm, l, r);
        for (int i = 0; i < ranges.length; i++) {
            RangeDifference rangeDifference = ranges[i];
            // Kind 0 copies unchanged old text; kind 2 wraps the old text in del and the new text
            // in ins. All other kinds add no text.
            switch (rangeDifference.kind()) {
            case 0: // no change
                result.append(l.getText(rangeDifference.leftStart(), rangeDifference.leftLength())); 
                break;
            case 2: // change
                // A pure insertion or deletion still appears as kind 2 with one empty side, which
                // gives an empty del or ins element.
                result.append("<del>").append(l.getText(rangeDifference.leftStart(), rangeDifference.leftLength())).append("</del>");  //$NON-NLS-1$  //$NON-NLS-2$
                result.append("<ins>").append(r.getText(rangeDifference.rightStart(), rangeDifference.rightLength())).append("</ins>");  //$NON-NLS-1$ //$NON-NLS-2$
                break;
            default:
                break;
            }
        }
        return result.toString();
        
    }
}
