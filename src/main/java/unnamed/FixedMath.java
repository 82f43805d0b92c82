/*
 * Provides integer trigonometry and square roots. load fills 360-entry sine and cosine tables from
 * pack entries 3 and 4 once, and derives a tangent table from them. sin and cos wrap any int angle
 * into 0..359 before indexing, so load must run first. mulSin and mulCos multiply by a table value
 * and shift right by 10, which divides by 1024.
 */
package unnamed;

public final class FixedMath
{	
	public static long mulCos( long a, int b ){ return a*cos(b)>>10; }
	public static long mulSin( long a, int b ){ return a*sin(b)>>10; }

	public static short[] sinTable, cosTable;
	public static int[] tanTable;
		
	public static void load( final ResourceReader resources ) throws Exception
	{		
		// The null check makes repeated calls a no-op, so the tables are read from the pack only
		// once.
		if( sinTable == null )
		{
			resources.open(3);
			sinTable = resources.readShorts(2);

			resources.open(4);
			cosTable = resources.readShorts(2);

			tanTable = new int[360];

			for( int i = 0; i < 360; ++i )
			{
				// A cosine of zero or below is treated as 1, which avoids division by zero.
				tanTable[i] = (sinTable[i] << 10) / (cosTable[i] > 0 ? cosTable[i] : 1);
			}
		}
	}
	
	private static int normalizeAngle( int value )
	{
		// Java's % keeps the sign of the dividend, so -370 % 360 gives -10 and the loop then adds
		// 360 to reach 350.
		value %= 360;
		
		while( value < 0 )
		{
			value += 360;
		}
		
		return value;
	}
	
	public static int sin( int value )
	{
		return sinTable[normalizeAngle(value)];
	}
	
	public static int cos( int value )
	{
		return cosTable[normalizeAngle(value)];
	}
	
	// Integer square root, bit by bit
	public static long sqrt( long n )
	{
		long a = n;
		long b = 0L;
		long q = 1L << 40;

		// Lowers q to the largest power of four not above n; for n=10, q ends at 4.
		while( q > a )
		{
			q >>= 2;
		}

		while( q != 0L )
		{
			long t = b + q;
			b >>= 1;

			if( a >= t )
			{
				a -= t;
				b += q;
			}

			q >>= 2;
		}
		
		// Trace for n=10: the first pass gives a=6, b=4; the second gives a=1, b=3; then q reaches
		// 0 and 3 is returned.
		return b;
	}
}
