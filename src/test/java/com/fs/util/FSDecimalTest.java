/*
 * Checks FSDecimal arithmetic, rounding modes, comparisons, locale parsing and formatting, and the
 * overflow and divide-by-zero errors. The locale is fixed to US once for the class, so parsing and
 * format() give the same results on any machine. Every value check goes through assertValue, which
 * rebuilds a BigDecimal from the raw long and its scale and compares numerically. As the
 * expectations show, the AndRound, AndTruncate and AndRaise variants keep the receiver's number of
 * decimals, while plain divide yields five.
 */
package com.fs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class FSDecimalTest {

	@BeforeAll
	public static void englishLocale() {
		// FSDecimal parses in the default locale, and format() takes user.language and user.region
		Locale.setDefault(Locale.US);
		System.setProperty("user.language", "en");
		System.setProperty("user.region", "US");
	}

	private static void assertValue(String expected, FSDecimal actual) throws Throwable {
		// BigDecimal.valueOf(unscaled, scale) places the decimal point: for example 375000 with
		// scale 5 gives 3.75000.
		BigDecimal value = BigDecimal.valueOf(actual.getDecimalValueForRestrictedUse(), actual.scaleFactor());
		// compareTo ignores scale, so 3.75000 matches "3.75"; equals would not match it.
		assertEquals(0, new BigDecimal(expected).compareTo(value), expected + " but was " + value);
	}

	@Test
	public void addSubtractMultiplyDivideWithRoundTruncateAndRaise() throws Throwable {
		assertValue("3.75", new FSDecimal("1.5").add("2.25"));
		assertValue("-0.75", new FSDecimal("1.5").subtract("2.25"));
		assertValue("-3.375", new FSDecimal("1.5").multiply("-2.25"));
		assertValue("3.33333", new FSDecimal("10").divide("3"));
		assertValue("-3.33333", new FSDecimal("-10").divide("3"));

		// 2.5 × 1.11111 = 2.777775 at six decimals: rounding gives 2.77778, truncating gives
		// 2.77777, and raising -2.777775 gives -2.77778, away from zero.
		assertValue("2.77778", new FSDecimal("2.5").multiplyAndRound("1.11111"));
		assertValue("2.77777", new FSDecimal("2.5").multiplyAndTruncate("1.11111"));
		assertValue("-2.77778", new FSDecimal("-2.5").multiplyAndRaise("1.11111"));
		// -10 / 3 = -3.333… kept at the receiver's scale 0: round and truncate give -3, and raise
		// goes away from zero to -4.
		assertValue("-3", new FSDecimal("-10").divideAndRound("3"));
		assertValue("-3", new FSDecimal("-10").divideAndTruncate("3"));
		assertValue("-4", new FSDecimal("-10").divideAndRaise("3"));
		// 1.00 has scale 2, so 0.030303… is raised to 0.04.
		assertValue("0.04", new FSDecimal("1.00").divideAndRaise("33"));
		assertValue("5", new FSDecimal("10").divideAndRaise("2"));
		assertValue("1.00002", new FSDecimal("1.00001").addToAndRound("0.000005"));
		// 1 - 0.000005 = 0.999995 at the receiver's scale 0: truncating gives 0 and raising gives
		// 1.
		assertValue("0", new FSDecimal("1").subtractByAndTruncate("0.000005"));
		assertValue("1", new FSDecimal("1").subtractByAndRaise("0.000005"));
		assertValue("-1", new FSDecimal("0").addToAndRaise("-0.5"));
	}

	@Test
	public void comparisons() throws Throwable {
		assertTrue(new FSDecimal("1.2").greater("1.19"));
		assertFalse(new FSDecimal("1.2").less("1.19"));
		assertTrue(new FSDecimal("2").greaterEqual("2.0"));
		assertFalse(new FSDecimal("2").lessEqual("1.99"));
		assertTrue(new FSDecimal("-0.00001").lessThanZero());
		assertTrue(new FSDecimal("0.000").isZero());
		// Equality and hashCode ignore trailing zeros, as BigDecimal.compareTo does but
		// BigDecimal.equals does not.
		assertEquals(new FSDecimal("1.2"), new FSDecimal("1.20"));
		assertEquals(new FSDecimal("1").hashCode(), new FSDecimal("1.0").hashCode());
	}

	@Test
	public void roundTruncateAndRaiseToAScaleAgreeWithBigDecimal() throws Throwable {
		// The list covers exact halves on both signs, tiny values that vanish at low scales, and
		// 99.995, which HALF_UP at scale 2 carries to 100.00.
		String[] values = { "-2.5", "-2.345", "-0.5", "-0.001", "-0.00001", "0", "0.00001", "0.5", "1.23456", "2.5", "99.995" };
		for (String v : values) {
			for (int scale = 0; scale < 5; scale++) {
				FSDecimal rounded = new FSDecimal(v);
				rounded.round(scale);
				// The references are HALF_UP for round, DOWN for truncate and UP for raise; for
				// -2.5 at scale 0 they give -3, -2 and -3.
				assertValue(new BigDecimal(v).setScale(scale, RoundingMode.HALF_UP).toString(), rounded);
				FSDecimal truncated = new FSDecimal(v);
				truncated.truncate(scale);
				assertValue(new BigDecimal(v).setScale(scale, RoundingMode.DOWN).toString(), truncated);
				FSDecimal raised = new FSDecimal(v);
				raised.raise(scale);
				assertValue(new BigDecimal(v).setScale(scale, RoundingMode.UP).toString(), raised);
			}
		}
	}

	@Test
	public void parseAndFormatByLocale() throws Throwable {
		assertValue("1234.5", new FSDecimal("1.234,5", Locale.GERMANY));
		assertValue("1234.5", new FSDecimal("1,234.5"));
		assertValue("0.5", new FSDecimal(".5"));
		// A leading plus sign must be rejected, not parsed as 5.
		assertThrows(Exception.class, () -> new FSDecimal("+5"));
		assertEquals("-1,234.5", new FSDecimal("-1234.5").format());
		assertEquals("-0.5", new FSDecimal("-0.5").format());
		assertEquals("1.234,5", new FSDecimal("1234.5").format("de_DE"));
		assertEquals("-0,001", new FSDecimal("-0.001").format("de_DE"));
		assertEquals("0.5", new FSDecimal("0.5").format("en_US"));
		assertEquals("-0.5", new FSDecimal("-0.5").format(NumberFormat.getInstance(Locale.US)));
		assertEquals("-1,234.5", new FSDecimal("-1234.5").format(NumberFormat.getInstance(Locale.US)));
	}

	@Test
	public void overflowAndDivideByZeroAreReported() throws Throwable {
		// 2^32 × (2^32 + 1) exceeds the long range, so the product must be reported rather than
		// wrap around.
		Throwable product = assertThrows(Exception.class, () -> new FSDecimal("4294967296").multiply(new FSDecimal("4294967297")));
		assertTrue(product.getMessage().startsWith("MSG_DEC_OVERFLOW_EXCEPTION"));
		// Dividing by 0.01 multiplies by 100, giving 18446744073709551600, beyond Long.MAX_VALUE.
		Throwable quotient = assertThrows(Exception.class, () -> new FSDecimal("184467440737095516").divide(new FSDecimal("0.01")));
		assertTrue(quotient.getMessage().startsWith("MSG_DEC_OVERFLOW_EXCEPTION"));
		// 10^18 is below Long.MAX_VALUE as a plain integer, yet the sum must still be reported as
		// an overflow.
		Throwable sum = assertThrows(Exception.class, () -> new FSDecimal("999999999999999999").add("1"));
		assertTrue(sum.getMessage().startsWith("MSG_DEC_OVERFLOW_EXCEPTION"));
		Throwable zero = assertThrows(Exception.class, () -> new FSDecimal("1").divide("0"));
		assertTrue(zero.getMessage().startsWith("MSG_DEC_DIVIDE_BY_ZERO"));
		// A large product that stays in range keeps five decimals: the exact 15241604.799573
		// becomes 15241604.79957.
		assertValue("15241604.79957", new FSDecimal("1.23457").multiply(new FSDecimal("12345678.9")));
	}
}
