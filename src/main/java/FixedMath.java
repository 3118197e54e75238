/**
 * Signed fixed-point arithmetic with 13 fractional bits, so 8192 stands for 1.0. Multiplication
 * and division work on magnitudes and reapply the sign at the end. sqrt iterates divFixed. The
 * trig functions fold an angle into one quadrant before evaluating short polynomials, and
 * atan2Fixed combines divFixed, sqrt and mulFixed.
 */
public abstract class FixedMath {

	private static final int FRAC_BITS = 13;

	private static final int[] sinCoeffs = { 62, 1360 };

	private static final int[] asinCoeffs = { -154, 608, 1737, 12867 };

	private static final int[] invTable = { 5461, 3276, 2340, 1820, 1489, 1254, 1212 };

	private static final int[] polyTable = { 1365, -23, 0, -1, 0 };

	private static int atanEpsilon = 65;

	// /Conversion

	public static int toFixed(int someInt) {
		if (someInt < 0) {
			// Shifting the magnitude and then negating keeps the conversion symmetric, so -3
			// becomes -24576.
			return -(-someInt << FRAC_BITS);
		} else {
			return someInt << FRAC_BITS;
		}
	}

	public static int toInt(int someFixed) {
		if (someFixed < 0) {
			// Shifting the magnitude truncates toward zero: -1.5 (-12288) gives -1, where an
			// arithmetic shift of the signed value would give -2.
			return -(-someFixed >> FRAC_BITS);
		} else {
			return someFixed >> FRAC_BITS;
		}
	}

	// /Multiplication
	public static int mulFixed(int a, int b) {
		if (a == 0 || b == 0) {
			return 0;
		}
		boolean hasVal1Neg = false;
		boolean hasVal2Neg = false;
		int val1 = a;
		int val2 = b;
		if (val1 < 0) {
			hasVal1Neg = true;
			val1 = -val1;
		}
		if (val2 < 0) {
			hasVal2Neg = true;
			val2 = -val2;
		}
		// Splits each magnitude into an integer part and a 13-bit fraction; the mask is 0x1FFF
		// because >>> binds tighter than &.
		int i1 = val1 >> FRAC_BITS;
		int i2 = val2 >> FRAC_BITS;
		int r1 = val1 & 0xFFFFFFFF >>> (32 - FRAC_BITS);
		int r2 = val2 & 0xFFFFFFFF >>> (32 - FRAC_BITS);

		int returnVal = 0;
		// Expands (i1+r1)(i2+r2) so that two full values are never multiplied together; 1.5*2.0
		// gives i1=1, r1=4096, i2=2, r2=0, so 16384+8192=24576, which is 3.0.
		returnVal = (i1 * i2 << FRAC_BITS) + (r1 * i2) + (i1 * r2)
				+ ((r1 * r2) >> FRAC_BITS);
		if (hasVal1Neg ^ hasVal2Neg) {
			returnVal = -returnVal;
		}
		return returnVal;
	}

	// /Division
	public static int divFixed(int a, int b) {
		if (a == 0) {
			return 0;
		}
		// Division by zero saturates to the largest magnitude with the numerator's sign instead of
		// throwing.
		if (b == 0) {
			if (a < 0) {
				return Integer.MIN_VALUE + 1;
			}
			return Integer.MAX_VALUE;
		}
		boolean hasVal1Neg = false;
		boolean hasVal2Neg = false;
		int val1 = a;
		int val2 = b;
		int shift1 = 0;
		int shift2 = 0;
		int num = val1;
		int denom = val2;
		if (val1 < 0) {
			hasVal1Neg = true;
			val1 = -val1;
		}
		if (val2 < 0) {
			hasVal2Neg = true;
			val2 = -val2;
		}
		int cnt = 0;
		// Counts the zero bits below bit 30 so the numerator can be shifted as high as possible,
		// which keeps precision.
		while (((1 << (30 - cnt)) & val1) == 0) {
			shift1++;
			cnt++;
		}
		cnt = 0;
		// Counts trailing zero bits of the divisor; dropping them loses nothing and shrinks the
		// denominator.
		while (((1 << (cnt)) & val2) == 0) {
			shift2++;
			cnt++;
		}
		// The raw quotient carries a scale of 2^(shift1+shift2), and shL rescales it to 13
		// fractional bits; for 1.0/2.0, shift1=17, shift2=14, q=2^30, shL=-18, giving 4096, which
		// is 0.5.
		int shL = FRAC_BITS - (shift1 + shift2);
		num = val1 << shift1;
		denom = val2 >> shift2;
		int q = num / denom;
		if (shL > 0) {
			q = q << (shL);
		} else {
			q = q >> -(shL);
		}
		if (hasVal1Neg ^ hasVal2Neg) {
			q = -q;
		}
		return q;
	}

