package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 来源读取器.
 */
final class SourceReader
{

	/// 读取结束了.
	private boolean eof = false;

	/// 脚本来源.
	private InputStream source = null;
	/**
	 * NONE_CHAR lies above 0xFF, so it can never equal a real byte. pendingChar holds the byte
	 * read ahead after a lone '\r'.
	 */
	private int pendingChar = NONE_CHAR;
	private static final int NONE_CHAR = 0xFFF;

	/// 缓存的当前行内容.
	int lineCount = 0;
	private int pos = -1;
	private int length = 0;
	private byte[] lineBytes = null;

	/// 是否已unread过啦?
	private boolean rewound = false;

	/// 回显?
	OutputStream echo = null;

	/// 一行的缓存.
	private TextBuffer lineBuffer = new TextBuffer( );

	/** Constructor.
	 */
	SourceReader( final InputStream source )
		throws AppException
	{
		this.source = source;

		// 初始化.
		try
		{
			readLine( );
		}
		catch( Throwable e )
		{
			throw new AppException( e.toString() );
		}
	}

	/** 获取当前行的内容.
	 */
	final String currentLine( )
	{
		try
		{
			return new String( lineBytes, 0, length, "utf-8" );
		}
		catch( Throwable e )
		{
			return new String( lineBytes, 0, length );
		}
	}

	/** 读取一个字符.
		1 = EOF, 2 = ENTER, 其它表示对应的字符.
	 */
	final int read( final boolean lookahead ) throws AppException
	{
		// After eof a last line without a trailing newline is still served. Only a missing or
		// empty line yields EOF.
		if( eof ) // 读取结束了.
		{
			if( null == lineBytes )
				return Lexer.TK_EOF;
			else if( 0 == length )
				return Lexer.TK_EOF;
		}

		// 读取下一个.
		int n = pos + 1;
		if( null != lineBytes && n < length )
		{
			// Lookahead returns the next byte without moving pos or echoing it. Bytes from 0x80 up
			// come back negative, so they never equal markers 1 or 2.
			if( lookahead )
				return lineBytes[ n ];
			byte b = lineBytes[ ++pos ];
			// A byte read again after unread is not echoed a second time.
			if( rewound )
				rewound = false;
			else if( echo != null )
			{
				try
				{
					echo.write( b );
				}
				catch( Throwable e )
				{
					throw new AppException( "Unexcept exception: " + e.toString() );
				}
			}
			return b;
		}

		// 下一行.
		n = Lexer.TK_ENTER; // 表示换行符.
		try
		{
			readLine( );
			if( echo != null )
				echo.write( '\n' ); // 自行添加流文件的换行标志.
		}
		catch( Throwable e )
		{
			throw new AppException( "Unexcept exception: " + e.toString() );
		}
		return n;
	}
	/** 回退一个位置.
	 */
	final void unread( )
	{
		if( pos >= 0 )
			pos --;
		else
			return; // A line end cannot be put back; the next read starts the new line.
		rewound = null != echo; // Only a byte that went to the echo is kept from it when read again.
	}

	/** 从流中读取一行数据. 填入lineBuffer中, 换行符不计入内容.
	 */
	private void readLine( ) throws IOException
	{
		// 读取.
		pos = -1;
		length = 0;
		lineBytes = null;
		int c = NONE_CHAR;
		if( pendingChar <= 0xFF )
		{
			c = pendingChar;
			pendingChar = NONE_CHAR;
		}
		else
			c = source.read( );
		lineBuffer.reset( );
		while( c != -1 )
		{
			if( '\r' == c || '\n' == c )
			{
				// "\r\n" counts as one line break. After a lone '\r' the following byte is kept in
				// pendingChar and starts the next line.
				if( '\r' == c && source.available( ) > 0 )
				{
					int next = source.read( );
					if( '\n' != next )
						pendingChar = next;
				}
				break;
			}
			else
				lineBuffer.write( c );

			c = source.read( );
		}
		if( -1 == c )
			eof = true;

		// 存入到当前行.
		lineCount ++;
		length = lineBuffer.size( );
		lineBytes = lineBuffer.getBytes( false );
	}

}
