package com.ibm.team.workitem.service.internal.delta.validators;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ibm.team.process.common.IAddElement;
import com.ibm.team.process.common.IAddition;
import com.ibm.team.process.common.IConfigurationDataDeltaElement;
import com.ibm.team.process.common.IModifyElement;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.service.ProcessDataValidationException;

public class EnumerationDeltaValidatorTest {

	/** An object of the interface answering each named method with the given value. */
	private static <T> T fake(Class<T> type, Object... namesAndValues) {
		Map<String, Object> answers = new HashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			answers.put((String) namesAndValues[i], namesAndValues[i + 1]);
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> answers.get(method.getName())));
	}

	private static IProcessConfigurationElement element(String name) {
		return fake(IProcessConfigurationElement.class, "getName", name, "getChildren", new IProcessConfigurationElement[0]); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static IConfigurationDataDeltaElement delta(List<IProcessConfigurationElement> path, IAddition.Location location, String added, List<IModifyElement> modifications) {
		IAddition addition = fake(IAddition.class, "getLocation", location, "getElementsToBeAdded", Collections.singletonList(element(added))); //$NON-NLS-1$ //$NON-NLS-2$
		IAddElement addElement = fake(IAddElement.class, "getPath", path, "getAdditions", Collections.singletonList(addition)); //$NON-NLS-1$ //$NON-NLS-2$
		return fake(IConfigurationDataDeltaElement.class, "getAdditions", Collections.singletonList(addElement), "getModifyElements", modifications); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String refusal(IConfigurationDataDeltaElement delta) throws Exception {
		try {
			new EnumerationDeltaValidator().validateDelta(delta);
			return null;
		} catch (ProcessDataValidationException e) {
			return e.getMessage();
		}
	}

	@Test
	public void acceptsLiteralsInsideAnEnumerationAndEnumerationsAtTheTop() throws Exception {
		List<IModifyElement> none = Collections.emptyList();
		List<IProcessConfigurationElement> enumeration = Arrays.asList(element("enumeration")); //$NON-NLS-1$
		assertTrue(refusal(delta(enumeration, IAddition.Location.INSIDE, "literal", none)) == null); //$NON-NLS-1$
		List<IProcessConfigurationElement> top = Collections.emptyList();
		assertTrue(refusal(delta(top, IAddition.Location.INSIDE, "enumeration", none)) == null); //$NON-NLS-1$
	}

	@Test
	public void refusesOtherElementsAndAnyModification() throws Exception {
		List<IModifyElement> none = Collections.emptyList();
		List<IProcessConfigurationElement> enumeration = Arrays.asList(element("enumeration")); //$NON-NLS-1$
		String message = refusal(delta(enumeration, IAddition.Location.INSIDE, "attribute", none)); //$NON-NLS-1$
		assertTrue(message, message.contains("<attribute>") && message.contains("<enumeration>")); //$NON-NLS-1$ //$NON-NLS-2$
		// a literal beside the enumeration lands at the top level, where only enumerations go
		List<IProcessConfigurationElement> top = Collections.emptyList();
		assertTrue(refusal(delta(top, IAddition.Location.AFTER, "literal", none)) != null); //$NON-NLS-1$
		assertTrue(refusal(delta(enumeration, IAddition.Location.INSIDE, "literal", Collections.singletonList(fake(IModifyElement.class)))) != null); //$NON-NLS-1$
	}
}
