// Stand-in for the host platform's XMLStringDifferencer: compares two XML texts (tags and words as tokens) and gives the marked-up difference as XML text.
package com.ibm.team.foundation.common.treedifferencer;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.common.textdifferencer.TextDifferencer;

public class XMLStringDifferencer {

	public XMLString diff(XMLString arg0, XMLString arg1, TextDifferencer.DefaultFormat arg2) {
		return XMLString.createFromXMLText(TextDifferencer.diff(arg0.getXMLText(), arg1.getXMLText(), arg2, null));
	}
}
