package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Attribute values ordered and labelled in a localization context: a string attribute's values by
 * the collator, and a decimal attribute created in the project area with its locale's separators.
 */
public class AttributeComparatorFactoryTest extends HostTests {

	@Test
	@SuppressWarnings("unchecked")
	public void stringsSortByTheCollatorAndDecimalsFollowTheLocale() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea area = projectArea(fHost);
		// The list starts out of order, so the comparator has to reorder it.
		List<String> notes = new ArrayList<String>(Arrays.asList("beta", "Alpha", "gamma")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Collections.sort(notes, AttributeComparatorFactory.createComparator(server.findAttribute(area, "severity.note", null), server, LocalizationContext.getDefault())); //$NON-NLS-1$
		assertEquals("[Alpha, beta, gamma]", notes.toString()); //$NON-NLS-1$
		// In the German locale "." groups thousands and "," separates decimals, so 1234.5678 reads
		// "1.234,5678" with all four fraction digits kept.
		String label = AttributeServerLabelProviderFactory.createLabelProviderWithLocalizationContext(server.createNewAttribute(area, "estimate", "decimal", null, null), null, //$NON-NLS-1$ //$NON-NLS-2$
				LocalizationContext.createCustomContext(Locale.GERMANY), server).getText(new BigDecimal("1234.5678")); //$NON-NLS-1$
		assertEquals("1.234,5678", label); //$NON-NLS-1$
	}
}
