// Fixed-point arithmetic with 12 fractional bits
public abstract class FixedMath
{
    private static int fracBits = 12;
    private static int one = 1 << fracBits;
    private static int fracMask = one - 1;
    private static int zero = 0;
    private static int ln2;
    private static int[] expTable;

    static
    {
        one = 4096;
        ln2 = 12868;
        // expTable[k] holds e^k in fixed point, for example 2.718 * 4096 ≈ 11134. exp multiplies
        // these for the integer part of its argument.
        expTable = new int[]{one, 11134, 30266, 82270, 223636};
    }

    /**
     * Rounds half away from zero. roundDecimal adds 0.5 (2048) to the magnitude, the fractional
     * bits are dropped, and the sign is put back. Example: 6144 (1.5) becomes 8192 >> 12 = 2,
     * -6144 gives -2, and 6143 gives 8191 >> 12 = 1.
     */
    public static int toInt(int fixedValue)
    {
        if (fixedValue < 0)
        {
            return -(roundDecimal(-fixedValue, 0) >> fracBits);
        }
        else
        {
            return roundDecimal(fixedValue, 0) >> fracBits;
        }
    }

    /**
     * Shifting by 12 keeps only whole values from -524288 to 524287; larger values wrap without an
     * error.
     */
    public static int toFixed(int intValue)
    {
        return intValue << fracBits;
    }

    public static int max(int a, int b)
    {
        if (a < b)
        {
            return b;
        }
        else
        {
            return a;
        }
    }

    /**
     * Adds half of the last kept decimal place, with the same sign as number, and leaves dropping
     * the bits to the caller. power starts at 10 and gains a factor of 10 per decimal, so decimals
     * 0 adds 5/10 = 2048 (0.5) and decimals 1 adds 20480 / 100 = 204. div always gets a whole
     * divisor here, so it takes its integer-divide path.
     */
    public static int roundDecimal(int number, int decimals)
    {
        int power = 10;

        for (int i = 0; i < decimals; ++i)
        {
            power *= 10;
        }
        int roundOffset = div(toFixed(5), toFixed(power));

        if (number < 0)
        {
            roundOffset = -roundOffset;
        }
        return number + roundOffset;
    }

    public static int mul(int a, int b)
    {
        int isNegative = 0;
        int usedFracBits = fracBits;
        int mask = fracMask;

        // When either factor has no fractional bits, the other factor is multiplied by that whole
        // part directly, before the sign handling and the overflow check below.
        if ((a & mask) == 0)
        {
            return (a >> usedFracBits) * b;
        }
        if ((b & mask) == 0)
        {
            return a * (b >> usedFracBits);
        }
        if ((a < 0 && b > 0) || (a > 0 && b < 0))
        {
            isNegative = 1;
        }
        if (a < 0)
        {
            a = -a;
        }
        if (b < 0)
        {
            b = -b;
        }
        // Both magnitudes are halved, dropping one fractional bit each time, until each is below 1
        // << (31 - usedFracBits), so that the partial products fit in an int. The final shift by
        // fracBits - usedFracBits restores the 12-bit scale, and the dropped low bits are lost.
        while (max(a, b) >= 1 << 31 - usedFracBits)
        {
            a >>= 1;
            b >>= 1;
            mask >>= 1;
            --usedFracBits;
        }
        // The product is split into whole*whole, frac*frac and the two cross terms, and each is
        // rescaled on its own. Example 1.5 (6144) * 2.5 (10240): 8192 + 1024 + 2048 + 4096 =
        // 15360, which is 3.75.
        int high = (a >> usedFracBits) * (b >> usedFracBits) << usedFracBits;
        int mid1 = (a & mask) * (b & mask) >> usedFracBits;
        int mid2 = (a & ~mask) * (b & mask) >> usedFracBits;
        int mid3 = (a & mask) * (b & ~mask) >> usedFracBits;
        int result = high + (mid1 + mid2) + mid3 << fracBits - usedFracBits;

        // The work is done on magnitudes, so a negative sum means the int wrapped.
        if (result < 0)
        {
            throw new ArithmeticException("Overflow");
        }
        if (isNegative != 0)
        {
            return -result;
        }
        return result;
    }

    public static int div(int dividend, int divisor)
    {
        int isNegative = 0;
        int usedFracBits = fracBits;

        // A divisor of 1.0 returns the dividend unchanged. Any other whole divisor takes an
        // integer divide; a divisor of 0 also lands there, and Java integer division by zero
        // throws ArithmeticException.
        if (divisor == one)
        {
            return dividend;
        }
        if ((divisor & fracMask) == 0)
        {
            return dividend / (divisor >> usedFracBits);
        }
        if ((dividend < 0 && divisor > 0) || (dividend > 0 && divisor < 0))
        {
            isNegative = 1;
        }

        if (dividend < 0)
        {
            dividend = -dividend;
        }
        if (divisor < 0)
        {
            divisor = -divisor;
        }
        // As in mul, both values are halved until they are under 1 << (31 - usedFracBits), so
        // dividend << usedFracBits cannot overflow. Example 1.0 / 1.5: (4096 << 12) / 6144 = 2730,
        // about 0.666.
        while (max(dividend, divisor) >= 1 << 31 - usedFracBits)
        {
            dividend >>= 1;
            divisor >>= 1;
            --usedFracBits;
        }
        int result = (dividend << usedFracBits) / divisor << fracBits - usedFracBits;

        if (isNegative != 0)
        {
            return -result;
        }
        return result;
    }

