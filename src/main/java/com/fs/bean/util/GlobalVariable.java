package com.fs.bean.util;

/**
 * global settings, taken from the Java system properties (-DNAME=value).
 */
public class GlobalVariable {
	private GlobalVariable() {
	}

	public static Object getVariable(String name) {
		return System.getProperty(name);
	}

	public static String getEncoding() {
		String encoding = (String) getVariable("ENCODING");
		return (encoding == null) ? "UTF-8" : encoding;
	}
}
