/*
 * Gives the fully prefixed attribute names of an OSLC-CM change request, drawn from the dc,
 * oslc_cm and rtc_cm vocabularies. Unlike the bare names in Identifiers, each value carries its
 * prefix.
 */
package com.ibm.team.workitem.service.internal.importer.oslc;

/**
 * Fully qualified string OSLC-CM attribute names, including prefixes.
 */
@SuppressWarnings("nls")
public class OSLCAttributes {
	public final static String PROJECT_AREA = "rtc_cm:projectArea";
	public final static String TYPE = "dc:type";
	public final static String TITLE = "dc:title";
	public final static String CREATOR = "dc:creator";
	public final static String SUBSCRIBERS = "rtc_cm:subscribers";
	public final static String PRIORITY = "oslc_cm:priority";
	public final static String SEVERITY = "oslc_cm:severity";
	public final static String DESCRIPTION = "dc:description";
	/**
	 * Takes a category resource URL, which ICategory documents as the value posted to assign a
	 * category.
	 */
	public final static String FILED_AGAINST = "rtc_cm:filedAgainst";
	public final static String USER_ID = "rtc_cm:userId";
	public final static String EMAIL_ADDRESS = "rtc_cm:emailAddress";
}
