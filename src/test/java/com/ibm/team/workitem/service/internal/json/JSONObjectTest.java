/*
 * Exercises parsing in JSONObject and JSONArray and their typed getters. One test reads nested
 * values and shows the lenient answers for null or missing keys. The other uses assertRefused to
 * check that wrong types and malformed text throw JSONException.
 */
package com.ibm.team.workitem.service.internal.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JSONObjectTest {

	@Test
	public void parsesNestedObjectsAndArrays() throws Exception {
		JSONObject object = new JSONObject("{\"items\": [{\"name\": \"a\"}, 3], \"empty\": null}"); //$NON-NLS-1$
		JSONArray items = object.getJSONArray("items"); //$NON-NLS-1$
		assertEquals(2, items.length());
		assertEquals("a", items.getJSONObject(0).getString("name")); //$NON-NLS-1$ //$NON-NLS-2$
		// The number 3 in an array is read as the string "3", whereas getString on a number inside
		// an object is refused below.
		assertEquals("3", items.getString(1)); //$NON-NLS-1$
		// A key whose value is null exists for hasKey but has no value for hasValue.
		assertTrue(object.hasKey("empty")); //$NON-NLS-1$
		assertFalse(object.hasValue("empty")); //$NON-NLS-1$
		// A missing key gives an empty array or an empty string instead of an exception.
		assertEquals(0, object.getJSONArray("missing").length()); //$NON-NLS-1$
		assertEquals("", object.getString("missing")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, new JSONArray("[{\"b\": 1}]").getJSONObject(0).keySet().size()); //$NON-NLS-1$
	}

	@Test
	public void refusesWrongTypesAndBadText() {
		assertRefused(new Call() { public void run() throws JSONException { new JSONObject("{\"a\": 1}").getJSONObject("a"); } }); //$NON-NLS-1$ //$NON-NLS-2$
		assertRefused(new Call() { public void run() throws JSONException { new JSONObject("{\"a\": 1}").getString("a"); } }); //$NON-NLS-1$ //$NON-NLS-2$
		assertRefused(new Call() { public void run() throws JSONException { new JSONArray("[1]").getJSONObject(0); } }); //$NON-NLS-1$
		// Index 0 of an empty array is refused rather than answered with an empty string.
		assertRefused(new Call() { public void run() throws JSONException { new JSONArray("[]").getString(0); } }); //$NON-NLS-1$
		// Object text given to the array constructor is refused.
		assertRefused(new Call() { public void run() throws JSONException { new JSONArray("{}"); } }); //$NON-NLS-1$
		assertRefused(new Call() { public void run() throws JSONException { new JSONObject("{not json"); } }); //$NON-NLS-1$
	}

	private interface Call {
		void run() throws JSONException;
	}

	/**
	 * Passes only when the call throws JSONException. fail() throws an AssertionError that this
	 * catch does not take, so a call that returns normally fails the test.
	 */
	private static void assertRefused(Call call) {
		try {
			call.run();
			fail();
		} catch (JSONException e) {
			// expected
		}
	}
}
