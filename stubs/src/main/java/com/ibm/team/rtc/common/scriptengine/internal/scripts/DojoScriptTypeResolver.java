// Stand-in for the host platform's DojoScriptTypeResolver: finds the source of a script class (a dotted Dojo type name) among the scripts that plug-ins ship; the stand-in host ships none, so nothing resolves.
package com.ibm.team.rtc.common.scriptengine.internal.scripts;

public class DojoScriptTypeResolver {

	/** Where scripts are looked up. */
	public enum Source {
		ScriptBundles
	}

	private final Source fSource;

	public DojoScriptTypeResolver(Source source) {
		fSource = source;
	}

	/** The script of that type name, or null where none is shipped. */
	public DojoScriptTypeFeature resolve(String typeName) {
		return null;
	}
}
