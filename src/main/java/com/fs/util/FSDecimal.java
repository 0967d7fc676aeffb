/*
 * A fixed-point decimal number held as a long unscaled value plus a byte scale, so the number is
 * ivValue divided by 10 to the power ivScale, with arithmetic, comparison, parsing and formatting
 * built on that pair. Each operation comes in two kinds: methods like add, multiply and divide
 * copy this object and write the result into the copy, while the To/By forms write into this
 * object. The AndRound, AndRaise and AndTruncate forms run the raw operation and then bring the
 * result back to a target scale through roundInPlace, raiseInPlace or truncateInPlace. String
 * arguments are parsed by string2FSDecimal, and overflow checks keep values within 18 digits,
 * throwing an Exception whose message starts with a MSG_DEC key. The static cachedMaximumScale is
 * shared by every instance and caps the scales chosen by initialize, divide, multiply and the
 * public rescaling methods.
 */
package com.fs.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * For example, ivValue 12345 with ivScale 2 stands for 123.45, and 12345 with ivScale -1 stands
 * for 123450.
 */
public class FSDecimal implements Serializable {
	
	//------------------------------------------------------------------------------
	protected static long[] ivScaleFactor = {
		1,
		10,
		100,
		1000,
		10_000,
		100_000,
		1_000_000,
		10_000_000,
		100_000_000,
		1_000_000_000,
		10_000_000_000L,
		100_000_000_000L,
		1_000_000_000_000L,
		10_000_000_000_000L,
		100_000_000_000_000L,
		1_000_000_000_000_000L,
		10_000_000_000_000_000L,
		100_000_000_000_000_000L,
		1_000_000_000_000_000_000L};
	/**
	 * The twenty characters of Long.MIN_VALUE, which privLong copies whole because negating that
	 * value overflows back to itself.
	 */
	private static final char[] charMinLong = {'-','9','2','2','3','3','7','2','0','3','6','8','5','4','7','7','5','8','0','8'};
	//-----------------------------------------------------------------------------

	protected long ivValue;
	/**
	 * format, getCompareValue, isOne and toStringNoLocale index ivScaleFactor by ivScale, so they
	 * need a scale from 0 to 18; negative scales arise inside multiply and divide after trailing
	 * zeros are stripped.
	 */
	protected byte ivScale;  // in effect, is the position of the decimal point
							 // (scanning from right to left) within the
							 // unscaled value. Note, this can be 0
							 // or negative.
	protected static byte cachedMaximumScale = 5;
	
	/**
	 * The fields keep their Java defaults, so the new object is 0 at scale 0.
	 */
	public FSDecimal() { 
	   // default constructor
	}

	/**
	 * Delegates to initialize(double), which picks the scale from the double's digits and rounds
	 * it down to the maximum scale if needed.
	 */
	public FSDecimal(double d) throws Throwable {
		initialize(d);
	}

	/**
	 * The requested scale is capped at the maximum scale, and a negative scale is rejected by
	 * initialize.
	 */
	public FSDecimal(double d, int scaleFactor) throws Throwable {
		initialize(d, scaleFactor);
	}
	 
	/**
	 * The value is taken as an integer at scale 0.
	 */
	public FSDecimal(long l) throws Throwable {
      initialize(l);
	}

	/**
	 * The long is treated as the integral value, so 7 with scale 2 becomes 700 at scale 2, i.e.
	 * 7.00.
	 */
	public FSDecimal(long l, int scaleFactor) throws Throwable {
      initialize(l, scaleFactor);
	}

	/**
	 * Copies value and scale exactly through setEqual, without applying the maximum scale; many
	 * methods use such a copy only as a holder whose contents string2FSDecimal then replaces.
	 */
	public FSDecimal(FSDecimal d) throws Throwable {
      setEqual(d);
	}

	/**
	 * The string is trimmed and parsed with the locale from the user.language and user.region
	 * system properties.
	 */
	public FSDecimal(String s) throws Throwable {
		initialize(s);
	}

	public FSDecimal(String s, int scaleFactor) throws Throwable {
		initialize(s,scaleFactor);
	}

	/**
	 * Parses with the given locale and forces the result to the given scale, capped at the
	 * maximum.
	 */
	public FSDecimal(String s, int scaleFactor, Locale loc) throws Throwable {
		initialize(s,scaleFactor,loc);
	}

	public FSDecimal(String s, Locale loc) throws Throwable {
		initialize(s,loc);
	}

	//------------------------------------------------------------------------------
	public FSDecimal abs() throws Throwable {
		// Works on a copy so this object is left unchanged.
		FSDecimal newFSDecimal = new FSDecimal(this);
		newFSDecimal.absOf();
		return newFSDecimal;
	}
	//------------------------------------------------------------------------------
	public FSDecimal absOf() throws Throwable {
		// Only the sign of the value changes; the scale is kept.
		resetInternalValue((ivValue>=0) ? ivValue : -ivValue, ivScale);
		return this;
	}

	//------------------------------------------------------------------------------
	public FSDecimal add(FSDecimal summand) throws Throwable {
		// The copy only provides the result object; adjustScaleAndAdd overwrites both its value
		// and its scale.
		FSDecimal sum = new FSDecimal(this);
		return adjustScaleAndAdd(summand, this, sum, true);
	}

	//------------------------------------------------------------------------------
	public FSDecimal add(String summand) throws Throwable {
		// The copy of this is just a holder: string2FSDecimal replaces its value and scale with
		// the parsed summand.
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(summand,other);
		FSDecimal sum = new FSDecimal(this);
		return adjustScaleAndAdd(other, this, sum, true);
	}

	//------------------------------------------------------------------------------
	public FSDecimal addTo(FSDecimal summand)  throws Throwable
	{
		// This object is both operand and result, which works because adjustScaleAndAdd reads both
		// operands into locals before it writes the result.
		return adjustScaleAndAdd(summand, this, this, true);
	}

