// Stand-in for the host platform's ISetAttribute: one attribute value that a configuration delta sets.
package com.ibm.team.process.common;

public interface ISetAttribute {

	String getAttributeName();
}
