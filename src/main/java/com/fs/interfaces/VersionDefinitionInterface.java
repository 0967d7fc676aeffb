/*
 * Contract for an object that reports a version string and a definition text.
 */
package com.fs.interfaces;

public interface VersionDefinitionInterface {

	public String fetchDefinition();

	public String fetchVersion();
}
