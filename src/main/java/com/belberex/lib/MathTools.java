package com.belberex.lib;

public class MathTools
{

	/**
	 * The exact floor of the square root. The double estimate may be one off for large values,
	 * so it is corrected with integer squares.
	 */
	public static int floorSqrt(long n)
	{
		long r = (long)Math.sqrt(n);
		while (r*r > n) r--;
		while ((r+1)*(r+1) <= n) r++;
		return (int)r;
	}
}
