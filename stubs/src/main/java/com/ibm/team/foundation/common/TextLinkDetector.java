// Stand-in for the host platform's TextLinkDetector: finds one kind of link in text by a pattern; each match is a detected link whose URI is the matched text.
package com.ibm.team.foundation.common;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextLinkDetector {

	/** The pattern of the links this detector finds. */
	protected abstract Pattern getPattern();

	/** The URI that a matched text stands for, or null where it is none. */
	protected URI toURI(String text) {
		try {
			return new URI(text);
		} catch (java.net.URISyntaxException e) {
			return null;
		}
	}

	/** Takes the context of the link detector that runs this one; the plain detectors need none. */
	public void setContext(Object context) {
	}

	/** The links in the text, in order. */
	public List<DetectedTextLink> match(String text) {
		List<DetectedTextLink> result = new ArrayList<DetectedTextLink>();
		Matcher m = getPattern().matcher(text == null ? "" : text); //$NON-NLS-1$
		while (m.find()) {
			final URI uri = toURI(m.group());
			if (uri != null)
				result.add(new DetectedTextLink(m.start(), m.end() - m.start(), m.group()) {
					@Override
					public List<URI> createURIs() {
						return Collections.singletonList(uri);
					}
				});
		}
		return result;
	}
}
