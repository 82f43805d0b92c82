package unnamed;

public final class Texts
{
	public static String get( int string )
	{
		String result = null;

		try
		{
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
			byte[] temp = GameUtil.resources.loadBytes(string);

			if( temp != null )
			{
				result = new char[temp.length];

				for( int i = 0; i < temp.length; ++i )
				{
					// Each byte maps straight to a char, so only single-byte text is kept as is.
					result[i] = (char)temp[i];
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
