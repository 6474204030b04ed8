package com.belberex.lib;

import java.util.Random;

public class Fixed
{

	/**
	 * Fixed point numbers held in an int, with 16 fraction bits.
	 */
	final static int FRACBITS = 16;
	final static int ONE = 1<<FRACBITS;
	
	private static final Random random = new Random();
	
	public static int intToFixed(int i)
	{
		return i<<FRACBITS;
	}
	
	public static int mul(int a, int b)
	{
		// The product is taken in a long so that it cannot overflow before the shift.
		return (int)(((long)a*b)>>FRACBITS);
	}
	
	public static int div(int a, int b)
	{
		return (int)(((long)a<<FRACBITS)/b);
	}
	
	/** the whole part, as a plain int */
	public static int floor(int f)
	{
		return f>>FRACBITS;
	}
	
	/** a value from 0 up to, not including, 1 */
	public static int rand()
	{
		return random.nextInt(ONE);
	}
}
