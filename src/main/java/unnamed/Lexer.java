/*
 * Turns characters from a SourceReader into tokens: keywords, names, calls, element references,
 * numbers, strings, operators, line ends and end of input. The kind goes in token, and any text or
 * number goes in value. nextToken consumes one token, while readToken(true) peeks one and keeps it
 * pending for the next read. scan skips blanks and comments and reads one token. In strict or
 * inBlock mode it throws StatementEndException at a statement or block end. readChars gathers runs
 * of digits or name characters.
 */
package unnamed;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/** 解析器.
 */
final class Lexer
{

	/** 常量定义.
	 */
	public final static int TK_EOF        = 1; /// 无内容可读了.
	/**
	 * Codes 1 and 2 are also what SourceReader.read returns for end of input and a line end, so
	 * scan can match them directly in its switch on the raw character.
	 */
	public final static int TK_ENTER      = 2; /// 当前读取了一个换行.

	public final static int TK_IDENT      = 34; /// 当前是一个变量名称.
	public final static int TK_NUMBER     = 35; /// 当前是一个数值.
	public final static int TK_STRING     = 35; /// 当前是一个字符串常量.
	public final static int TK_PROCEDURE  = 0x031; /// 当前是一个过程调用.
	public final static int TK_ELEMENT    = 0x111; /// 当前是一个元素引用.

	public final static int TK_VAR        = 257; /// 当前是var关键字.

	public final static int TK_IMPORT     = 0x011; /// 当前是import关键字.

	public final static int TK_EXIT       = 0x201; /// 当前是exit关键字.
	public final static int TK_RETURN     = 0x202; /// 当前是return关键字.

	public final static int LB_FUNCTION   = 0x211; /// 当前是function关键字.

	public final static int ST_IF         = 0x231; /// 当前是if关键字.
	public final static int ST_ELSE       = 0x232; /// 当前是else关键字.
	public final static int ST_BREAK      = 0x2F1; /// 当前是break关键字.

	public final static int ST_SWITCH     = 0x271; /// 当前是switch关键字.
	public final static int ST_CASE       = 0x272; /// 当前是case关键字.
	public final static int ST_DEFAULT    = 0x274; /// 当前是default关键字.
	public final static int ST_CONTINUE   = 0x273; /// 当前是continue关键字.

	public final static int ST_DO         = 0x241; /// 当前是do关键字.
	public final static int ST_WHILE      = 0x261; /// 当前是while关键字.
	public final static int ST_FOR        = 0x251; /// 当前是for关键字.

	public final static int ST_TRY        = 0x281; /// 当前是try关键字.
	public final static int ST_FINALLY    = 0x283; /// 当前是finally关键字.

	public final static int C_NULL        = 0x221; /// 当前是一个空值.
	public final static int C_TRUE        = 0x222; /// 当前是条件常量真.
	public final static int C_FALSE       = 0x223; /// 当前是条件常量假.

	public final static int OP_AND        = 0x401; /// 当前是&&操作符.
	public final static int OP_OR         = 0x402; /// 当前是||操作符.
	public final static int OP_NOT        = 0x403; /// 当前是!操作符.
	public final static int OP_PLUS       = 0x301; /// 当前是加号.
	public final static int OP_MINUS      = 0x302; /// 当前是减号.
	public final static int OP_MULTIPLY   = 0x303; /// 当前是乘号.
	public final static int OP_DIV        = 0x304; /// 当前是除号.
	public final static int OP_MOD        = 0x311; /// 当前是模号.
	public final static int OP_BIT_AND    = 0x312; /// 当前是&号.
	public final static int OP_BIT_OR     = 0x313; /// 当前是|号.
	public final static int OP_BIT_POW    = 0x314; /// 当前是^号.
	public final static int OP_BIT_LEFT   = 0x321; /// 当前是<<号.
	public final static int OP_BIT_RIGHT  = 0x322; /// 当前是>>号.