    public static int add(int a, int b)
    {
        return a + b;
    }

    public static int abs(int value)
    {
        if (value < 0)
        {
            return -value;
        }
        return value;
    }

    public static int sqrtIter(int number, int iterations)
    {
        if (number < 0)
        {
            throw new ArithmeticException("Bad Input");
        }
        if (number == 0)
        {
            return 0;
        }

        // Newton's method starts at (number + 1.0) / 2, and each step averages the guess with
        // number / guess. Example sqrt(4.0): 16384 starts at 10240, and the next step gives (10240
        // + 6553) >> 1 = 8396, moving toward 8192.
        int guess = number + one >> 1;

        for (int i = 0; i < iterations; ++i)
        {
            guess = guess + div(number, guess) >> 1;
        }

        if (guess < 0)
        {
            throw new ArithmeticException("Overflow");
        }
        return guess;
    }

    public static int sqrt(int number)
    {
        return sqrtIter(number, 16);
    }

    public static int exp(int exponent)
    {
        if (exponent == 0)
        {
            return one;
        }

        boolean isNegative = exponent < 0;
        int absExponent = abs(exponent);
        int integerPart = absExponent >> fracBits;
        int fractionalPart = absExponent & fracMask;
        int result = one;

        // The whole part is applied from the table: one factor of expTable[4] for each full group
        // of 4, then expTable[remainder]. For example, 6.0 uses expTable[4] once and expTable[2]
        // once.
        for (int i = 0; i < integerPart / 4; ++i)
        {
            result = mul(result, expTable[4] >> zero);
        }

        if (integerPart % 4 > 0)
        {
            result = mul(result, expTable[integerPart % 4] >> zero);
        }

        if (fractionalPart > 0)
        {
            // Taylor series for the fractional part
            int power = one;
            int sum = 0;
            int factorial = 1;

            // sum gains power / factorial, which is f^i / i!, on each pass. The loop stops early
            // when factorial exceeds power, since the next term would round to 0, or when either
            // value wraps to zero or below.
            for (int i = 0; i < 16; ++i)
            {
                sum += power / factorial;
                power = mul(power, fractionalPart);
                factorial *= i + 1;

                if (factorial > power || power <= 0 || factorial <= 0)
                {
                    break;
                }
            }
            result = mul(result, sum);
        }

        // A negative exponent takes the reciprocal of the result for the positive exponent.
        if (isNegative)
        {
            return div(one, result);
        }
        return result;
    }

    public static int log(int value)
    {
        if (value <= 0)
        {
            throw new ArithmeticException("Bad Input");
        }

        int normalized = value;
        int shifts = 0;

        // Halving brings the value into [1.0, 2.0), and each halving adds 2839 to logPart. Example
        // 4.0 (16384): two shifts leave 4096, x is 0, and the result is 5678.
        while (normalized >= one << 1)
        {
            normalized >>= 1;
            ++shifts;
        }
        int logPart = shifts * (2839 >> zero);
        int result = 0;

        // Only a value below 1.0 reaches this branch, since no halving happened, so logPart is 0.
        // It returns the negated log of the reciprocal, which is above 1.0.
        if (normalized < one)
        {
            return -log(div(one, normalized));
        }

        // Series for ln(1 + x)
        int x = normalized - one;
        int term = 0;
        int i = 1;

        // Alternating series x - x^2/2 + x^3/3 and so on. multiplied is x^i, built from the
        // previous power held in term. It stops after 19 terms or when a power rounds to 0.
        while (i < 20)
        {
            int multiplied;

            if (term == 0)
            {
                multiplied = x;
            }
            else
            {
                multiplied = mul(term, x);
            }
            if (multiplied == 0)
            {
                break;
            }

            int sign = (i % 2 != 0) ? 1 : -1;

            result += (sign * multiplied) / i;
            term = multiplied;
            ++i;
        }
        return logPart + result;
    }

    /**
     * Whole powers come from repeated mul; the fractional exponent uses exp(frac * ln base). A
     * zero base always gives 0, even with exponent 0. A negative base with a fractional exponent
     * throws from log; with a whole one the result is negative when the exponent is odd.
     */
    public static int pow(int base, int exponent)
    {
        boolean isNegative = exponent < 0;
        int absExponent = abs(exponent);
        int integerPart = absExponent >> fracBits;
        int fractionalPart = absExponent & fracMask;
        int result = one;

        // This loop uses up integerPart, so the sign check below reads the whole part again from
        // absExponent.
        while (integerPart-- > 0)
        {
            result = mul(result, base);
        }

        // A sign other than the one the base and the exponent's parity give signals overflow.
        if (result < 0 != (base < 0 && (absExponent >> fracBits & 1) != 0))
        {
            throw new ArithmeticException("Overflow");
        }

        // A fractional exponent is applied as exp(ln(base) * fraction) and multiplied into the
        // result of the whole power.
        if (base != 0 && fractionalPart != 0)
        {
            result = mul(result, exp(mul(log(base), fractionalPart)));
        }
        else if (base == 0)
        {
            result = 0;
        }

        if (isNegative)
        {
            return div(one, result);
        }
        return result;
    }

    public static int distance(int x, int y)
    {
        try
        {
            // Each square comes from pow with exponent 2.0, which takes two mul steps. Any
            // exception along the way, such as an overflow thrown by mul, makes the distance 0.
            return sqrt(add(pow(x, toFixed(2)), pow(y, toFixed(2))));
        }
        catch (Exception e)
        {
            return 0;
        }
    }
}
