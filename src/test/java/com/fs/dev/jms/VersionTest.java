/*
 * Checks that the version and definition texts of the Version classes in both the jms and que
 * packages contain their expected release mark and change note.
 */
package com.fs.dev.jms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class VersionTest {

	@Test
	public void versionsOfTheJmsAndQuePackages() {
		assertTrue(new Version().fetchVersion().contains("FS-20160303-161616"));
		assertTrue(new Version().fetchDefinition().contains("Refactor QueueConsume to QueueResponse"));
		assertTrue(new com.fs.dev.que.Version().fetchVersion().contains("FS-20121001-140404"));
		assertTrue(new com.fs.dev.que.Version().fetchDefinition().contains("renew queue connection"));
	}
}