	public final static int OP_ASSIGN     = 0x021; /// 当前是赋值号.
	public final static int OP_EQ_STRICT  = 0x411; /// 当前是等于运算符.
	public final static int OP_NEQ_STRICT = 0x412; /// 当前是不等于运算符.
	public final static int OP_LESS       = 0x413; /// 当前是小于号.
	public final static int OP_LESS_EQ    = 0x414; /// 当前是小于等于号.
	public final static int OP_GRATE      = 0x415; /// 当前是大于号.
	public final static int OP_GRATE_EQ   = 0x416; /// 当前是大于等于号.

	/**
	 * Maps each reserved word to its token code; scan checks every name it reads against this
	 * table before classifying it by the next character.
	 */
	private static Hashtable keywords; /// 关键字列表.
	static
	{
		keywords = new Hashtable( );

		keywords.put( "break", new Integer(ST_BREAK) );
		keywords.put( "case", new Integer(ST_CASE) );
		keywords.put( "continue", new Integer(ST_CONTINUE) );
		keywords.put( "do", new Integer(ST_DO) );
		keywords.put( "default", new Integer(ST_DEFAULT) );
		keywords.put( "exit", new Integer(TK_EXIT) );
		keywords.put( "else", new Integer(ST_ELSE) );
		keywords.put( "function", new Integer(LB_FUNCTION) );
		keywords.put( "false", new Integer(C_FALSE) );
		keywords.put( "for", new Integer(ST_FOR) );
		keywords.put( "finally", new Integer(ST_FINALLY) );
		keywords.put( "import", new Integer(TK_IMPORT) );
		keywords.put( "if", new Integer(ST_IF) );
		keywords.put( "null", new Integer(C_NULL) );
		keywords.put( "return", new Integer(TK_RETURN) );
		keywords.put( "switch", new Integer(ST_SWITCH) );
		keywords.put( "true", new Integer(C_TRUE) );
		keywords.put( "try", new Integer(ST_TRY) );
		keywords.put( "var", new Integer(TK_VAR) );
		keywords.put( "while", new Integer(ST_WHILE) );
	}

	/** 构造函数.
	 */
	Lexer( final SourceReader reader )
	{
		// Both buffers are reused for every token; a run longer than a buffer is moved in chunks
		// into a TextBuffer.
		tokenBuffer = new byte[32];
		stringBuffer = new byte[128];

		this.reader = reader;
	}
	/** 读取下一个Token.
	 */
	final int nextToken( ) throws AppException
	{
		return readToken( false );
	}
	/** 读一个单词. 如果恢复了, 则返回上次的token.
	 */
	final int readToken( final boolean pushBack ) throws AppException
	{
		// With pushBack false, a token left pending by a peek is returned and cleared, else a new
		// one is scanned. With pushBack true, the scanned token stays pending.
		if( !pushBack )
		{
			if( pushedBack )
			{
				pushedBack = false;
				return token;
			}
		}
		else if( pushedBack )
			return token; // A second peek sees the same token.

		// Set before scanning so a peeked token is marked pending; a plain read only gets here
		// with nothing pending.
		pushedBack = pushBack;
		// A peek looks past line ends, so blanks or an empty line before a '{' or else do not
		// hide it.
		while( TK_ENTER == scan( ) && pushBack );
		return token;
	}

	/** 设置内容指示输出.
	 */
	final void setEcho( final OutputStream echo )
	{
		reader.echo = echo;
		// A name or keyword peeked before the echo was set is read again after it, so its text
		// goes to the echo first.
		if( pushedBack && null != echo && null != value && TK_STRING != token )
		{
			try
			{
				// TK_NUMBER shares code 35 with TK_STRING, so peeked numbers are skipped here as
				// well. getBytes() without a charset uses the platform default.
				echo.write( ( (String) value.value ).getBytes( ) );
			}
			catch( Throwable e )
			{}
		}
	}

	// 来源读取器.
	protected SourceReader reader = null;

	/** 读取缓存.
	 */
	private byte[] tokenBuffer = null;
	private byte[] stringBuffer = null;

	private boolean pushedBack = false; /// 是否已读取, 且等待pushBack.
	int token = -1; /// 当前的单词.
	Variant value = null; /// 当前的单词值, 这个也是公开的.

