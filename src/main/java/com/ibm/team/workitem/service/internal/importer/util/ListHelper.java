/*
 * Wraps one value in a new mutable list, matching the List<String> values that URLUtils parameter
 * maps hold.
 */
package com.ibm.team.workitem.service.internal.importer.util;

import java.util.ArrayList;
import java.util.List;

public class ListHelper {

	public static List<String> createList(String value) {
		List<String> list = new ArrayList<String>();
		list.add(value);
		return list;
	}
}
