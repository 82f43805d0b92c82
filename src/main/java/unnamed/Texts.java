/*
 * Loads a numbered resource through GameUtil.resources and returns it either as a String in the
 * platform's default charset or as one char per byte. Null bytes or any exception give null, and
 * the exception's stack trace is printed.
 */
package unnamed;

public final class Texts
{
	public static String get( int string )
	{
		String result = null;

		try
		{
			// If loadBytes returns null, the String constructor throws a NullPointerException,
			// which the catch prints, so the result stays null.
			result = new String( GameUtil.resources.loadBytes(string) );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}

		return result;
	}
	
	public static char[] getChars( int string )
	{
		char[] result = null;

		try
		{
			byte[] bytes = GameUtil.resources.loadBytes(string);

			if( bytes != null )
			{
				result = new char[bytes.length];

				for( int i = 0; i < bytes.length; ++i )
				{
					// The cast sign-extends the byte, so a byte of 0x80 or above becomes a char
					// from U+FF80 up rather than its Latin-1 character.
					result[i] = (char)bytes[i];
				}
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}

		return result;
	}
}