	boolean strict = false; /// 严格模式: 遇到';'、换行或结束时中断扫描.
	boolean inBlock = false; /// 是否在语句块内: 遇到'}'或结束时中断扫描.

	/** 读取指定字符集内的字符列表.
	 */
	private String readChars( final String validChars ) throws AppException
	{
		// Reads characters while they are in validChars and puts back the first that is not, so
		// the caller's next read sees it. When tokenBuffer holds 32 bytes they move to a
		// TextBuffer and p restarts at 0. For example, 40 digits leave 32 in the TextBuffer and 8
		// in tokenBuffer, and the two are joined at the end.
		int p = 0;
		TextBuffer tbuf = null;
		while( true )
		{
			if( p >= tokenBuffer.length )
			{
				if( tbuf == null )
					tbuf = new TextBuffer( );
				try
				{
					tbuf.write( tokenBuffer, 0, p );
					p = 0;
				}
				catch( Throwable e )
				{
					throw new AppException( "Lex.readValid error: " + e.getMessage( ) );
				}
			}

			// 读取-查找.
			tokenBuffer[p] = (byte) reader.read( false );
			// Non-ASCII bytes are negative after the cast and never match, and TK_EOF (1) and
			// TK_ENTER (2) are in no character set, so both also end the run.
			if( validChars.indexOf( tokenBuffer[p] ) < 0 )
			{
				reader.unread( );
				break;
			}
			else
				p ++;
		}

		// 返回.
		byte[] bts = tokenBuffer; // 表示没有缓存.
		if( tbuf != null )
		{
			try
			{
				tbuf.write( tokenBuffer, 0, p );
			}
			catch( Throwable e )
			{
				throw new AppException( "Lex.readValid error(2): " + e.getMessage( ) );
			}
			bts = tbuf.getBytes( false );
			p = tbuf.size( );
		}

		// 转换为Native的字符串.
		try
		{
			return new String( bts, 0, p, "utf-8" );
		}
		catch( UnsupportedEncodingException e )
		{
			return new String( bts, 0, p );
		}
	}