	//------------------------------------------------------------------------------
	public FSDecimal addTo(String summand)  throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(summand,other);
		return adjustScaleAndAdd(other, this, this, true);
	}

	//------------------------------------------------------------------------------
	public FSDecimal addToAndRaise(FSDecimal summand)  throws Throwable {
		// The scale is saved first because the add leaves this object at the larger of the two
		// scales; for example 1.2 plus 0.01 gives 1.21 at scale 2, and raising back to scale 1
		// gives 1.3.
		byte oldScale  = ivScale;
		// Passing false skips the 18-digit check and the maximum-scale rounding, so raiseInPlace
		// sees the exact sum and does its own digit check.
		adjustScaleAndAdd(summand, this, this, false);
		raiseInPlace(this, oldScale);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal addToAndRaise(String summand)  throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(summand,other);
		byte oldScale  = ivScale;
		adjustScaleAndAdd(other, this, this, false);
		raiseInPlace(this, oldScale);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal addToAndRound(FSDecimal summand)  throws Throwable {
		// For example 1.2 plus 0.05 gives 1.25 at scale 2; rounding back to scale 1 looks at the
		// dropped digit 5 and gives 1.3.
		byte oldScale  = ivScale;
		adjustScaleAndAdd(summand, this, this, false);
		roundInPlace(this, oldScale);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal addToAndRound(String summand)  throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(summand,other);
		byte oldScale  = ivScale;
		adjustScaleAndAdd(other, this, this, false);
		roundInPlace(this, oldScale);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal addToAndTruncate(FSDecimal summand)  throws Throwable {
		// For example 1.2 plus 0.09 gives 1.29 at scale 2, and truncating back to scale 1 drops
		// the 9 to give 1.2.
		byte oldScale  = ivScale;
		adjustScaleAndAdd(summand, this, this, false);
		truncateInPlace(this, oldScale);
		return this;
	}

	//------------------------------------------------------------------------------
	public FSDecimal addToAndTruncate(String summand) throws Throwable  {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(summand,other);
		byte oldScale  = ivScale;
		adjustScaleAndAdd(other, this, this, false);
		truncateInPlace(this, oldScale); 
		return this;
	}

	//------------------------------------------------------------------------------
	private FSDecimal adjustScaleAndAdd(
			FSDecimal a, FSDecimal b, FSDecimal result, boolean check18Digits) 
	throws Throwable {
		// Aligns both operands to the larger scale by multiplying the value with the smaller scale
		// by 10 to the difference; for example 1.5 (15, scale 1) plus 0.25 (25, scale 2) becomes
		// 150 plus 25, i.e. 175 at scale 2 = 1.75.
		byte as = (byte)a.scaleFactor();
		byte bs = (byte)b.scaleFactor();
		long  av = a.getDecimalValueForRestrictedUse();
		long  bv = b.getDecimalValueForRestrictedUse();
		long  sum=0;
		long scaled=0;
		long scaleFact = 0;
		if (bs > as) {
			// The scale difference indexes ivScaleFactor, which has entries for 0 through 18, so
			// operand scales must differ by at most 18.
			scaleFact = ivScaleFactor[bs - as];
			scaled = av * scaleFact;
			// A wrapped multiplication no longer divides back to the original value, which is how
			// overflow of the scaled operand is detected.
			if (scaled/scaleFact != av) {
				// overflow occurred
				String errMsg = "result (1) of adding " + a.toString() + " and " + b.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);
			}
			// The sum is at b's scale, so the result scale is then taken from b.
			sum = scaled + bv;
			if (sum - scaled != bv) {
				// overflow occurred
				String errMsg = "result (2) of adding " + a.toString() + " and " + b.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);
			}
			as = bs;
		} else if (as > bs) {
			scaleFact = ivScaleFactor[as - bs];
			scaled = bv * scaleFact;
			if (scaled/scaleFact != bv) {
				// overflow occurred
				String errMsg = "result (3) of adding " + a.toString() + " and " + b.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);
			}
			sum = av + scaled;
			if (sum - scaled != av) {
				// overflow occurred
				String errMsg = "result (4) of adding " + a.toString() + " and " + b.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);
			}
		} else {
			// scales are identical, do the add
			sum = av + bv;
			if (sum - bv != av) {
				// overflow occurred
				String errMsg = "result (5) of adding " + a.toString() + " and " + b.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);
			}
		}

		// Plain add and addTo pass true: they reject sums wider than 18 digits and round the scale
		// down to the maximum scale; the And-forms pass false and rescale afterwards.
		if (check18Digits) {
			if (totalDigits(sum) > 18 ) {
				// overflow occurred
				String errMsg = "result (6) of adding " + a.toString() + " and " + b.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);
			}
			// Rounds only when the sum's scale exceeds the maximum scale; smaller scales are kept.
			result.resetInternalValueAndCheckScale(sum, as);
		} else {
			result.resetInternalValue(sum, as);
		}
		return result;
	}

	//------------------------------------------------------------------------------
	private FSDecimal adjustScaleAndDivide(
		FSDecimal a,
		FSDecimal b,
		FSDecimal result,
		int desiredScale,
		boolean softFail) throws Throwable {

		// Computes a divided by b with the quotient kept to desiredScale fractional digits (or
		// more, on the power-of-ten path), trying two long-based paths before falling back to
		// BigDecimal.
		long  av = a.getDecimalValueForRestrictedUse();
		long  bv = b.getDecimalValueForRestrictedUse();
		// The zero check comes before trailing-zero stripping because the stripping loops stop
		// only at a nonzero value.
		if (bv == 0) {
			throw new Exception("MSG_DEC_DIVIDE_BY_ZERO " + a.toString());
		}
		byte as = (byte)a.scaleFactor();
		byte bs = (byte)b.scaleFactor();
		
		// perform 'optimizations' in order to cut-back
		// scales to reduce number of digits needed
		
		// astatus and bstatus indicate if they've reached non-
		// zero digits working from right to left
		boolean astatus = false;
		// Stripping trailing zeros keeps the numeric value but lowers the scale, possibly below
		// zero; for example 1200 at scale 0 becomes 12 at scale -2, which leaves fewer digits to
		// align later.
		while (!astatus && av != 0) {
			if (av % 10 == 0) {
				av /= 10;
				as--;
			} else {
				astatus = true;
			}
		}
		boolean bstatus = false;
		while (!bstatus && bv != 0) {
			if (bv % 10 == 0) {
				bv /= 10;
				bs--;
			} else {
				bstatus = true;
			}
		}

		// perform overflow check if needed
		boolean needSoftFail = false;
		// divResultOverflow reports whether aligning the scales would need more than 18 digits;
		// divide and divideBy pass softFail true and go to BigDecimal instead of failing, while
		// the other callers get the overflow exception.
		if (divResultOverflow(av, as, bv, bs, desiredScale)) {
			if (!softFail) {
				// overflow occurred
				String errMsg = "result of " + a.toString() + " / " + b.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);
			}
			needSoftFail = true;
		}

		// divideByPowerOfTen only moves the scale, so it keeps every digit of av; divideUsingLong
		// truncates the quotient at desiredScale.
		if (!needSoftFail) {  
			// check if divisor is a 'power-of-ten' or it qualifies for a simple
			// algorithm using 'long' arithmetic. Using 'long' is a lot
			// faster than using BigDecimal. Check can only be done if a
			// soft-failure will not occur.  
			if (divideByPowerOfTen(av, as, bv, bs, result)) {
				return result;
			} else if (divideUsingLong(av, as, bv, bs, result, desiredScale)) {
				return result;
			}
		}
		
		// use BigDecimal's divide algorithm.  if needSoftFail is
		// true, we can only do our best to calc without failing,
		// since an overflow will occur
		BigDecimal aa = BigDecimal.valueOf(av);
		// movePointLeft turns each long and scale back into its true value, moving right when the
		// stripped scale is negative.
		aa = aa.movePointLeft(as);
		BigDecimal bb = BigDecimal.valueOf(bv);
		bb = bb.movePointLeft(bs);
		// ROUND_DOWN truncates toward zero at desiredScale, which is why rounding callers ask for
		// one digit more than they keep.
		aa = aa.divide(bb, desiredScale,BigDecimal.ROUND_DOWN); // result's scale is last one
		// Precision minus scale counts the integral digits, e.g. 123.4567 has precision 7 and
		// scale 4, so 3; for 0.05 it is negative and clamps to 0.
		byte curDigits = (byte)Math.max(0, aa.precision() - aa.scale());
		
		// integral part of the result must fit in 18 digits
		if (curDigits > 18){
			// overflow occurred
			String errMsg = "result of " + a.toString() + " / " + b.toString() +
				" has " + curDigits + " digits on Right-Hand-Side of decimal point";
			throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
		}
		

		// The quotient is stored with 18 digit positions in total, so 3 integral digits give scale
		// 15; longValue drops anything past that, and callers then round, raise or truncate down
		// to their own scale.
		int numToMoveRight = 18 - curDigits;
		aa = aa.movePointRight(numToMoveRight);
		result.resetInternalValue(aa.longValue(), (byte)numToMoveRight);
		return result;
	}
	//------------------------------------------------------------------------------
	private FSDecimal adjustScaleAndSubtract(
			FSDecimal a, FSDecimal b, FSDecimal result, boolean check18Digits) 
	throws Throwable {
		// Same alignment as adjustScaleAndAdd but subtracts b from a; for example 2.5 minus 0.25
		// becomes 250 minus 25, i.e. 225 at scale 2 = 2.25.
		byte as = (byte)a.scaleFactor();
		byte bs = (byte)b.scaleFactor();
		long  av = a.getDecimalValueForRestrictedUse();
		long  bv = b.getDecimalValueForRestrictedUse();
		long  diff=0;
		long scaled=0;
		long scaleFact = 0;
		if (bs > as) {
			scaleFact = ivScaleFactor[bs - as];
			scaled = av * scaleFact;
			if (scaled/scaleFact != av) {
				// overflow occurred
				String errMsg = "result (1) of subtracting " + b.toString() + " from " + a.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
			}
			// The difference is at b's scale, so the result scale is then taken from b.
			diff = scaled - bv;
			if (diff + bv != scaled) {
				// overflow occurred
				String errMsg = "result (2) of subtracting " + b.toString() + " from " + a.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
			}
			as = bs;
		} else if (as > bs) {
			scaleFact = ivScaleFactor[as - bs];
			scaled = bv * scaleFact;
			if (scaled/scaleFact != bv) {
				// overflow occurred
				String errMsg = "result (3) of subtracting " + b.toString() + " from " + a.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
			}
			diff = av - scaled;
			if (diff + scaled != av) {
				// overflow occurred
				String errMsg = "result (4) of subtracting " + b.toString() + " from " + a.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
			}
		} else {
			// scales are identical, do the subtract
			diff = av - bv;
			if (diff + bv != av) {
				// overflow occurred
				String errMsg = "result (5) of subtracting " + b.toString() + " from " + a.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
			}
		}

		// As in addition, only subtract and subtractBy check the 18-digit limit here; the
		// And-forms rescale afterwards.
		if (check18Digits) {
			if (totalDigits(diff) > 18) {
				// overflow occurred
				String errMsg = "result (6) of subtracting " + b.toString() + " from " + a.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
			}
			result.resetInternalValueAndCheckScale(diff, as);
		} else {
			result.resetInternalValue(diff, as);
		}
		return result;
	}
	//------------------------------------------------------------------------------
	public void assign(long aLong) throws Throwable{
		// Unlike the other assign forms, this one sets the scale to 0 instead of keeping the
		// current scale.
		ivValue = aLong; // this will be an integral number
		ivScale = 0;
	}
	//------------------------------------------------------------------------------
	public void assign(FSDecimal newValue) throws Throwable {
		// This object's scale is the target: the new value is loaded at its own scale and then
		// rounded to the saved scale, so with scale 2 assigning 1.237 (1237, scale 3) gives 124,
		// i.e. 1.24.
		byte thisScale  = ivScale; // save this FSDecimal's scale for later
		ivValue = newValue.getDecimalValueForRestrictedUse();
		ivScale = (byte)newValue.scaleFactor();
		// round the ivValue (taking into account cs and ds),
		ivValue = round(ivValue, ivScale, thisScale);
		// reset current scale
    ivScale = thisScale;
	}
	//------------------------------------------------------------------------------
	public void assign(String value) throws Throwable {
		// Parsing replaces the scale, so the old scale is saved first and the parsed value is
		// rounded back to it.
		byte thisScale  = ivScale;
		string2FSDecimal(value,this);
		roundInPlace(this,thisScale);
	}
	//------------------------------------------------------------------------------
	public void assignAndRaise(FSDecimal newValue) throws Throwable {
		// Like assign, but any nonzero dropped digit moves the kept value away from zero, so 1.231
		// assigned at scale 2 becomes 1.24.
		byte thisScale  = ivScale; // save this FSDecimal's scale for later
		ivValue = newValue.getDecimalValueForRestrictedUse();
		ivScale = (byte)newValue.scaleFactor();
		// raise the ivValue (taking into account cs and ds),
		ivValue = raise(ivValue, ivScale, thisScale);
		// reset current scale
    ivScale = thisScale;
	}
	//------------------------------------------------------------------------------
	public void assignAndRaise(String value) throws Throwable {
		byte thisScale  = ivScale;
		string2FSDecimal(value,this);
		raiseInPlace(this,thisScale);
	}

	//------------------------------------------------------------------------------
	public void assignAndTruncate(FSDecimal newValue) throws Throwable {
		// Like assign, but dropped digits are simply cut off, so 1.239 assigned at scale 2 becomes
		// 1.23.
		byte thisScale  = ivScale; // save this FSDecimal's scale for later
		ivValue = newValue.getDecimalValueForRestrictedUse();
		ivScale = (byte)newValue.scaleFactor();
		// truncate the ivValue (taking into account cs and ds),
		ivValue = truncate(ivValue, ivScale, thisScale);
		// reset current scale 
    ivScale = thisScale;
	}

	//------------------------------------------------------------------------------
	public void assignAndTruncate(String value) throws Throwable {
		byte thisScale  = ivScale;
		string2FSDecimal(value,this);
		truncateInPlace(this,thisScale);
	}

	//------------------------------------------------------------------------------
	private byte calcScaleFromDouble(double dbl) throws Throwable {
		// Picks how many fractional digits of a double to keep so that integral plus fractional
		// digits stay within 18.
		byte count=0;
		byte lhsCount=0;
		// The cast truncates toward zero, so lhs is the integral part of the double.
		long lhs = (long)dbl;
		byte totalLhs = totalDigits(lhs);
		// Eighteen integral digits leave no room for a fraction, so the scale is 0.
		if (totalLhs == 18) {
			return count;
		} else if (totalLhs > 18) {
			// overflow occurred
			String errMsg = Double.toString(dbl) ;
			throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
		}
			
		// scenario 1:  lhs = value preceding the decimal point
		// scenario 2:  lhs = 0, example:  dbl = 0.01234567890123456789
		DecimalFormat df = new DecimalFormat();
		// The US instance makes '.' the separator, which the indexOf call below depends on.
		df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		// The pattern prints at least one and at most 19 fractional digits with no grouping, so
		// the text always contains a '.'.
		df.applyPattern("0.0##################");
		String doubleVal = df.format(dbl);

		// count in rhs, excluding the '.'
		count = (byte)(doubleVal.substring(doubleVal.indexOf(".")).length() - 1);
		while (lhs>0){
			lhs=lhs/10;
			lhsCount++;
		}
		// When integral and fractional digits together exceed 18, the fraction is shortened by the
		// excess; for example 10 integral digits and 12 fractional digits give 22, so the scale
		// becomes 12 - 4 = 8.
		byte sum = (byte)(count + lhsCount);
		if (sum <= 18){
			return count;
		}else{
			// e.g. 12345678901234567 (17 digits) and we know that there is at
			// least one number  after the decimal point (i.e. > .1,.2,...,.9).
			// there can only be one digit after the decimal point (i.e. scale=1)
			return (byte)( count -(sum-18));
		}
	}
	//------------------------------------------------------------------------------
	public FSDecimal changeSign() throws Throwable {
		// Returns a negated copy with the same scale and leaves this object unchanged.
		FSDecimal newDecimal = new FSDecimal(this);
		newDecimal.resetInternalValue(-ivValue, ivScale);
		return newDecimal;
	}
	//------------------------------------------------------------------------------
	public void changeSignOf() throws Throwable {
		// Negates in place; the scale is unchanged.
		ivValue = -ivValue;
	}
	//------------------------------------------------------------------------------
	public FSDecimal divide(FSDecimal denominator) throws Throwable {
		// The quotient's scale comes from the shared maximum scale, not from the operands' scales.
		byte max = getMaximumScale();
		FSDecimal result = new FSDecimal(this);
		// One extra digit is computed for rounding: with maximum scale 5, 1 / 3 goes through
		// divideUsingLong as 1000000 / 3 = 333333 at scale 6, and rounding to scale 5 gives
		// 0.33333.
		adjustScaleAndDivide(this, denominator, result, max+1, true);
		// Rounds down to the maximum scale, or, when the quotient has fewer fractional digits,
		// pads with zeros only as far as 18 digits allow.
		roundInPlaceWithSoftFailure(result,max);
		return result;
	}
	//------------------------------------------------------------------------------
	public FSDecimal divide(String denominator) throws Throwable {

		FSDecimal denom = new FSDecimal(this);
		string2FSDecimal(denominator,denom);
		byte max = getMaximumScale();
		FSDecimal result = new FSDecimal(this);
		adjustScaleAndDivide(this, denom, result, max+1, true);
		roundInPlaceWithSoftFailure(result,max);
		return result;
	}

	//------------------------------------------------------------------------------
	public FSDecimal divideAndRaise(FSDecimal denominator) throws Throwable {
		// The target scale is the larger of this object's and the denominator's scales.
		byte  other = (byte)denominator.scaleFactor();
		byte calcScale = (other <= ivScale ? ivScale : other);
		FSDecimal result = new FSDecimal(this);
		// The extra digit at calcScale+1 is what the raise step inspects when deciding whether to
		// move the quotient up.
		adjustScaleAndDivide(this, denominator, result, calcScale+1, false);
		// For example 1 / 11 at target scale 0 is computed as 0.0; since 0.0 times 11 is not 1,
		// the last digit is bumped to 0.1, and raising that to scale 0 gives 1 instead of 0.
		raiseDroppedDigits(result, denominator);
		raiseInPlace(result,calcScale);
		return result;
	}

	//------------------------------------------------------------------------------
	public FSDecimal divideAndRaise(String denominator) throws Throwable {
		FSDecimal denom = new FSDecimal(this);
		string2FSDecimal(denominator,denom);
		byte other = (byte)denom.scaleFactor();
		byte calcScale = (other <= ivScale ? ivScale : other);
		FSDecimal result = new FSDecimal(this);
		adjustScaleAndDivide(this, denom, result, calcScale+1, false);
		raiseDroppedDigits(result, denom);
		raiseInPlace(result,calcScale);
		return result;
	}

	//------------------------------------------------------------------------------
	public FSDecimal divideAndRound(FSDecimal denominator) throws Throwable {
		// The target scale is the larger of the two operand scales, and one extra digit is
		// computed so roundInPlace can look at the first dropped digit.
		byte  other = (byte)denominator.scaleFactor();
		byte calcScale = (other <= ivScale ? ivScale : other);
		FSDecimal result = new FSDecimal(this);
		adjustScaleAndDivide(this, denominator, result, calcScale+1, false);
		roundInPlace(result,calcScale);
		return result;
	}
	//------------------------------------------------------------------------------
	public FSDecimal divideAndRound(String denominator) throws Throwable {
		FSDecimal denom = new FSDecimal(this);
		string2FSDecimal(denominator,denom);
		byte other = (byte)denom.scaleFactor();
		byte calcScale = (other <= ivScale ? ivScale : other);
		FSDecimal result = new FSDecimal(this);
		adjustScaleAndDivide(this, denom, result, calcScale+1, false);
		roundInPlace(result,calcScale);
		return result;
	}

	//------------------------------------------------------------------------------
	public FSDecimal divideAndTruncate(FSDecimal denominator)  throws Throwable {
		// Truncation needs no extra digit, so the quotient is computed directly at the target
		// scale.
		byte  other = (byte)denominator.scaleFactor();
		byte calcScale = (other <= ivScale ? ivScale : other);
		FSDecimal result = new FSDecimal(this);
		adjustScaleAndDivide(this, denominator, result, calcScale, false);
		truncateInPlace(result,calcScale);
		return result;
	}

	//------------------------------------------------------------------------------
	public FSDecimal divideAndTruncate(String denominator)  throws Throwable {
		FSDecimal denom = new FSDecimal(this);
		string2FSDecimal(denominator,denom);
		byte other = (byte)denom.scaleFactor();
		byte calcScale = (other <= ivScale ? ivScale : other);
		FSDecimal result = new FSDecimal(this);
		adjustScaleAndDivide(this, denom, result, calcScale, false);
		truncateInPlace(result,calcScale); 
		return result;
	}
	//------------------------------------------------------------------------------
	public FSDecimal divideBy(FSDecimal denominator) throws Throwable {
		// In-place form of divide: the quotient is written into this object at the maximum scale.
		byte max = getMaximumScale();
		adjustScaleAndDivide(this, denominator, this, max+1, true);
		roundInPlaceWithSoftFailure(this,max);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal divideBy(String denominator) throws Throwable {
		FSDecimal denom = new FSDecimal(this);
		string2FSDecimal(denominator,denom);
		byte max = getMaximumScale();
		adjustScaleAndDivide(this, denom, this, max+1, true);
		roundInPlaceWithSoftFailure(this,max);
		return this; 
	}

	//------------------------------------------------------------------------------
	public FSDecimal divideByAndRaise(FSDecimal denominator) throws Throwable {
		// The target is this object's current scale, saved before the division replaces it.
		byte oldScale  = ivScale;
		adjustScaleAndDivide(this, denominator, this, ivScale+1, false);
		raiseInPlace(this,oldScale);
		return this;
	}

	//------------------------------------------------------------------------------
	public FSDecimal divideByAndRaise(String denominator) throws Throwable {
		FSDecimal denom = new FSDecimal(this);
		string2FSDecimal(denominator,denom);
		byte oldScale  = ivScale;
		adjustScaleAndDivide(this, denom, this, ivScale+1, false);
		raiseInPlace(this,oldScale);
		return this;
	}

	//------------------------------------------------------------------------------
	public FSDecimal divideByAndRound(FSDecimal denominator) throws Throwable {
		// Computes one digit beyond this object's scale, then rounds back to that scale.
		byte oldScale  = ivScale;
		adjustScaleAndDivide(this, denominator, this, ivScale+1, false);
		roundInPlace(this,oldScale);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal divideByAndRound(String denominator) throws Throwable {
		FSDecimal denom = new FSDecimal(this);
		string2FSDecimal(denominator,denom);
		byte oldScale  = ivScale;
		adjustScaleAndDivide(this, denom, this, ivScale+1, false);
		roundInPlace(this,oldScale);
		return this;
	}

	//------------------------------------------------------------------------------
	public FSDecimal divideByAndTruncate(FSDecimal denominator)  throws Throwable {
		// Divides at exactly this object's scale, so the quotient's extra digits are cut off.
		byte oldScale  = ivScale;
		adjustScaleAndDivide(this, denominator, this, ivScale, false);
		truncateInPlace(this,oldScale);
		return this;
	}

	//------------------------------------------------------------------------------
	public FSDecimal divideByAndTruncate(String denominator)  throws Throwable {
		FSDecimal denom = new FSDecimal(this);
		string2FSDecimal(denominator,denom);
		byte oldScale  = ivScale;
		adjustScaleAndDivide(this, denom, this, ivScale, false);
		truncateInPlace(this,oldScale);
		return this;
	}

	//------------------------------------------------------------------------------
	private boolean divideByPowerOfTen(
		long av, 
		byte as, 
		long bv, 
		byte bs,
		FSDecimal result) 
		throws Throwable {

		// check if bv is a power of 10 
		byte index=-1;
		// The table is ascending, so the search stops as soon as an entry passes bv; a negative bv
		// is already below the first entry and never takes this path.
		for (index=0; index < 19; index++) {
			if (ivScaleFactor[index] == bv) {
				break; 
				// e.g. bv = 1,000 --> index = 3
				// e.g. bv = 10_000_000_000L  --> index = 10	
			} else if (ivScaleFactor[index] > bv) {
				// not a power of 10
				return false;
			}
		}
		// Reaching 19 means bv is larger than every power of ten in the table.
		if (index == 19) {
			// not a power of 10
			return false;
		}

		// bv is a power of 10
		byte diff = (byte)(index-bs);
		// Dividing by b = 10^(index - bs) adds index - bs to a's scale; for example 12.5 (125,
		// scale 1) over 100 (stripped to 1 at scale -2) gives scale 3, i.e. 0.125.
		byte newas=(byte)(diff + as);   // e.g. ((index = 10)-(bs=3))+as
		if (newas >= 0) {
			result.resetInternalValue(av, newas);
		} else {
			// negative scale: scale the value up instead
			byte realas = (byte)Math.abs(newas);
			// A negative scale is turned into a plain integer by multiplying the value up, e.g. 5
			// at scale -3 becomes 5000 at scale 0.
			result.resetInternalValue(av * ivScaleFactor[realas],(byte) 0);
		}
		return true;
	}

	//------------------------------------------------------------------------------
	// if this method doesn't result with an overflow condition, update
	// 'result' with new long value and resulting scale and return true.  
	// Otherwise, return false.
	//------------------------------------------------------------------------------
	private boolean divideUsingLong(
		long av, 
		byte as, 
		long bv, 
		byte bs,
		FSDecimal result,
		int desiredScale)
		throws Throwable {

		// multFactor is how many powers of ten av still needs so that av * 10^multFactor / bv
		// lands at desiredScale.
		byte multFactor = (byte)desiredScale;
		if (bs > as) {
			// divResultOverflow has already confirmed that av fits in 18 digits after this
			// scaling, since this path runs only when it reported no overflow.
			av = av * ivScaleFactor[bs-as];
			as = bs;
		} else if (as > bs) {
			// a's extra fractional digits already count toward desiredScale; any surplus is moved
			// onto bv, so 1.2345 (12345, scale 4) over 3 at desired scale 2 becomes 12345 / 300 =
			// 41, i.e. 0.41.
			byte diff = (byte)(as-bs);
			if (multFactor-diff >= 0) {
				multFactor-=diff;
			} else {
				byte newdiff = (byte)(diff-multFactor);
				multFactor = 0;
				bv = bv * ivScaleFactor[newdiff];
				bs += newdiff;
			}
		}
		// The scaled numerator must fit in 18 digits; integer division then truncates the quotient
		// toward zero at desiredScale.
		byte digitsConsumedByA = (byte)(totalDigits(av) + multFactor);
		if (digitsConsumedByA <= 18) {
			av = av * ivScaleFactor[multFactor];
			result.resetInternalValue(av/bv, (byte)desiredScale);
			return true;
		}

		// at this point an overflow condition has occurred.  However,
		// one can still continue with long-optimized routine if we
		// divide both av/bv by common factors, e.g. power of 10

		// strip trailing zeroes common to av and bv (to reduce digits)
		// astatus indicates if a non-zero digit was reached
		// working from right to left
		boolean astatus = false;
		// Removing a common factor of ten from both operands leaves the quotient unchanged while
		// shortening the numerator.
		while (!astatus && av != 0 && bv != 0) {
			if (av % 10 == 0 && bv % 10 == 0) {
				av /= 10;
				bv /= 10;
				as--;
				bs--;
			} else {
				astatus = true;
			}
		}
		// now check if multFactor can now be made smaller due to reduction above
		while (multFactor > 0 && bv != 0 && bv % 10 == 0) {
			bv /= 10;
			bs--;
			multFactor--;
		}
		digitsConsumedByA = (byte)(totalDigits(av) + multFactor);
		if (digitsConsumedByA <= 18) {
			av = av * ivScaleFactor[multFactor];
			result.resetInternalValue(av/bv, (byte)desiredScale);
			return true;
		}
		// False sends the caller to the BigDecimal path.
		return false;
	}
	//------------------------------------------------------------------------------
	private boolean divResultOverflow(
			long av, 
			byte as, 
			long bv, 
			byte bs,
			int desiredScale) throws Throwable {
		// Estimates the digits each operand needs once the scales are aligned; an operand that is
		// already wider than 18 digits is rejected outright.
		byte digitsAv = totalDigits(av);
		byte digitsBv = totalDigits(bv);
		if (digitsAv > 18) {
			// overflow occurred
			String errMsg = Long.toString(av) + " having scale = " + Byte.toString(as);
			throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
		}
		if (digitsBv > 18) {
			// overflow occurred
			String errMsg = Long.toString(bv) + " having scale = " + Byte.toString(bs);
			throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
		}
		// The operand with the smaller scale gains one digit per scale step, e.g. 18 digits at
		// scale 0 against scale 2 would need 20, so the result is true.
		if (bs > as) {
			digitsAv += (bs-as); 
			if (digitsAv > 18) {
				return true;
			}
		} else if (as > bs) {
			digitsBv += (as-bs); 
			if (digitsBv > 18) {
				return true;
			}
		} 
		return false;
	}
	//------------------------------------------------------------------------------
	// this method does not check whether the scale exceeds the maximum scale;
	// callers take care of that.
	//
	private void double2FSDecimal(double dbl, FSDecimal ad) throws Throwable {
		// Splits the double into integral part and fraction, with the scale chosen by
		// calcScaleFromDouble.
		long left = (long)dbl;
		double rhsd= dbl - left;
		byte scale = calcScaleFromDouble(dbl);
		long fact = ivScaleFactor[scale];
		double newrhsd;
		if (dbl >= 0) {
			// Adding or subtracting 0.5 before the truncating cast rounds half away from zero, so
			// binary error such as 674.9999 turns into 675.
			newrhsd= (rhsd * fact + 0.5) / fact;
		} else {
			newrhsd= (rhsd * fact - 0.5) / fact;
		}
		// For -1.25 this gives rhsd -0.25 and scale 2, the cast of -25.5 yields -25, and the
		// stored value is -100 + -25 = -125 at scale 2.
		long right= (long)(newrhsd*ivScaleFactor[scale]);
		ad.resetInternalValue(left*ivScaleFactor[scale]+right,scale);
	}
	//------------------------------------------------------------------------------
	// this one is called by initialize()
	private void double2FSDecimal(double dbl, FSDecimal ad, byte scale, boolean softFail) throws Throwable {
		// Used by initialize(double, int) with softFail true: when integral digits plus the
		// requested scale exceed 18, the automatic scale is used instead of failing.
		long left = (long)dbl;
		if (totalDigits(left) + scale > 18)  {
			if (softFail) {
				double2FSDecimal(dbl, ad);
				return;
			}
			// overflow occurred
			String errMsg = Double.toString(dbl) + " with scale = " + Byte.toString(scale);
			throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
		}
			
		// The same half-away-from-zero rounding as the other overload, at the requested scale: 2.5
		// at scale 0 gives right = 1 and value 3, and -2.5 gives -3.
		double rhsd= dbl - left;
		long fact = ivScaleFactor[scale];
		double newrhsd;
		if (dbl >= 0) {
			newrhsd= (rhsd * fact + 0.5) / fact;
		} else {
			newrhsd= (rhsd * fact - 0.5) / fact;
		}
		long right= (long)(newrhsd*ivScaleFactor[scale]);
		ad.resetInternalValue(left*ivScaleFactor[scale]+right,scale);
	}
	//------------------------------------------------------------------------------
	public boolean equals(Object anObject) {

		// Values of different scales compare by number, so 1.5 equals 1.50, and a String argument
		// is parsed with the default locale first; any other type gives false.
		if (anObject == null) {
			return false;
		}
		long otherValue = -1;
		byte otherScale = -1; 
		try{
			if (anObject instanceof FSDecimal){
				FSDecimal decimal = (FSDecimal) anObject;
				otherScale = (byte)decimal.scaleFactor();
				otherValue = decimal.getDecimalValueForRestrictedUse();
			} else if (anObject instanceof String){
				FSDecimal temp = new FSDecimal(this);
				string2FSDecimal((String)anObject, temp);
				otherScale = (byte) temp.scaleFactor();
				otherValue = temp.getDecimalValueForRestrictedUse();
			}else
				return false;

			// its possible that FSDecimal values (e.g. internal values)
			// may have same value, yet scales are different.  Thus, one
			// should normalize the two FSDecimal values to same scale and
			// then perform equality check
			byte diff = (byte)Math.abs(otherScale - ivScale);
			// Equal scales can be compared by raw value directly.
			if (diff == 0) {
				return (ivValue == otherValue) ? true : false;
			}				
			byte myScale = ivScale;
			long myValue = ivValue;
			// The side with the smaller scale is always scaled up, so no digits are lost: 1.5 (15,
			// scale 1) against 1.50 (150, scale 2) becomes 150 against 150.
			if (otherScale < myScale) {
				otherValue = truncate(otherValue, otherScale, myScale);
				otherScale = myScale;
			} else {
				myValue = truncate(myValue, myScale, otherScale);
				myScale = otherScale;
			}
			return (myValue == otherValue) ? true : false;
		} catch (Throwable th) {
			// Parse errors and overflow while scaling up both end as false rather than an
			// exception.
			return false;
		}

	}
	//------------------------------------------------------------------------------
	public String format() throws Throwable {	
		// The locale is built from the user.language and user.region system properties, with empty
		// strings when a property is missing.
		String language = System.getProperty("user.language");
		String region = System.getProperty("user.region");
		Locale locale = new Locale( (language == null) ? "" : language,
								 			(region == null) ? "" : region);
		NumberFormat nf = NumberFormat.getInstance(locale);
		// The integral part and fractional remainder are formatted separately so the fraction
		// keeps exactly ivScale digits.
		long scaleFactor = ivScaleFactor[ivScale];
		// Both parts carry the sign of ivValue, so -12.34 at scale 2 splits into -12 and -34.
		long lhs = ivValue/scaleFactor;
		long rhs = ivValue-(lhs*scaleFactor);
		// A negative integral part already prints its minus sign, so the fraction is made
		// positive; when the integral part is 0 the sign stays on the fraction, so -0.34 prints as
		// "-0.34".
		if (lhs<0 && rhs<0)
			rhs=-rhs;
		// Going through double lets NumberFormat print the fraction with the locale's decimal
		// separator.
		double rhsd = 	(double)rhs / scaleFactor;
		String lhsStr = "";
		if (lhs != 0)
			lhsStr = nf.format(lhs);
		// Setting both minimum and maximum keeps trailing zeros, so 1.50 prints "1.50" and scale 0
		// prints no fraction.
		nf.setMaximumFractionDigits(ivScale);
		nf.setMinimumFractionDigits(ivScale);
		String rhsStr = nf.format(rhsd);
		// With grouping in a US-style locale, 1234.5 prints "1,234" followed by ".5"; a zero
		// integral part prints no integral text, so 0 at scale 0 is just "0".
		if ( (lhs != 0) && (rhsStr.charAt(0) == '0') ) { 
			/* get rid of leading zero
			Example: rhsd = 0.991 --> rhsStr = "0.991" --> ".991"
			*/	
			rhsStr = rhsStr.substring(1);
		}
		return lhsStr + rhsStr;        
	}
	
	
	public String format(String localeStr) throws Throwable {
			
		// Everything before the first underscore is the language and everything after it the
		// region, so "de_DE" gives language "de" and region "DE"; without an underscore the region
		// is empty.
		String language = localeStr.split("_")[0];
		String region = (localeStr.indexOf('_') > 0) ? localeStr.substring(localeStr.indexOf('_') + 1) : null;
		Locale locale = new Locale( (language == null) ? "" : language,
								 			(region == null) ? "" : region);
		NumberFormat nf = NumberFormat.getInstance(locale);
		long scaleFactor = ivScaleFactor[ivScale];
		long lhs = ivValue/scaleFactor;
		long rhs = ivValue-(lhs*scaleFactor);
		if (lhs<0 && rhs<0)
			rhs=-rhs;
		double rhsd = 	(double)rhs / scaleFactor;
		String lhsStr = "";
		if (lhs != 0)
			lhsStr = nf.format(lhs);
		nf.setMaximumFractionDigits(ivScale);
		nf.setMinimumFractionDigits(ivScale);
		String rhsStr = nf.format(rhsd);
		if ( (lhs != 0) && (rhsStr.charAt(0) == '0') ) { 
			/* get rid of leading zero
			Example: rhsd = 0.991 --> rhsStr = "0.991" --> ".991"
			*/	
			rhsStr = rhsStr.substring(1);
		}
		return lhsStr + rhsStr;
	}
	 
	
	
	/**
	 * Same splitting as format(), but with the caller's formatter, whose fraction-digit settings
	 * remain changed after the call.
	 */
	public String format(NumberFormat nf) throws Throwable {
		long scaleFactor = ivScaleFactor[ivScale];
		long lhs = ivValue/scaleFactor;
		long rhs = ivValue-(lhs*scaleFactor);
		if (lhs<0 && rhs<0)
			rhs=-rhs;
		double rhsd = 	(double)rhs / scaleFactor;
		String lhsStr = "";
		if (lhs != 0)
			lhsStr = nf.format(lhs);
		nf.setMaximumFractionDigits(ivScale);
		nf.setMinimumFractionDigits(ivScale);
		String rhsStr = nf.format(rhsd);
		if ( (lhs != 0) && (rhsStr.charAt(0) == '0') ) { 
			/* get rid of leading zero
			Example: rhsd = 0.991 --> rhsStr = "0.991" --> ".991"
			*/	
			rhsStr = rhsStr.substring(1);
		}
		return lhsStr + rhsStr;
	}
	
	/**
	 * returns a representation of this FSDecimal as a double, used for
	 * comparison purposes.  The internal value alone is not the true value,
	 * since it has to be interpreted together with the scale.
	 */
	public double getCompareValue() throws Throwable {
		// A double cannot hold every 18-digit value exactly, so this is an approximation of the
		// number.
		long factor = ivScaleFactor[ivScale];
		return (double)ivValue / factor;
	}
	//------------------------------------------------------------------------------
	public long getDecimalValueForRestrictedUse() throws Throwable {
		// The raw unscaled long, which only has meaning together with scaleFactor().
		return ivValue;
	}
	//------------------------------------------------------------------------------
	protected byte getMaximumScale() throws Throwable {
		// The maximum scale is static, so setMaximumScale on any instance changes what this
		// returns for all of them.
		return cachedMaximumScale;
	}
	//------------------------------------------------------------------------------
	public boolean greater(FSDecimal aDecimal) throws Throwable {
		// The side with the smaller scale is multiplied up before comparing; for 1.25 against 1.3,
		// 13 becomes 130, and 125 > 130 is false.
		long otherValue=aDecimal.getDecimalValueForRestrictedUse();
		byte otherScale=(byte)aDecimal.scaleFactor();
		
		// Scaling up can throw an overflow exception when the widened value would exceed 18
		// digits.
		if (otherScale > ivScale) {
			long tempMyValue = truncate(ivValue, ivScale, otherScale);
			if(tempMyValue > otherValue)
				return true;
			else
				return false;
		} else if (ivScale > otherScale) {
			otherValue = truncate(otherValue, otherScale, ivScale);
		}
		if(ivValue > otherValue)
			return true;
		else
			return false;
	}
	//------------------------------------------------------------------------------
	public boolean greater(String value) throws Throwable {
		FSDecimal newDecimal = new FSDecimal(this);
		string2FSDecimal(value,newDecimal);
		return greater(newDecimal);
	}
	//------------------------------------------------------------------------------
	public boolean greaterEqual(FSDecimal aDecimal) throws Throwable {
		// Same scale alignment as greater, with >= as the final test.
		long otherValue=aDecimal.getDecimalValueForRestrictedUse();
		byte otherScale=(byte)aDecimal.scaleFactor();
		if (otherScale > ivScale) {
			long tempMyValue = truncate(ivValue, ivScale, otherScale);
			if(tempMyValue >= otherValue)
				return true;
			else
				return false;
		} else if (ivScale > otherScale) {
			otherValue = truncate(otherValue, otherScale, ivScale);
		}
		if(ivValue >= otherValue)
			return true;
		else
			return false;
	}
	//------------------------------------------------------------------------------
	public boolean greaterEqual(String value) throws Throwable {
		FSDecimal newDecimal = new FSDecimal(this);
		string2FSDecimal(value,newDecimal);
		return greaterEqual(newDecimal);
	}
	//------------------------------------------------------------------------------
	public boolean greaterThanZero() throws Throwable {
		// Only the sign of the raw value matters, since the scale is never negative-valued in
		// effect on sign.
		if (ivValue > 0){
			return true;
		}else{
			return false;
		}
	}
	//------------------------------------------------------------------------------
	public int hashCode() {
		// equal values of other scales (1.0 and 1) differ only by trailing zeros
		long value = ivValue;
		while (value != 0 && value % 10 == 0) value /= 10;
		// Stripping trailing zeros first makes 1.50 (150) and 1.5 (15) both hash from 15, as
		// equals treats them as equal; the low word is masked to 31 bits before the high word is
		// mixed in.
		int low = (int) (value & 0x7FFFFFFF);
		int high = (int) (value >>> 32); // zero sign bit
		return low ^ high;
	}
	//------------------------------------------------------------------------------
	public void initialize(double value) throws Throwable {
		// The scale is found from the double's digits, then rounded down to the maximum; with
		// maximum 5, 0.1234567 becomes 0.12346.
		byte max = getMaximumScale();
		double2FSDecimal(value,this);
		if (ivScale > max) {
			ivValue=round(ivValue, ivScale, max);
			ivScale=max;
		}
	}
	//------------------------------------------------------------------------------
	public void initialize(double value,int scale) throws Throwable {

		// A negative scale is rejected and a larger one is capped at the maximum scale before
		// conversion.
		if (scale < 0) {
			// exception
			throw new Exception("MSG_DEC_INVALID_ARGUMENT " + String.valueOf(scale));
		}
		byte max = getMaximumScale();
		if ((byte)scale > max) {
			scale = max;
		}
		// Soft failure lets a value too wide for the requested scale fall back to an automatic
		// scale.
		double2FSDecimal(value,this,(byte)scale, true);
		// After that fallback the scale can exceed the maximum, so it is rounded down again here.
		if (ivScale > max) {
			ivValue=round(ivValue, ivScale, max);
			ivScale=max;
		}
	}

	//------------------------------------------------------------------------------
	public void initialize(long value) throws Throwable{
		ivValue = value; 
		ivScale = 0;
	}
	//------------------------------------------------------------------------------
	public void initialize(long value,int scale) throws Throwable {
		// Negative scales are rejected; scales above the maximum are capped to it.
		if (scale < 0) {
			// exception
			throw new Exception("MSG_DEC_INVALID_ARGUMENT " + String.valueOf(scale));
		}
		byte max = getMaximumScale();
		if ((byte)scale > max) {
			scale = max;
		}

		if (scale > 0) {
			// Multiplying by 10^scale keeps the number's value, so 7 at scale 2 is stored as 700.
			ivValue = value * ivScaleFactor[scale];
			ivScale = (byte) scale;
		} else {
			ivValue = value;
			ivScale = 0;
		}
	}
	//------------------------------------------------------------------------------
	public void initialize(String value) throws Throwable{ 
		// Surrounding whitespace is removed before parsing; an all-whitespace string becomes empty
		// and fails parsing.
		byte max = getMaximumScale();
		string2FSDecimal(trim(value),this);
		// Only a scale above the maximum is changed, so "1.5" stays at scale 1.
		if (ivScale > max) {
			ivValue=round(ivValue, ivScale, max);
			ivScale=max;
		}
	}
	//------------------------------------------------------------------------------
	public void initialize(String value,int scaleFactor) throws Throwable {
		// Unlike initialize(String), the parsed value is forced to exactly the desired scale in
		// both directions: "1.5" with 3 becomes 1.500, and "1.23456" with 2 becomes 1.23.
		if (scaleFactor < 0) {
			// exception
			throw new Exception("MSG_DEC_INVALID_ARGUMENT " + String.valueOf(scaleFactor));
		}
		byte max = getMaximumScale();
		byte desired = (scaleFactor <= max ? (byte)scaleFactor : max);
	
		string2FSDecimal(trim(value),this);
		if (ivScale != desired) {
			ivValue=round(ivValue, ivScale, desired);
			ivScale=desired;
		}
	}

	//------------------------------------------------------------------------------
	public void initialize(String value,int scaleFactor,Locale loc) throws Throwable {
		// Same as initialize(String, int) except that parsing uses the given locale's separators.
		if (scaleFactor < 0) {
			// exception
			throw new Exception("MSG_DEC_INVALID_ARGUMENT " + String.valueOf(scaleFactor));
		}
		byte max = getMaximumScale();
		byte desired = (scaleFactor <= max ? (byte)scaleFactor : max);

		string2FSDecimal(trim(value),this,loc);
		if (ivScale != desired) {
			ivValue=round(ivValue, ivScale, desired);
			ivScale=desired;
		}
	}
	//------------------------------------------------------------------------------
	protected void initialize(String value,Locale loc) throws Throwable {
		// Parses with the given locale and rounds down only when the parsed scale exceeds the
		// maximum.
		byte max = getMaximumScale();
		string2FSDecimal(trim(value),this,loc);
		if (ivScale > max) {
			ivValue=round(ivValue, ivScale, max);
			ivScale=max;
		}
	}
	//------------------------------------------------------------------------------

	public boolean isOne() throws Throwable {
		// One at scale s is stored as 10^s, so 1.00 is 100, which equals the table entry for scale
		// 2.
		if( ivScaleFactor[ivScale] == ivValue){
			return true;
		}else{     
			return false;
		}
	}
	//------------------------------------------------------------------------------
	public boolean isZero() throws Throwable {
		// Zero at any scale has raw value 0.
		if(ivValue==0){
			return true;
		}else{     
			return false;
		}
	}
	//------------------------------------------------------------------------------
	public boolean less(FSDecimal aDecimal) throws Throwable {
		// Same scale alignment as greater, with < as the final test.
		long otherValue=aDecimal.getDecimalValueForRestrictedUse();
		byte otherScale=(byte)aDecimal.scaleFactor();
		
		if (otherScale > ivScale) {
			long tempMyValue = truncate(ivValue, ivScale, otherScale);
			if(tempMyValue < otherValue)
				return true;
			else
				return false;
		} else if (ivScale > otherScale) {
			otherValue = truncate(otherValue, otherScale, ivScale);
		}
		if(ivValue < otherValue)
			return true;
		else
			return false;
	}
	//------------------------------------------------------------------------------
	public boolean less(String value) throws Throwable {
		FSDecimal newDecimal = new FSDecimal(this);
		string2FSDecimal(value,newDecimal);
		return less(newDecimal);
	}
	//------------------------------------------------------------------------------
	public boolean lessEqual(FSDecimal aDecimal) throws Throwable {
		// Same scale alignment as greater, with <= as the final test.
		long otherValue=aDecimal.getDecimalValueForRestrictedUse();
		byte otherScale=(byte)aDecimal.scaleFactor();
		if (otherScale > ivScale) {
			long tempMyValue = truncate(ivValue, ivScale, otherScale);
			if(tempMyValue <= otherValue)
				return true;
			else
				return false;
		} else if (ivScale > otherScale) {
			otherValue = truncate(otherValue, otherScale, ivScale);
		}
		if(ivValue <= otherValue)
			return true;
		else
			return false;
	}
	//------------------------------------------------------------------------------
	public boolean lessEqual(String value) throws Throwable {
		FSDecimal newDecimal = new FSDecimal(this);
		string2FSDecimal(value,newDecimal);
		return lessEqual(newDecimal); 
	}
	//------------------------------------------------------------------------------
	public boolean lessThanZero() throws Throwable {
		if (ivValue< 0){
			return true;
		}else{
			return false;
		}
	}
	//------------------------------------------------------------------------------
	public String longToString(long val) {
		// Digits are written right to left into a 20-character buffer ending at index 19, which
		// fits 19 digits and a sign.
		String result = null;
		char[] buf = new char[20];
		// Long.MIN_VALUE cannot be negated within a long, so its text is returned directly.
		if (val == Long.MIN_VALUE) {
			// -val == val!!  Thus, special case code
			result = "-9223372036854775808";
		} else {	
			int pos = privLong(val, 19, buf);
			// privLong returns -1 when the digits do not fit, leaving the result null.
			if (pos > -1) {
				result = new String(buf, pos, 20 - pos);
			}
		}
		
		return result;
	}

	//------------------------------------------------------------------------------
	public FSDecimal multiply(FSDecimal factor) throws Throwable {
		// The target scale is the sum of both scales, the exact scale of a product, capped at the
		// maximum; e.g. 2.50 times 2.0 gives target 3, and the stripped product 50 at scale 1 is
		// padded to 5.000.
		byte s = (byte)(ivScale + factor.scaleFactor());
		FSDecimal result = new FSDecimal(this);
		multiply(this, factor, result, true);
		byte max = getMaximumScale();
		// Capping matters only when the summed scale exceeds the shared maximum.
		s = (s <= max ? s : max);
		roundInPlace(result, s);
		return result;
	}
	//------------------------------------------------------------------------------
	private FSDecimal multiply(
			FSDecimal a, 
			FSDecimal b, 
			FSDecimal result,
			boolean checkScale) throws Throwable {
		// Multiplies two decimals, using long arithmetic when the product fits and BigDecimal
		// otherwise; result may be one of the operands, since both are read into locals first.
		long  av = a.getDecimalValueForRestrictedUse();
		long  bv = b.getDecimalValueForRestrictedUse();
		byte as = (byte)a.scaleFactor();
		byte bs = (byte)b.scaleFactor();

		// perform 'optimizations' in order to cut-back
		// scales to reduce number of digits needed
		
		// status indicates if they've reached non-
		// zero digits working from right to left
		boolean astatus = false;
		// Stripping trailing zeros lowers each scale and shrinks the values, so more products fit
		// in a long; e.g. 2.50 becomes 25 at scale 1.
		while (!astatus && av != 0) {
			if (av % 10 == 0) {
				av /= 10;
				as--;
			} else {
				astatus = true;
			}
		}
		boolean bstatus = false;
		while (!bstatus && bv != 0) {
			if (bv % 10 == 0) {
				bv /= 10;
				bs--;
			} else {
				bstatus = true;
			}
		}
		// attempt multiplication using long
		long res = av * bv; // could be wrong if there's an overflow 
		// The product's scale is the sum of the stripped scales.
		byte newscale = (byte)(as+bs);

		// long multiplication overflowed, fall back to BigDecimal
		if (av != 0 && res/av != bv) {
			// A wrapped product no longer divides back to bv, so BigDecimal redoes the exact
			// product; the av != 0 guard avoids dividing by zero when the product is simply 0.
			BigDecimal aa = BigDecimal.valueOf(av);
			aa = aa.movePointLeft(as);
			BigDecimal bb = BigDecimal.valueOf(bv);
			bb = bb.movePointLeft(bs);
			BigDecimal product = aa.multiply(bb);
			// Precision minus scale counts the integral digits, clamped at 0 for products below
			// one.
			byte curDigits = (byte)Math.max(0, product.precision() - product.scale());

			// integral part of the result must fit in 18 digits
			if (curDigits > 18){
				// overflow occurred
				String errMsg = "result (1) of multiplying " + a.toString() + " and " + b.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
			}
			
			// The product is stored with 18 digit positions in total, so 10 integral digits give
			// scale 8; longValue drops any further fractional digits.
			int numToMoveRight = 18 - curDigits;
			product = product.movePointRight(numToMoveRight);
			res = product.longValue();
			newscale = (byte)numToMoveRight;
		}
		
		// set the internal value of result (including performing a last check for overflow)
		// note, result can point to 'this'
		if (checkScale) {
			// result is rounded to the maximum scale when its scale is larger.
			result.resetInternalValueAndCheckScale(res, newscale);
			// Rounding can add a digit, as when 99999.999999 rounds to 100000.00000, so the width
			// is checked after it.
			if (totalDigits(result.getDecimalValueForRestrictedUse()) > 18){
				// overflow occurred
				String errMsg = "result (2) of multiplying " + a.toString() + " and " + b.toString();
				throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
			}
		} else {
			// The And-forms store the raw product and leave the digit check to their own rescaling
			// step.
			result.resetInternalValue(res, newscale);
		}
		return result;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiply(String factor) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(factor,other); 
		byte s = (byte)(ivScale + other.scaleFactor());
		FSDecimal result = new FSDecimal(this);
		multiply(this, other, result, true);
		byte max = getMaximumScale();
		s = (s <= max ? s : max);
		roundInPlace(result, s);
		return result;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyAndRaise(FSDecimal factor) throws Throwable {
		// The target is the larger of the two operand scales, not their sum: 1.25 times 1.1 is
		// 1.375, which raises to 1.38 at scale 2.
		byte otherScale = (byte)factor.scaleFactor();
		byte s = (ivScale <= otherScale ? otherScale : ivScale);
		FSDecimal result = new FSDecimal(this);
		multiply(this, factor, result, false);
		raiseInPlace(result, s);
		return result;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyAndRaise(String factor) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(factor,other);
		byte otherScale = (byte)other.scaleFactor();
		byte s = (ivScale <= otherScale ? otherScale : ivScale);
		FSDecimal result = new FSDecimal(this);
		multiply(this, other, result, false);
		raiseInPlace(result, s);
		return result;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyAndRound(FSDecimal factor) throws Throwable {
		// Same target scale as multiplyAndRaise; 1.375 rounds to 1.38 at scale 2.
		byte otherScale = (byte)factor.scaleFactor();
		byte s = (ivScale <= otherScale ? otherScale : ivScale);
		FSDecimal result = new FSDecimal(this);
		multiply(this, factor, result, false);
		roundInPlace(result, s);
		return result;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyAndRound(String factor) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(factor,other);
		byte otherScale = (byte)other.scaleFactor();
		byte s = (ivScale <= otherScale ? otherScale : ivScale);
		FSDecimal result = new FSDecimal(this);
		multiply(this, other, result, false);
		roundInPlace(result, s);
		return result;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyAndTruncate(FSDecimal factor) throws Throwable {
		// Same target scale as multiplyAndRaise; 1.375 truncates to 1.37 at scale 2.
		byte otherScale = (byte)factor.scaleFactor();
		byte s = (ivScale <= otherScale ? otherScale : ivScale);
		FSDecimal result = new FSDecimal(this);
		multiply(this, factor, result, false);
		truncateInPlace(result, s);
		return result;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyAndTruncate(String factor) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(factor,other);
		byte otherScale = (byte)other.scaleFactor();
		byte s = (ivScale <= otherScale ? otherScale : ivScale);
		FSDecimal result = new FSDecimal(this);
		multiply(this, other, result, false);
		truncateInPlace(result, s);
		return  result;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyBy(FSDecimal factor) throws Throwable {
		// The target scale is read before the multiply overwrites this object's scale.
		byte s = (byte)(ivScale + factor.scaleFactor());
		multiply(this, factor, this, true);
		byte max = getMaximumScale();
		s = (s <= max ? s : max);
		roundInPlace(this, s);
		return this;	
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyBy(String factor) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(factor,other);
		byte s = (byte)(ivScale + other.scaleFactor());
		multiply(this, other, this, true);
		byte max = getMaximumScale();
		s = (s <= max ? s : max);
		roundInPlace(this, s);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyByAndRaise(FSDecimal factor) throws Throwable {
		// The result returns to this object's own scale, saved before the multiply replaces it.
		byte s = ivScale;
		multiply(this, factor, this, false);
		raiseInPlace(this, s);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyByAndRaise(String factor) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(factor,other);
		byte s = ivScale;
		multiply(this, other, this, false);
		raiseInPlace(this, s);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyByAndRound(FSDecimal factor) throws Throwable {
		byte s = ivScale;
		multiply(this, factor, this, false);
		roundInPlace(this, s);
		return  this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyByAndRound(String factor) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(factor,other);
		byte s = ivScale;
		multiply(this, other, this, false);
		roundInPlace(this, s);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyByAndTruncate(FSDecimal factor) throws Throwable {
		byte s = ivScale;
		multiply(this, factor, this, false);
		truncateInPlace(this, s);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal multiplyByAndTruncate(String factor) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(factor,other);
		byte s = ivScale;
		multiply(this, other, this, false);
		truncateInPlace(this, s);
		return this;
	}
	//------------------------------------------------------------------------------
	private int  privLong(long val, int pos, char[] buf) {
      // Writes the decimal digits of val into buf ending at pos and moving left, returning the
      // start index of the text or -1 when it does not fit.
      boolean done = false;
      int i = pos;
      char sign = ' ';
      char c;

		if (val < 0) {
			// The twenty characters of charMinLong start at pos - 19, so with pos 19 they fill the
			// whole buffer.
			if (val == Long.MIN_VALUE) {
				// -val == val!!  thus special code necessary
				i = pos - 19;
				if (i >= 0) {
					System.arraycopy (charMinLong,0,buf,i, 20);
				}
				return i;
			}
			val = -val;
			sign = '-';
		}

		// Each pass writes val % 10 as a character, since 48 is the code of '0'.
		do {
			// write digits from right to left
			c = (char) (48 + (val % 10));
			buf[i] = c;
			val /= 10;
			// The loop ends when the buffer's start is passed or no digits remain, leaving i one
			// place left of the last digit written.
			if (--i <0 || val == 0) {
				done = true;
			}
		} while (!done);
		// A negative number's sign goes into that free slot, which then becomes the start index.
		if (sign == '-' && i >=0) {
			buf[i] = sign;
		} else if (sign != '-' && val == 0) {
			i++;
		} else {
			// Digits left over, or no room for the sign, give -1.
			i = -1;
		}
		return i;
	}
	//------------------------------------------------------------------------------
	public void raise(int newScale) throws Throwable {
		// Negative targets are rejected and larger ones are capped at the maximum scale.
		if (newScale < 0) {
			throw new Exception("MSG_DEC_INVALID_ARGUMENT " + String.valueOf(newScale));
		}
		byte max = getMaximumScale();
		byte desired = (newScale <= max ? (byte)newScale : max);
		raiseInPlace(this, desired);
	}

	//------------------------------------------------------------------------------
	private long raise(long v, byte cs, byte ds) throws Throwable {
		// preliminary checking
		if (cs == ds) {
			// Raising changes a value only when digits are dropped, so -191 at scale 1 raised to
			// scale 0 becomes -20.
			return v;
		}
		// check if an overflow condition would occur
		if (totalDigits(v) + ds - cs > 18) {
			// overflow occurred
			String errMsg = "result of raising value " + v + " with current scale=" + 
					cs + " to new scale=" + ds;
			throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
		}
		// Scaling up can only overflow, which the digit check above has ruled out.
		if (ds < cs) {
			byte diff = (byte)(cs-ds);
			long factor = ivScaleFactor[diff];    // e.g. 10
			long vtemp = v/factor;                // e.g. 191/10 = 19
			long remain = Math.abs(v-(vtemp*factor)); // e.g. |191 - (19*10)| = 1
			if (remain > 0) {
				// dropped digits were not all zero: round away from zero
				if (v >= 0) {
					return vtemp + 1;
				} else {
					return vtemp - 1;
				}
			} else {	
				// nothing lost, no need to raise
				return vtemp;					
			}	
		} else {
			// ds > cs
			return v * ivScaleFactor[ds - cs];
		}
		
	}

	//------------------------------------------------------------------------------
	// the quotient is cut after its last digit: when the digits cut were not all
	// zero, add one there (away from zero) so that raising it still goes up
	private void raiseDroppedDigits(FSDecimal quotient, FSDecimal denominator) throws Throwable {
		// BigDecimal.valueOf with a scale builds each value exactly, so the product is exact and
		// any difference from the numerator means nonzero digits were cut from the quotient.
		BigDecimal product = BigDecimal.valueOf(quotient.ivValue, quotient.ivScale).multiply(
				BigDecimal.valueOf(denominator.ivValue, denominator.ivScale));
		if (product.compareTo(BigDecimal.valueOf(ivValue, ivScale)) != 0) {
			// The direction comes from the operands' signs rather than the quotient's, because a
			// truncated quotient may be 0; mixed signs step down by one, otherwise up.
			quotient.ivValue += ((ivValue < 0) != (denominator.ivValue < 0)) ? -1 : 1;
		}
	}
	//------------------------------------------------------------------------------
	private void raiseInPlace(FSDecimal source, byte ds) throws Throwable {
		// preliminary checking
		byte cs = (byte)source.scaleFactor();
		if (cs == ds) {
			return;
		}
		long v = source.getDecimalValueForRestrictedUse();
		// The check guards only the scaling-up direction, where digits are added.
		if (totalDigits(v) + ds - cs > 18) {
			// overflow occurred
			String errMsg = "result of raising value " + source.format() + " with current scale=" + 
					cs + " to new scale=" + ds;
			throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
		}
		
		long resultv = 0;
		// Any nonzero dropped digit moves the kept value one step away from zero.
		if (ds < cs) {
			byte diff = (byte)(cs-ds);
			long factor = ivScaleFactor[diff];    // e.g. 10
			long vtemp = v/factor;                // e.g. 191/10 = 19
			long remain = Math.abs(v - (vtemp*factor)); // e.g. |191 - (19*10)| = 1
			if (remain > 0) {
				// dropped digits were not all zero: round away from zero
				if (v >= 0) {
					resultv = vtemp + 1;
				} else {
					resultv = vtemp - 1;
				}
			} else {
				// nothing lost, no need to raise
				resultv = vtemp;					
			}

			source.resetInternalValue(resultv, ds);	
		} else {
			// ds > cs
			resultv = v *  ivScaleFactor[ds - cs];
			source.resetInternalValue(resultv, ds);
		}	
	}

	//------------------------------------------------------------------------------
	public void resetInternalScale(byte scale)  throws Throwable {
		// scales above 18 are rejected; otherwise the scale is capped
		// at the maximum scale
		if (scale > 18) {
			// overflow occurred
			String errMsg = "result setting scale of this FSDecimal (" + toString() +
					") or any FSDecimal to a scale greater than 18 (in this case, setting scale to " +
					String.valueOf(scale) + ")";
			// Only the scale changes, not the value: 12345 at scale 2 (123.45) reset to scale 3
			// reads as 12.345.
			throw new Exception("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);
		}
		// Scales above the shared maximum are capped to it.
		byte max = getMaximumScale();
		ivScale =  (scale <= max ? scale : max);
	}
	//------------------------------------------------------------------------------
	public void resetInternalValue(long value, byte scale) throws Throwable {
		// Stores the pair as given, with no rounding or digit check; every arithmetic path writes
		// its result through this.
		ivValue = value;
		ivScale = scale;
	}
	//------------------------------------------------------------------------------
	public void resetInternalValueAndCheckScale(long value, byte scale) throws Throwable {
		// Scales above the maximum are rounded down to it; smaller scales are kept unchanged.
		byte max = getMaximumScale();
		if (scale > max) {
			ivValue = round(value, scale, max);
			ivScale = max;
		} else {
			ivValue = value;
			ivScale = scale;
		}
	}
	//------------------------------------------------------------------------------
	public void round(int newScale) throws Throwable {
		// Negative targets are rejected and larger ones are capped at the maximum scale.
		if (newScale < 0) {
			throw new Exception("MSG_DEC_INVALID_ARGUMENT " + String.valueOf(newScale));
		}

		byte max = getMaximumScale();
		byte desired = (newScale <= max ? (byte)newScale : max);
		roundInPlace(this, desired);
	}
	//------------------------------------------------------------------------------
	private long round(long v, byte cs, byte ds) throws Throwable {
		
		// preliminary checking
		if (cs == ds) {
			// Equal scales need no work.
			return v;
		}
		// check if an overflow condition would occur
		if (totalDigits(v) + ds - cs > 18) {
			// overflow occurred
			String errMsg = "result of rounding value " + v + " with current scale=" + 
					cs + " to new scale=" + ds;
			throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
		}
		if (ds < cs) {
			byte diff = (byte)(cs-ds);

			// the first dropped digit decides the rounding
			long vtemp = (v/ivScaleFactor[diff-1]);
			// Dividing by one power of ten less keeps the first dropped digit as the last one,
			// which alone decides the rounding: 12.345 to scale 1 sees 4 and gives 12.3, 12.355
			// sees 5 and gives 12.4, and -12.355 gives -12.4.
			int mod10 = (int)Math.abs(vtemp % 10);
			if (mod10>=5){
				if (vtemp >= 0) {
					return (v/ivScaleFactor[diff])+1;
            } else {
					return (v/ivScaleFactor[diff])-1;
				}
			} else {
				return v/ivScaleFactor[diff];
			}
		} else {
			// ds > cs
			return v * ivScaleFactor[ds - cs];
		}
	}

	//------------------------------------------------------------------------------
	private void roundInPlace(FSDecimal source, byte ds) throws Throwable {

		// preliminary checking
		byte cs = (byte)source.scaleFactor();
		// Applies the same half-away-from-zero rounding as round(long, byte, byte) to source.
		if (cs == ds) {
			return;
		}
		long v = source.getDecimalValueForRestrictedUse();
		// check if an overflow condition would occur
		if (totalDigits(v) + ds - cs > 18) {
			// overflow occurred
			String errMsg = null;
			// A negative scale would index the scale table inside format, so that message is built
			// without the value.
			if (cs < 0) {
				errMsg = "result of rounding a FSDecimal value " + " with current scale = " + cs + " to new scale= " + ds;
			} else {
				errMsg = "result of rounding value " + source.format() + "with current scale= " + 
						cs + " to new scale = " + ds;
			}
			throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
		}
		
		long resultv = 0;
		// For example 1.239 at scale 3 rounded to scale 2 sees the dropped digit 9 and becomes
		// 1.24.
		if (ds < cs) {
			byte diff = (byte)(cs-ds);

			// the first dropped digit decides the rounding
			long vtemp = (v/ivScaleFactor[diff-1]);
			int mod10 = (int)Math.abs(vtemp % 10);
			if (mod10>=5){
				if (vtemp >= 0) {
					resultv = (v/ivScaleFactor[diff])+1;
            } else {
					resultv =(v/ivScaleFactor[diff])-1;
				}
			} else {
				resultv = v/ivScaleFactor[diff];
			}

			source.resetInternalValue(resultv, ds);	
		} else {
			// ds > cs
			resultv = v *  ivScaleFactor[ds - cs];
			source.resetInternalValue(resultv, ds);
		}	
	}
	//------------------------------------------------------------------------------
	private void roundInPlaceWithSoftFailure(FSDecimal source, byte ds) throws Throwable {
		// preliminary checking
		byte cs = (byte)source.scaleFactor();
		// Used after divide: no overflow check is made, and padding is limited instead of failing.
		if (cs == ds) {
			return;
		}
		long v = source.getDecimalValueForRestrictedUse();
		long resultv = 0;
		// Dropping digits follows the same first-dropped-digit rule as roundInPlace.
		if (ds < cs) {
			byte diff = (byte)(cs-ds);

			// the first dropped digit decides the rounding
			long vtemp = (v/ivScaleFactor[diff-1]);
			int mod10 = (int)Math.abs(vtemp % 10);
			if (mod10>=5){
				if (vtemp >= 0) {
					resultv = (v/ivScaleFactor[diff])+1;
            } else {
					resultv = (v/ivScaleFactor[diff])-1;
				}
			} else {
				resultv = v/ivScaleFactor[diff];
			}

			source.resetInternalValue(resultv, ds);	
		} else {
			// ds > cs
			byte numDigitsCur = totalDigits(v);
			// For example, 16 digits at scale 2 with target 5 gets only 2 extra zeros and ends at
			// scale 4.
			byte numDigitsShouldAdd = (byte)(ds - cs);
			if (numDigitsCur + numDigitsShouldAdd > 18) {
				// add only as many digits as fit within 18 digits
				numDigitsShouldAdd = (byte)(18-numDigitsCur);
			}
			resultv = v * ivScaleFactor[numDigitsShouldAdd];
			source.resetInternalValue(resultv, (byte)(cs + numDigitsShouldAdd));
		}	
	}
	//------------------------------------------------------------------------------
	public int scaleFactor() throws Throwable {
		// The byte scale is widened to int.
		return ivScale;	 
	}
	//------------------------------------------------------------------------------
	public void setEqual(Object object) throws Throwable {
		// Copies value and scale exactly; a non-FSDecimal argument becomes an Exception, and a
		// null argument passes the cast but throws NullPointerException on the next call.
		FSDecimal decimal = null;
		try {
			 decimal = (FSDecimal) object;
		} catch (ClassCastException ex) {
			 throw new Exception("FSDecimal");
		}
		ivValue = decimal.getDecimalValueForRestrictedUse();
		ivScale = (byte) decimal.scaleFactor();				
	}

	//------------------------------------------------------------------------------
	public void setMaximumScale(byte maximumScale) throws Throwable {
		// The field is static, so the new maximum applies to every instance's later operations;
		// stored values are not rescaled.
		cachedMaximumScale = maximumScale;
	}

	//------------------------------------------------------------------------------
	public void setToZero() throws Throwable {
		// The scale is kept, so zero still prints with the same number of fraction digits, e.g.
		// "0.00".
		ivValue = 0;
	}
	//------------------------------------------------------------------------------
	private void string2FSDecimal(String s, FSDecimal ad) throws Throwable {
		// The default locale comes from the user.language and user.region system properties.
		String language = System.getProperty("user.language");
		String region = System.getProperty("user.region");
		Locale locale = new Locale( (language == null) ? "" : language,
								 			(region == null) ? "" : region);
		string2FSDecimal(s, ad, locale);
	}
	//------------------------------------------------------------------------------
	private void string2FSDecimal(String s, FSDecimal ad,Locale locale) throws Throwable {
		// The integral part is parsed with NumberFormat and the fraction is read by hand from the
		// text after the separator.
		if (s.length() == 0)  {
			throw new Exception("MSG_DEC_INVALID_STRING_FORMAT " + s);
		}
		NumberFormat nf = NumberFormat.getInstance(locale);
		Number number = null;
		byte scale = 0;
		ParsePosition pp = new ParsePosition(0);
		// check if first char is an integer, if it's a decimal point, etc.
		// pad out the start of string with zero if '.' is first
		char first = s.charAt(0);
		// A leading separator gets a 0 in front, so ".5" is parsed as "0.5".
		if (first == new DecimalFormatSymbols(locale).getDecimalSeparator())	 {
			// a '.' (the locale's decimal separator), so prepend 0 to make parsing easier
			s = "0" + s;
		}
		// The test uses the original first character, so for "-.5" the text becomes "-0.5".
		if (first == '-') {
			// if a '-', prepend 0 as follows
			char second = s.charAt(1);
			// A lone "-" has no second character, so charAt throws
			// StringIndexOutOfBoundsException.
			if (! Character.isDigit(second) && second != ' ')	{
				s = "-0" + s.substring(1);
			}
		}
		// Integer-only parsing stops at the decimal separator, leaving the parse position on it.
		nf.setParseIntegerOnly(true);
		number = nf.parse(s,pp);
		int ind = pp.getIndex();
		// Nothing parsed at the start means the text is not a number.
		if (ind == 0) {
			throw new Exception("MSG_DEC_INVALID_STRING_FORMAT " + s);
		}
		long left = number.longValue();
		long right = 0;
		int len = s.length();

		// The scale is the count of characters after the separator: "12.345" has length 6 and
		// stops at 2, so the scale is 3, while "12." keeps scale 0.
		if (ind < len-1){
			//if nf.setParseIntegerOnly(false), then nf.parse(string)
			//would not work right for 32767.00000000001
			//So we have to get the value of the decimal
			//by taking the substring of s the starts right after the decimal point
			//we also have to take the length of s to determine the scale
			scale = (byte)(len - ind - 1);
		}
		if (ind < len-1){
			// Long.parseLong throws NumberFormatException when anything but digits follows the
			// separator, as in "12.3a".
			right= Long.parseLong(s.substring(ind+1));
		}
		// integral and fractional digits together must not exceed 18
		if (totalDigits(left)+scale > 18) {
			// overflow occurred
			String errMsg = s + " which contains " + (totalDigits(left)+scale) + " digits";
			throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
		}
		// "-0.5" parses to left 0, losing the sign, so the leading '-' is checked when the
		// integral part is zero.
		boolean negative = (left <  0 || (left == 0 && right != 0 && s.charAt(0) == '-'));
		if (negative){
			// The magnitude is built first and then negated, so -1.25 becomes ((1 * 100) + 25) *
			// -1 = -125 at scale 2.
			ad.resetInternalValue(((left * -1) * ivScaleFactor[scale] + right) * -1,scale);
		}else{
			ad.resetInternalValue(left*ivScaleFactor[scale]+right,scale);
		}

	}
	//------------------------------------------------------------------------------
	public FSDecimal subtract(FSDecimal subtrahend) throws Throwable {
		// Returns a new object; this object is not changed.
		FSDecimal result = new FSDecimal(this);
		return adjustScaleAndSubtract(this, subtrahend, result, true);
	}
	//------------------------------------------------------------------------------
	public FSDecimal subtract(String subtrahend) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(subtrahend,other);
		FSDecimal result = new FSDecimal(this);
		return adjustScaleAndSubtract(this, other, result, true);
	}
	//------------------------------------------------------------------------------
	public FSDecimal subtractBy(FSDecimal subtrahend) throws Throwable {
		// This object is both the minuend and the result.
		return adjustScaleAndSubtract(this, subtrahend, this, true);
	}
	//------------------------------------------------------------------------------
	public FSDecimal subtractBy(String subtrahend) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(subtrahend,other);
		return adjustScaleAndSubtract(this, other, this, true);
	}

	//------------------------------------------------------------------------------
	public FSDecimal subtractByAndRaise(FSDecimal subtrahend) throws Throwable {
		// For example 1.2 minus 0.01 is 1.19 at scale 2, which raises back to 1.2 at scale 1.
		byte oldScale  = ivScale;
		adjustScaleAndSubtract(this, subtrahend, this, false);
		raiseInPlace(this, oldScale);
		return this;
	}

	//------------------------------------------------------------------------------
	public FSDecimal subtractByAndRaise(String subtrahend) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(subtrahend,other);
		byte oldScale  = ivScale;
		adjustScaleAndSubtract(this, other, this, false);
		raiseInPlace(this, oldScale);
		return this;
	}

	//------------------------------------------------------------------------------
	public FSDecimal subtractByAndRound(FSDecimal subtrahend) throws Throwable {
		// For example 1.2 minus 0.01 is 1.19, which rounds back to 1.2 at scale 1.
		byte oldScale  = ivScale;
		adjustScaleAndSubtract(this, subtrahend, this, false);
		roundInPlace(this, oldScale);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal subtractByAndRound(String subtrahend) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(subtrahend,other);
		byte oldScale  = ivScale;
		adjustScaleAndSubtract(this, other, this, false);
		roundInPlace(this, oldScale);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal subtractByAndTruncate(FSDecimal subtrahend) throws Throwable {
		// For example 1.2 minus 0.01 is 1.19, which truncates back to 1.1 at scale 1.
		byte oldScale  = ivScale;
		adjustScaleAndSubtract(this, subtrahend, this, false);
		truncateInPlace(this, oldScale);
		return this;
	}
	//------------------------------------------------------------------------------
	public FSDecimal subtractByAndTruncate(String subtrahend) throws Throwable {
		FSDecimal other = new FSDecimal(this);
		string2FSDecimal(subtrahend,other);
		byte oldScale  = ivScale;
		adjustScaleAndSubtract(this, other, this, false);
		truncateInPlace(this, oldScale);
		return this;
	}
	//------------------------------------------------------------------------------
	public String toString() {
		// format failures are turned into a message string instead of being thrown.
		try {
			return this.format();
		} catch (Throwable e) {
			return new String("toString() caught Throwable in call to format(), exception is " + e.toString());
		}
	}
	//------------------------------------------------------------------------------
	/**
	 * builds the string without a NumberFormat, converting the left and
	 * right sides separately and joining them with '.'
	 * @return String
	 */
	protected String toStringNoLocale() {
		// Always uses '.' and no grouping, independent of any locale.
		long factor = ivScaleFactor[ivScale];
		long myValue = ivValue;
		byte myScale = ivScale;
		long left = myValue / factor;
		long right = myValue - (left * factor);
		StringBuffer leftString = new StringBuffer(21);
		// A long 0 carries no sign, so -0.5 needs "-0" written out by hand.
		if (left == 0 && right < 0) {
			leftString.append ("-0");
		} else {
			leftString.append(left);
		}
		// The integral text already holds the sign, so the fraction is printed without one.
		if (left <=0 && right < 0) {
			right=-right;
		}
		// At scale 0 the fraction is 0, so the text ends in ".0", e.g. "12.0".
		StringBuffer rightString = new StringBuffer(this.longToString(right));
	
		// pad the right side with leading zeroes up to the scale
		if (rightString.length() < myScale) {
			// Leading zeros are restored up to the scale, so 1.05 (right part 5) becomes "1.05".
			byte diff = (byte)(myScale - rightString.length());
			String zeroStr = "0";
			while (diff-- > 0) {
				rightString = rightString.insert(0,zeroStr);
			}
		}
		
		leftString.append(".");
		leftString.append(rightString);
		return new String(leftString);
	}
	//------------------------------------------------------------------------------
	private byte totalDigits(long value){
		// Counts decimal digits of the magnitude; zero counts as 0 digits.
		byte count = 0;
		value = Math.abs(value);

		while (value > 0){
			count++;
			value=value/10;
		}
		return count;
	}

	//------------------------------------------------------------------------------
	public String trim(String inpString){
		// Removes leading and trailing characters for which Character.isWhitespace is true.
		int leadSpace = 0;
		int stringLen = inpString.length();

		while(leadSpace<stringLen && Character.isWhitespace(inpString.charAt(leadSpace)))
			leadSpace++;

		while(leadSpace<stringLen && Character.isWhitespace(inpString.charAt(stringLen-1)))
			stringLen--;

		// The same string object is returned when nothing was removed; an all-whitespace input
		// becomes "".
		if(leadSpace>0 || stringLen<inpString.length())
			return inpString.substring(leadSpace, stringLen);
		else
			return inpString;
	}
	//------------------------------------------------------------------------------
	public void truncate(int newScale) throws Throwable {
		// Negative targets are rejected and larger ones are capped at the maximum scale.
		if (newScale < 0) {
			throw new Exception("MSG_DEC_INVALID_ARGUMENT " + String.valueOf(newScale));
		}
		byte max = getMaximumScale();
		byte desired = (newScale <= max ? (byte)newScale : max);
		truncateInPlace(this, desired);
	}

	//------------------------------------------------------------------------------
	private long truncate(long v, byte cs, byte ds) throws Throwable {

		// preliminary checking
		if (cs == ds) {
			// Equal scales need no work.
			return v;
		}
		// check if an overflow condition would occur
		if (totalDigits(v) + ds - cs > 18) {
			// overflow occurred
			String errMsg = "result of truncating value " + v + " with current scale=" + 
					cs + " to new scale=" + ds;
			throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
		}
		// Integer division drops digits toward zero, so -12.39 truncated to scale 1 becomes -12.3.
		if (ds < cs) {
			return v/ivScaleFactor[cs-ds];
		} else {
			// ds > cs
			return v * ivScaleFactor[ds - cs];
		}
	}
	//------------------------------------------------------------------------------
	private void truncateInPlace(FSDecimal source, byte ds) throws Throwable {

		// preliminary checking
		byte cs = (byte)source.scaleFactor();
		// Applies the same toward-zero cut as truncate(long, byte, byte) to source.
		if (cs == ds) {
			return;
		}
		long v = source.getDecimalValueForRestrictedUse();
		// check if an overflow condition would occur
		if (totalDigits(v) + ds - cs > 18) {
			// overflow occurred
			String errMsg = "result of truncating value " + source.format() + " with current scale=" + 
					cs + " to new scale=" + ds;
			throw new Exception ("MSG_DEC_OVERFLOW_EXCEPTION " + errMsg);				
		}
		
		long resultv = 0;
		// For example 1.299 at scale 3 truncated to scale 1 becomes 12, i.e. 1.2.
		if (ds < cs) {
			resultv = v/ivScaleFactor[cs-ds];
			source.resetInternalValue(resultv, ds);	
		} else {
			// ds > cs
			resultv = v *  ivScaleFactor[ds - cs];
			source.resetInternalValue(resultv, ds);
		}	
	}
}