	public static int sqrt(int a) {
		int initGuess, res;
		// Newton iteration: start from (a+1)/2, then make eight passes, each averaging the guess
		// with a/guess.
		res = a + (1 << FRAC_BITS);
		initGuess = (res >> 1);
		for (int i = 0; i < 8; i++) {
			int div = divFixed(a, initGuess);
			res = (initGuess + div);
			initGuess = res >> 1;
		}
		return res >> 1;
	}

	// angles are fixed-point radians: 12867 = pi/2, 25735 = pi, 38602 = 3pi/2, 51470 = 2pi
	public static int sinFixed(int a) {
		int sx;
		int x;
		int sign = 1;
		// Java's % keeps the dividend's sign, so negative angles are shifted back into [0, 51470).
		if ((x = a % 51470) < 0)
			x += 51470;

		// Folds quadrants two to four onto [0, pi/2] using sin(pi-x)=sin(x), sin(x-pi)=-sin(x) and
		// sin(2pi-x)=-sin(x), and records the sign.
		if (x > 12867 && x <= 25735) {
			x = 25735 - x;
		} else if (x > 25735 && x <= 38602) {
			x = x - 25735;
			sign = -1;
		} else if (x > 38602) {
			x = 51470 - x;
			sign = -1;
		}
		// Evaluates x*(1 + x^2*(c0*x^2 - c1)) from sinCoeffs, all in fixed point.
		sx = mulFixed(x, x);
		int part1 = mulFixed(sinCoeffs[0], sx);
		int s = mulFixed((part1 - sinCoeffs[1]), sx);
		s += 1 << FRAC_BITS;
		s = mulFixed(s, x);
		return sign * s;
	}

	public static int cosFixed(int a) {
		// Uses cos(a) = sin(pi/2 - a).
		return sinFixed(12867 - a);
	}

	public static int tanFixed(int a) {
		// Where the cosine reaches zero, divFixed saturates rather than throwing.
		return divFixed(sinFixed(a), cosFixed(a));
	}

	// b is the vertical component, a the horizontal one
	public static int atan2Fixed(int b, int a) {
		int r;
		// Answers exactly horizontal and nearly vertical directions (|a| within atanEpsilon)
		// directly, avoiding a huge or saturated b/a.
		if (b == 0) {
			if (a >= 0) {
				return 0;
			} else if (a < 0) {
				return 25735;
			}
		} else if (a >= -atanEpsilon && a <= atanEpsilon) {
			if (b > 0) {
				return 12867;
			} else {
				return -12867;
			}
		}
		int num;
		// Only the slope's magnitude is used; the quadrant is restored later from the signs of a
		// and b.
		num = divFixed(b, a);
		if (num < 0)
			num = -num;
		// r is the sine of the angle; asin(r) ~ pi/2 - sqrt(1 - r) * poly(r)
		r = divFixed(num, sqrt((1 << FRAC_BITS) + mulFixed(num, num)));
		boolean d = false;
		if (r < 0) {
			d = true;
			r = -r;
		}
		// Horner evaluation of the cubic in asinCoeffs, fed into the pi/2 - sqrt(1-r)*poly form to
		// give the reference angle.
		int poly = mulFixed(mulFixed(mulFixed(asinCoeffs[0], r) + asinCoeffs[1], r) - asinCoeffs[2], r)
				+ asinCoeffs[3];
		r = 12867 - mulFixed(sqrt((1 << FRAC_BITS) - r), poly);
		if (d)
			r = -r;
		// Right half-plane returns plus or minus r; left half-plane mirrors to pi - r or r - pi.
		if (a > 0) {
			if (b > 0)
				return r;
			else
				return -r;
		}
		if (b > 0)
			return 25735 - r;
		return r - 25735;
	}

	public static int scaleSmall(int someFixed) {
		return mulFixed(someFixed, 0x8E);
	}

	public static int scaleLarge(int someFixed) {
		return mulFixed(someFixed, 0x72980);
	}
}
