/*
 * A two-component fixed-point vector with a cached length that only updateLength refreshes, so
 * call it after changing x or y and before project, which divides by it.
 */
package unnamed;

public final class Vector2
{
	public long x;
	public long y;
	public long length;

	public Vector2()
	{
		setComponents(0L, 0L);
	}

	private void setComponents(long x, long y)
	{
		this.x = x;
		this.y = y;
	}

	public final void setPolar(long magnitude, int angleFixed)
	{
		// The trig values are scaled by 1024, undone by the shift. Example: magnitude 100 at
		// cosine 1024 gives x 100.
		x = magnitude * FixedMath.cos(angleFixed) >> 10;
		y = magnitude * FixedMath.sin(angleFixed) >> 10;
	}

	public static Vector2 subtract(Vector2 result, Vector2 a, Vector2 b)
	{
		result.x = a.x - b.x;
		result.y = a.y - b.y;
		return result;
	}

	public static long dot(Vector2 a, Vector2 b)
	{
		return a.x * b.x + a.y * b.y;
	}

	public static Vector2 project(Vector2 result, Vector2 v, Vector2 onto)
	{
		if (onto.length > 0L)
		{
			// k is the dot product over the length, and each component is scaled by k over the
			// length, truncating at each division.
			long k = (v.x * onto.x + v.y * onto.y) / onto.length;
			result.x = k * onto.x / onto.length;
			result.y = k * onto.y / onto.length;
		}
		else
		{
			result.x = 0L;
			result.y = 0L;
		}

		return result;
	}

	public final void updateLength()
	{
		length = FixedMath.sqrt(x * x + y * y);
	}

	public final String toString()
	{
		return (new StringBuffer())
				.append("[x:").append(x)
				.append(", y:").append(y)
				.append(", length:").append(length)
				.append("]").toString();
	}
}
