// Stand-in for the host platform's LogFactory: hands on to commons-logging.
package com.ibm.team.repository.common;

public abstract class LogFactory {

	public static org.apache.commons.logging.Log getLog(String name) {
		return org.apache.commons.logging.LogFactory.getLog(name);
	}
}
