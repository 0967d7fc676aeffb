/*
 * Checks QueueConfig's static settings. Reloading from in-memory XML gives parameter strings and
 * service lists, which can be read back under any letter case. Setting INTERNAL_RELOAD to true
 * makes reads come from the configuration file again.
 */
package com.fs.dev.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class QueueConfigTest {

	@Test
	public void reloadReadsParametersAndServiceListsWhateverTheirCase() throws Exception {
		// Each service's list holds its inner naming attributes in document order; the XML comment
		// inside single_test adds no entry.
		String xml = "<queue><parameters><QPORT_TEST>61616</QPORT_TEST><QHA>((tcp://a:1,tcp://b:2))</QHA></parameters>"
				+ "<service name='listTest'><service naming='jms://h:1/Q1'/><service naming='jms://h:1/Q2'/></service>"
				+ "<service name='single_test'><!-- queue= * --><service naming='Q3'/></service></queue>";
		QueueConfig.reload(new ByteArrayInputStream(xml.getBytes("UTF-8")));

		assertEquals("61616", QueueConfig.getConfig("qport_test"));
		assertEquals("((tcp://a:1,tcp://b:2))", QueueConfig.getConfig("QHA"));
		assertEquals(Arrays.asList("jms://h:1/Q1", "jms://h:1/Q2"), QueueConfig.getConfig("listTest"));
		assertEquals(Arrays.asList("Q3"), QueueConfig.getConfig("SINGLE_TEST"));
	}

	@Test
	public void internalReloadTrueReloadsTheFile() throws Exception {
		// While INTERNAL_RELOAD is true, the read returns the file's QDEFAULT rather than the
		// value set here; the finally resets it so later reads use in-memory values again.
		QueueConfig.setConfig("QDEFAULT", "changed");
		QueueConfig.setConfig("INTERNAL_RELOAD", "true");
		try {
			assertEquals("jms://localhost:61616/TEST.QUEUE", QueueConfig.getConfig("QDEFAULT"));
		} finally {
			QueueConfig.setConfig("INTERNAL_RELOAD", "false");
		}
		QueueConfig.setConfig("QDEFAULT", "changed");
		assertEquals("changed", QueueConfig.getConfig("QDEFAULT"));
	}
}
