/*
 * Turns character references back into characters, leaving as it is any '&' that starts no
 * recognised reference.
 */
package com.fs.util;

public class FSString {
	private FSString() {
	}

	/**
	 * decodes the HTML character references of a text field (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;#NNN; &amp;#xHH;).
	 */
	public static String decodeStrInTextfield(String text) {
		if (text == null) return null;
		StringBuffer buf = new StringBuffer();
		int i = 0, isz = text.length();
		while (i < isz) {
			char c = text.charAt(i);
			// A reference runs from '&' to the next ';'. For example, "&#65;" gives ref "#65" and
			// the character 'A', while "&foo;" or an '&' with no ';' keeps the '&' and scans on
			// from the next character.
			int end = (c == '&') ? text.indexOf(';', i) : -1;
			String ref = (end > i) ? text.substring(i + 1, end) : null;
			String value = null;
			if ("amp".equals(ref)) value = "&";
			else if ("lt".equals(ref)) value = "<";
			else if ("gt".equals(ref)) value = ">";
			else if ("quot".equals(ref)) value = "\"";
			else if (ref != null && ref.startsWith("#")) {
				try {
					boolean hex = ref.startsWith("#x") || ref.startsWith("#X");
					value = new String(Character.toChars(Integer.parseInt(ref.substring(hex ? 2 : 1), hex ? 16 : 10)));
				} catch (Exception ex) {
					// A bad number or code point, as in "&#zz;", leaves the text literal.
					value = null;
				}
			}
			if (value != null) {
				buf.append(value);
				i = end + 1;
			} else {
				buf.append(c);
				i++;
			}
		}
		return buf.toString();
	}
}
