package com.fs.bean.util;

public class BeanUtility {
	private BeanUtility() {
	}

	/**
	 * escapes a text so that it can stand inside an XML element.
	 */
	public static String preserveXML(String text) {
		if (text == null) return null;
		StringBuffer buf = new StringBuffer();
		for (int i = 0, isz = text.length(); i < isz; i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
