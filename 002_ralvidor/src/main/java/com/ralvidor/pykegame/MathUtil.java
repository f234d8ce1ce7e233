package com.ralvidor.pykegame;

/**
 * Provide various maths functions which can be used
 * as a supplement of the existing Math class.
 */
public final class MathUtil
{
  public static final byte[] keyA = {0x6a, 0x65, 0x72, 0x72};
  public static final byte[] keyB = {0x72, 0x61, 0x63, 0x68};
  public static final byte[] keyC = {0x7a, 0x6f, 0x65, 0};

  /**
   * Fixed point with 8 fractional bits: 1.0 is 256.
   */
  private static final int FRAC_BITS = 8;
  private static final int MAX_NEWTON_ITERATIONS = 12;

  private static int fixedDivide(int a, int b)
  {
    // Shifting by 16 and then dropping 8 leaves the quotient in 8.8 format, e.g. 512/256 gives 512
    // (2.0/1.0 = 2.0); the long keeps the shift from overflowing, and b must not be zero.
    return (int) ((((long) a << (FRAC_BITS + FRAC_BITS)) / b) >> FRAC_BITS);
  }

  /**
   * Compute a fixed point square root using Newton's method.
   *
   * @param value value to compute the square root of (>=0)
   *
   * @return square root of value in fixed point
   */
  public static int sqrt(int value)
  {
    if (value > 0)
    {
      // The starting guess (value + 1.0) / 2 is never zero for a positive value, so fixedDivide
      // never divides by zero.
      int x = (value + (1 << FRAC_BITS)) >> 1;
      // A fixed number of iterations, with no test for convergence.
      for (int i = 0; i < MAX_NEWTON_ITERATIONS; i++)
      {
        x = (fixedDivide(value, x) + x) >> 1;
      }
      return x;
    }

    // Zero and negative inputs both return 0.
    return 0;
  }

  public static int abs(int value)
  {
    return value < 0 ? -value : value;
  }

  public static boolean arrayEquals(byte[] a, byte[] b)
  {
    if (a == null && b == null)
    {
      return true;
    }

    if (a == null && b != null || a != null && b == null)
    {
      return false;
    }

    if (a.length != b.length)
    {
      return false;
    }

    for (int i = 0; i < a.length; i++)
    {
      if (a[i] != b[i])
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Behaves like mod in Python, e.g. positiveMod(-90, 360) returns 270
   *
   * @param a the numerator
   * @param b the denominator
   * @return a % b
   */
  public static int positiveMod(int a, int b)
  {
    if (a < 0)
    {
      int mod_a = a % b;
      // An exact multiple returns 0 rather than b; e.g. -360 mod 360 gives 0, while -90 gives 270.
      return mod_a == 0 ? 0 : mod_a + b;
    }

    return a % b;
  }
}
