/*
 * Loads a whole resource pack into one byte array, then reads entries out of it by offset.
 * openPack records the path and length and loads the bytes. open, loadRawImage and the reads that
 * follow use the position cursor. LevelData.offsets gives each entry's start, and an entry's
 * length is the next offset minus its own. Multi-byte values are big-endian.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceReader
{
	public byte[] data = null;
	public int position;
	
	public DataInputStream input;
	public String resourcePath;
	
	public int packLength;
	
	public final void openPack( String resourcePath, int packLength )
	{
		try
		{
			this.packLength = packLength;
			// Clearing data makes ensureLoaded read the new pack instead of keeping the old bytes.
			data = null;
			this.resourcePath = resourcePath;
			
			ensureLoaded();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void open( final int entryIndex ) throws Exception
	{
		seek( LevelData.offsets[entryIndex] );
	}
		
	public final short[] readShorts( final int valueByteSize ) throws Exception
	{
		// The count is a 16-bit big-endian value, so bytes 0x00 0x03 give size 3.
		int size = (data[position+1] & 0xFF) | ((data[position] & 0xFF) << 8);
		
		position += 2;
		
		// A count of zero returns null rather than an empty array.
		short[] result = size > 0 ? new short[size] : null;
		
		if( valueByteSize == 1 )
		{
			for( int i = 0; i < size; ++i )
			{
				// A one-byte value is sign-extended, so 0xFF becomes -1.
				result[i] = data[position];
				++position;
			}
		}
		else
		{
			for( int i = 0; i < size; ++i )
			{
				result[i] = (short)((data[position+1] & 0xFF) | ((data[position] & 0xFF) << 8));
				position += 2;
			}
		}
		
		return result;
	}
	
	public final short[][] readShortMatrix( final int valueByteSize ) throws Exception
	{
		// The row count is one signed byte, so bytes 0x80 to 0xFF give a negative count; that
		// skips the loop and returns null.
		int rows = data[position];
		
		++position;
		
		short[][] result = rows > 0 ? new short[rows][] : null;
		
		for( int i = 0; i < rows; ++i )
		{
			result[i] = readShorts( valueByteSize );
		}
		
		return result;
	}

	private void ensureLoaded() throws Exception
	{		
		if( data == null )
		{
			input = new DataInputStream( getClass().getResourceAsStream(resourcePath) );
			data = readFully( packLength, input );
			// readFully moves position forward by the byte count, so it is set back to 0 here to
			// start at the beginning of the pack.
			position = 0;
			
			input.close();
			input = null;
			
			GameUtil.collectGarbage();
		}
	}
	
	private void seek( int entryOffset ) throws Exception
	{
		ensureLoaded();
		position = entryOffset;
	}
	
	private byte[] readFully( int byteCount, InputStream source ) throws Exception
	{
		byte[] buffer = new byte[byteCount];
		
		int bytesRead = 0;
		int thisRead = 0;
		
		// read may return fewer bytes than asked, so this loops until the buffer is full or read
		// returns -1; on early end the rest stays zero.
		while( bytesRead < byteCount && thisRead >= 0 )
		{
			bytesRead += thisRead;
			thisRead = source.read( buffer, bytesRead, byteCount-bytesRead );
		}
		
		position += byteCount;
		
		return buffer;
	}

	public final byte[] loadBytes( int entryIndex ) throws Exception
	{
		// The entry needs offsets[entryIndex+1] to exist, and data must already be loaded, because
		// this method does not call ensureLoaded.
		int length = LevelData.offsets[entryIndex+1]-LevelData.offsets[entryIndex];
		int offset = LevelData.offsets[entryIndex];
		
		byte[] result = new byte[length];
		
		System.arraycopy( data, offset, result, 0, length );
		
		return result;
	}
	
	public final Image loadImageFile( String fileName, int length )
	{
		Image result = null;
		
		try
		{
			InputStream input = getClass().getResourceAsStream( fileName );
			
			result = Image.createImage( readFully(length, input), 0, length );
			
			input.close();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public final Image loadImage( int index )
	{
		Image result = null;

		try
		{			
			result = loadRawImage( index );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();

			result = null;
		}

		return result;
	}
	
	public final Image loadRawImage( int index ) throws Exception
	{
		Image result = null;

		ensureLoaded();

		int length = LevelData.offsets[index+1] - LevelData.offsets[index];
		int offset = LevelData.offsets[index];

		result = Image.createImage( data, offset, length );

		// Leaves the cursor just past the image entry.
		position = offset + length;

		return result;
	}

}
