/*
 * Parses and holds a nested property selection written as identifiers separated by commas, with
 * braces holding sub-selections, such as a,b{c},*. Each level is a Profile that maps a Property to
 * the Profile of properties selected beneath it. parse tokenizes the string, keeps a stack of open
 * profiles with the root at the bottom, and resolves each identifier through a namespace context.
 * parseWithPrefixDefs builds that context from prefix definitions first. The identifier "*" acts
 * as a wildcard in contains and getProfile.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.CustomNamespaceContext;
import com.ibm.team.calm.foundation.common.Namespaces;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.repository.common.util.NLS;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.namespace.NamespaceContext;

public class Profile {

	/**
	 * Thrown with a localized message for bad prefix definitions, a closing brace with no match,
	 * or an identifier missing where one is needed.
	 */
	public static class ProfileParseException extends Exception {
		private static final long serialVersionUID = 1;
		public ProfileParseException(String message) {
			super(message);
		}
	}

	/**
	 * The wildcard key: contains and getProfile fall back to it when a property is not listed by
	 * name.
	 */
	private static final Property ALL_IDENTIFIERS = new Property("*"); //$NON-NLS-1$
	private static final String START_SUB_PROFILE = "{"; //$NON-NLS-1$
	private static final String END_SUB_PROFILE = "}"; //$NON-NLS-1$
	private static final String NEXT_IDENTIFIER = ","; //$NON-NLS-1$
	private static final String DELIMITERS = START_SUB_PROFILE + END_SUB_PROFILE + NEXT_IDENTIFIER;

	public static Profile createWildcardProfile() {
		Profile profile = new Profile();
		profile.addIdentifier(ALL_IDENTIFIERS);
		return profile;
	}

	public static Profile createEmptyProfile() {
		return new Profile();
	}

	/**
	 *
	 * @param profileString the string specifying the profile
	 * @param oslcPrefixDefs the string specifying the prefixes. A mapping is separated by a comma, e.g.,
	 * dc=<http://purl.org/dc/terms/>
	 *
	 * @return the parsed profile
	 *
	 * @throws ProfileParseException
	 */
	public static Profile parseWithPrefixDefs(String profileString, String oslcPrefixDefs) throws ProfileParseException {
		NamespaceContext namespaceContext = parseNamespaceContext(oslcPrefixDefs);
		return parse(profileString, namespaceContext);
	}

	/**
	 * Trace of "a,b{c},d": the comma adds a to the root; the opening brace adds b and pushes b's
	 * sub-profile; the closing brace adds c to it and pops; that comma then adds nothing; the end
	 * adds d to the root.
	 */
	public static Profile parse(String profileString, NamespaceContext namespaceContext) throws ProfileParseException {
		Stack<Profile> profiles = new Stack<Profile>();
		profiles.push(new Profile());
		if (profileString != null && profileString.length() > 0) {
			String identifier = null;
			// The true flag returns each brace and comma as its own token, so they drive the
			// branches below.
			StringTokenizer tokenizer = new StringTokenizer(profileString, DELIMITERS, true);
			while (tokenizer.hasMoreElements()) {
				String token = (String) tokenizer.nextElement();
				if (START_SUB_PROFILE.equals(token)) {
					checkLegalIdentifier(identifier);
					Profile subProfile = profiles.peek().addIdentifier(identifier, namespaceContext);
					profiles.push(subProfile);
				} else if (END_SUB_PROFILE.equals(token)) {
					addIdentifier(profiles, identifier, namespaceContext);
					checkLegalPop(profiles);
					profiles.pop();
					// The "}" sentinel marks that nothing is pending. A following comma or the end
					// of input then adds nothing, and a "{" right after "}" fails
					// checkLegalIdentifier.
					identifier = END_SUB_PROFILE; // Nothing pending after a closed sub profile
				} else if (NEXT_IDENTIFIER.equals(token)) {
					addIdentifier(profiles, identifier, namespaceContext);
				} else {
					identifier = token;
				}
			}
			// Adds the last pending identifier. An unclosed brace, as in "a{b", is not rejected: b
			// lands in a's sub-profile, and the root is still returned.
			addIdentifier(profiles, identifier, namespaceContext);
		}
		// firstElement is the bottom of the stack, which is the root profile, whatever remains
		// pushed above it.
		return profiles.firstElement();
	}

	/**
	 * Each comma-separated definition needs a '=' and a trimmed value of at least three characters
	 * wrapped in angle brackets. So "p=<ns>" maps prefix p to ns, while "p=<>" or "p" throws. The
	 * definitions are added to a default context.
	 */
	public static NamespaceContext parseNamespaceContext(String oslcPrefixDefs)
			throws ProfileParseException {
		CustomNamespaceContext context = Namespaces.createDefaultContext();
		for (String prefixDef : oslcPrefixDefs.split(",")) { //$NON-NLS-1$
			int index= prefixDef.indexOf('=');
			if (index == -1) {
				throw new ProfileParseException(NLS.bind(Messages.getClientString("Profile.ILLEGAL_PREFIX_DEF"),  //$NON-NLS-1$
						oslcPrefixDefs));
			}
			String prefix= prefixDef.substring(0, index).trim();
			String nsUri= prefixDef.substring(index+1).trim();
			if (nsUri.length() < 3 || nsUri.charAt(0) != '<'
				|| nsUri.charAt(nsUri.length()-1) != '>') {
				throw new ProfileParseException(NLS.bind(Messages.getClientString("Profile.ILLEGAL_PREFIX_DEF"),  //$NON-NLS-1$
						oslcPrefixDefs));
			}
			nsUri= nsUri.substring(1, nsUri.length()-1);
			context.setPrefixSuggestion(nsUri, prefix);
		}
		return context;
	}

	/**
	 * Skips the "}" sentinel, so a sub-profile that was just closed is not added a second time.
	 */
	private static void addIdentifier(Stack<Profile> profiles, String identifier, NamespaceContext namespaceContext) throws ProfileParseException {
		if (!END_SUB_PROFILE.equals(identifier)) {
			checkLegalIdentifier(identifier);
			profiles.peek().addIdentifier(identifier, namespaceContext);
		}
	}

	/**
	 * A size of one means only the root is open, so input such as "a}" is rejected.
	 */
	private static void checkLegalPop(Stack<Profile> profiles) throws ProfileParseException {
		// the root profile must never be popped
		if (profiles.size() <= 1) {
			throw new ProfileParseException(Messages.getClientString("Profile.ILLEGAL_NESTING")); //$NON-NLS-1$
		}

	}

	/**
	 * identifier is null when a brace or comma comes before any name, as in ",a" or "{a}". It
	 * holds "}" when "{" follows a closed sub-profile.
	 */
	private static void checkLegalIdentifier(String identifier) throws ProfileParseException {
		if (identifier == null || DELIMITERS.contains(identifier)) {
			throw new ProfileParseException(NLS.bind(Messages.getClientString("Profile.ILLEGAL_ID"), identifier)); //$NON-NLS-1$
		}
	}

	/**
	 * Maps each selected property to its sub-profile; an empty sub-profile means nothing is
	 * selected beneath that property.
	 */
	private final Map<Property, Profile> fProfiles;

	private Profile() {
		fProfiles = new HashMap<Property, Profile>();
	}

	public boolean isEmpty() {
		return fProfiles.isEmpty();
	}

	public boolean contains(Property property) {
		// True for a property listed by name, or for any property when the wildcard is present.
		if (fProfiles.containsKey(property) || fProfiles.containsKey(ALL_IDENTIFIERS)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Checks for an exact match first, then the wildcard's sub-profile; returns null when neither
	 * exists.
	 */
	public Profile getProfile(Property property) {
		Profile profile = fProfiles.get(property);
		if (profile == null) {
			profile = fProfiles.get(ALL_IDENTIFIERS);
		}
		return profile;
	}

	public Collection<Property> getProperties() {
		return Collections.unmodifiableSet(fProfiles.keySet());
	}

	private Profile addIdentifier(String identifier, NamespaceContext namespaceContext) {
		Property property = ResourceUtils.createProperty(identifier, namespaceContext);
		return addIdentifier(property);
	}

	/**
	 * put replaces any existing entry, so an identifier repeated at one level keeps only its last,
	 * fresh sub-profile.
	 */
	private Profile addIdentifier(Property property) {
		Profile profile = new Profile();
		fProfiles.put(property, profile);
		return profile;
	}

	/**
	 * True only when the wildcard is the only entry: "*" qualifies, while "*,a" does not.
	 */
	public boolean isWildcardProfile() {
		if (fProfiles.containsKey(ALL_IDENTIFIERS) && fProfiles.size() == 1)
			return true;
		return false;
	}

}
