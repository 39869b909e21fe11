package com.ibm.team.workitem.service.internal.connector;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.team.workitem.api.common.connectors.IDataConnector;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.junit.Test;

public class DataConnectorRegistryTest {

	public static class TestConnector implements IDataConnector {
	}

	private static final String POINT = "com.ibm.team.workitem.service.dataConnector";

	/** Adds a plugin.xml to the default registry, creating that registry (with no access keys) if there is none. */
	static IExtensionRegistry contribute(String name, String xml) throws Exception {
		synchronized (RegistryFactory.class) {
			if (RegistryFactory.getRegistry() == null) {
				IExtensionRegistry created = RegistryFactory.createRegistry(null, null, null);
				RegistryFactory.setDefaultRegistryProvider(() -> created);
			}
		}
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry.getExtensionPoint(POINT) == null)
			registry.addContribution(new ByteArrayInputStream("<plugin><extension-point id=\"dataConnector\" name=\"dataConnector\"/></plugin>".getBytes(StandardCharsets.UTF_8)),
					new RegistryContributor("com.ibm.team.workitem.service", "com.ibm.team.workitem.service", null, null), false, null, null, null);
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new RegistryContributor(name, name, null, null), false, null, null, null);
		return registry;
	}

	private static String connector(String id, String implementation) {
		return "<extension id=\"" + id + "\" point=\"" + POINT + "\"><dataConnector id=\"" + id + "\"><extensionService implementationClass=\"" + implementation
				+ "\"/></dataConnector></extension>";
	}

	@Test
	public void connectorsComeFromTheDataConnectorExtensionPoint() throws Exception {
		IExtensionRegistry registry = contribute("test.connectors", "<plugin>" + connector("ok", TestConnector.class.getName()) + connector("broken", "test.NoSuchConnector")
				+ "<extension point=\"" + POINT + "\"><dataConnector id=\"empty\"/></extension></plugin>");
		DataConnectorRegistry connectors = DataConnectorRegistry.getInstance();
		await(() -> connectors.getConnector("ok") != null);

		IDataConnector connector = connectors.getConnector("ok");
		assertTrue(connector instanceof TestConnector);
		assertSame(connector, connectors.getConnector("ok"));
		assertNull(connectors.getConnector("broken"));
		assertNull(connectors.getConnector("empty"));
		assertNull(connectors.getConnector("unknown"));
		assertNull(connectors.getConnector(null));

		registry.removeExtension(registry.getExtension("test.connectors.ok"), null);
		await(() -> connectors.getConnector("ok") == null);
		contribute("test.later", "<plugin>" + connector("ok", TestConnector.class.getName()) + "</plugin>");
		await(() -> connectors.getConnector("ok") != null);
	}

	/** The registry tells its listeners of changes on its own thread. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}
}
