/*
 * createURLParameters joins the entries of all the maps into one query string, with one name=value
 * pair per list value. It form-encodes both parts: a space as "+", "&" as %26 and ü as its UTF-8
 * bytes %C3%BC. With no maps it returns an empty string.
 */
package com.ibm.team.workitem.service.internal.importer.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class URLUtilsTest {

	@Test
	@SuppressWarnings("unchecked")
	public void createURLParametersEncodesEveryValueOfEveryMap() {
		// LinkedHashMap fixes the order of entries, and the first map's pairs come before the
		// second map's.
		Map<String, List<String>> first = new LinkedHashMap<String, List<String>>();
		first.put("a b", Arrays.asList("1", "2"));
		assertEquals("a+b=1&a+b=2&c=x%26%C3%BC", URLUtils.createURLParameters(first, Collections.singletonMap("c", ListHelper.createList("x&\u00fc"))));
		assertEquals("", URLUtils.createURLParameters());
	}
}