	/** 词法分析.
		仅用于内部，执行一次词法分析. 返回关键字或运算符对应的常量或字符;
		单词流结束后, 返回TK_EOF.
	 */
	private int scan( ) throws AppException
	{
		// 忽略空格后检查是否遇到了结束标记.
		value = null;
		// Only the raw blank bytes are skipped; a line end from the reader arrives as TK_ENTER and
		// becomes a token.
		int c = reader.read( false );
		while( c == ' ' || c == '\t' || c == '\r' || c == '\n' )
		{
			c = reader.read( false );
		}

		// n peeks at the next character for two-character operators, comments and the 0x prefix.
		// At the end of a line the peek already loads the next line and gives TK_ENTER.
		int n = reader.read( true );

		// 开始分析...
		boolean defaultOption = false;
		switch( c )
		{
		case TK_EOF: token = TK_EOF; break;
		case TK_ENTER: token = TK_ENTER; break;

		// 字符串.
		case '"':
			{
				int p = 0;
				TextBuffer tbuf = null;
				// Two bytes of room are left because the default escape case stores two bytes in
				// one step.
				int max = this.stringBuffer.length - 2;

				c = reader.read( false );
				// The closing quote is consumed and not stored; a line end or end of input also
				// ends the string.
				while( c != TK_ENTER && c != TK_EOF && c != '"' )
				{
					// 判断缓存是否满了.
					if( p >= max )
					{
						if( tbuf == null )
							tbuf = new TextBuffer( );
						try
						{
							tbuf.write( stringBuffer, 0, p );
							p = 0;
						}
						catch( Throwable e )
						{
							throw new AppException( "Lex.readString error: " + e.getMessage( ) );
						}
					}

					// 转义字符的处理.
					if( '\\' == c )
					{
						switch( reader.read( true ) )
						{
						case TK_EOF: case TK_ENTER: // 结束或换行.
							// The peek past the line end has already loaded the next line, so the
							// string goes on with that line's first character. At end of input the
							// next read ends it.
							break; // 忽略, 继续读取.

						case 'r': // 返回.
							reader.read( false );
							stringBuffer[p++] = '\r';
							break;

						case 'n': // 换行.
							reader.read( false );
							stringBuffer[p++] = '\n';
							break;

						case 't': // 制表符.
							reader.read( false );
							stringBuffer[p++] = '\t';
							break;

						// Consumes the '0' or 'x', then reads octal or hex digits and keeps only
						// the low byte. "\x4142" parses to 0x4142 and stores 0x42, and "\012"
						// stores 10. A parse failure stores nothing and scanning goes on.
						case '0': case 'x': // 八进制或十六进制.
							{
								c = reader.read( false );
								try
								{
									if( '0' == c )
										stringBuffer[p] = (byte) Integer.parseInt( readChars("01234567"), 8 );
									else
										stringBuffer[p] = (byte) Integer.parseInt( readChars("0123456789.ABCDEFabcdef"), 16 );
									p ++;
								}
								catch( Throwable e )
								{}
							}
							break;

						default: // 十进制数值, 或保留反斜杠和后续字符.
							// Peeks the character after the backslash. A digit 1 to 9 starts a
							// decimal code, so "\65" stores 65. Any other character is stored with
							// its backslash, so \" keeps both bytes and does not end the string.
							stringBuffer[p] = (byte) reader.read( true );
							if( '1' <= stringBuffer[p] && '9' >= stringBuffer[p] )
							{
								try
								{
									stringBuffer[p] = (byte) Integer.parseInt( readChars("0123456789."), 10 );
								}
								catch( Throwable e )
								{}
							}
							else
							{
								stringBuffer[p] = (byte) c;
								stringBuffer[++p] = (byte) reader.read( false );
							}
							p ++;
							break;
						}
					}
					else
					{
						stringBuffer[p++] = (byte) c;
					}

					// 读取下一个.
					c = reader.read( false );
				}
				token = TK_STRING;
				byte[] bts = stringBuffer; // 表示没有缓存.
				if( tbuf != null )
				{
					try
					{
						tbuf.write( stringBuffer, 0, p );
					}
					catch( Throwable e )
					{
						throw new AppException( "Lex.readString error(2): " + e.getMessage( ) );
					}
					bts = tbuf.getBytes( false );
					p = tbuf.size( );
				}

				// 转换为Native的字符串.
				try
				{
					value = new Variant( (byte) 32, new String( bts, 0, p, "utf-8" ) );
				}
				catch( UnsupportedEncodingException e )
				{
					value = new Variant( (byte) 32, new String( bts, 0, p ) );
				}
			}
			break;

		// A '/' followed by anything else is the division operator, handled with the other
		// operators below.
		case '/': // 注释.
			if( n != '/' && n != '*' )
			{
				defaultOption = true;
				break;
			}
			reader.read( false );

			boolean lineComment = ('/' == n);
			boolean nextOpen = true;
			while( nextOpen )
			{
				c = reader.read( false );
				if( lineComment )
				{
					switch( c )
					{
					// The line end is consumed with the comment.
					case TK_ENTER:
						nextOpen = false;
						break;
					}
				}
				else
				{
					switch( c )
					{
					case TK_EOF:
						throw new AppException( "Invalid comment pair." );
					case '*':
						c = reader.read( true );
						switch( c )
						{
						case TK_EOF:
							{
								nextOpen = false;
							}
							break;
						case '/':
							{
								nextOpen = false;
								reader.read( false );
							}
							break;
						}
						break;
					}
				}
			}
			// In strict mode a line comment ends with its line, as a line end does. Otherwise the
			// nested scan stores its result in token, which this call returns after its own strict
			// and inBlock checks.
			if( lineComment && strict )
				token = TK_ENTER;
			else
				scan( );
			break;

		default:
			defaultOption = true;
			break;
		}
		if( defaultOption )
		{
			// A letter or underscore is put back so readChars reads it with the rest. Digits and
			// '.' may follow, so "a.b1" is one name.
			if( "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_".indexOf( c ) >= 0 )
			{
				reader.unread( );

				// When the look-ahead n passed the line end, the reader is on the next line and c,
				// the last character of its line, is the whole name.
				String id = ( TK_ENTER == n ) ? String.valueOf( (char) c ) : readChars( "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_1234567890." );
				value = new Variant( (byte) 32, id );
				Integer idObj = (Integer) keywords.get( id );
				if( idObj != null )
				{
					token = idObj.intValue( );
				}
				else
				{
					// This peek is not consumed and allows no blanks: "f(" is TK_PROCEDURE, "a["
					// is TK_ELEMENT, and "f (" is TK_IDENT.
					c = reader.read( true );
					switch( c )
					{
					case '(': // 表示这是一个过程调用.
						token = TK_PROCEDURE;
						break;

					case '[': // 表示这是一个元素引用, 但也有可能是一个数组.
						token = TK_ELEMENT;
						break;

					default:
						token = TK_IDENT;
						break;
					}
				}
			}
			else if( '0' <= c && '9' >= c )
			{
				reader.unread( );
				token = TK_NUMBER;

				// For "0x1F" the '0' and 'x' are consumed, and the hex digits "1F" give the
				// integer 31.
				if( 'x' != n )
				{
					// Decimal digits and '.' are read together, so "12.5" is one token handed to
					// Variant.parse.
					String num = ( TK_ENTER == n ) ? String.valueOf( (char) c ) : readChars("0123456789.");
					value = Variant.parse( num );
				}
				else
				{
					reader.read( false );
					reader.read( false );
					value = new Variant( (byte) 4,
								new Integer(Integer.parseInt(readChars("0123456789.ABCDEFabcdef"), 16)) );
				}
			}
			else // 运算符.
			{
				n = reader.read( true );
				// A two-character operator consumes its second character only when it matches;
				// otherwise that character stays for the next scan.
				switch( c )
				{
				case '!':
					if( '=' == n )
					{
						reader.read( false );
						token = OP_NEQ_STRICT;
					}
					else
						token = OP_NOT;
					break;

				case '+':
					token = OP_PLUS;
					break;

				case '-':
					token = OP_MINUS;
					break;

				case '*':
					token = OP_MULTIPLY;
					break;

				case '/':
					token = OP_DIV;
					break;

				case '%':
					token = OP_MOD;
					break;

				case '&':
					if( '&' == n )
					{
						reader.read( false );
						token = OP_AND;
					}
					else
						token = OP_BIT_AND;
					break;

				case '|':
					if( '|' == n )
					{
						reader.read( false );
						token = OP_OR;
					}
					else
						token = OP_BIT_OR;
					break;

				case '^':
					token = OP_BIT_POW;
					break;

				case '=':
					if( '=' == n )
					{
						reader.read( false );
						token = OP_EQ_STRICT;
					}
					else
						token = OP_ASSIGN;
					break;

				case '>':
					if( '=' == n )
					{
						reader.read( false );
						token = OP_GRATE_EQ;
					}
					else if( '>' == n )
					{
						reader.read( false );
						token = OP_BIT_RIGHT;
					}
					else
						token = OP_GRATE;
					break;

				case '<':
					if( '=' == n )
					{
						reader.read( false );
						token = OP_LESS_EQ;
					}
					else if( '<' == n )
					{
						reader.read( false );
						token = OP_BIT_LEFT;
					}
					else
						token = OP_LESS;
					break;

				default:
					// Any other character, such as ';', '{' or '}', is returned as its own
					// character code.
					token = c;
					break;
				}
			}
		}

		// token is stored before the throw, so a caller that catches StatementEndException can
		// still see which end was met.
		if( strict )
		{
			if( ';' == token || TK_EOF == token || TK_ENTER == token )
			{
				throw new StatementEndException( );
			}
		}
		if( inBlock )
		{
			if( TK_EOF == token || '}' == token )
			{
				throw new StatementEndException( );
			}
		}
		return token;
	}

}
