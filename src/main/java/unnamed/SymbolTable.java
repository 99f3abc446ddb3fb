/*
 * Stores named Variants in a hash table and resolves dotted names through nested tables, where
 * each part before a dot must name a Variant holding another SymbolTable. lookup never returns
 * null; a missing name gives one shared undefined Variant.
 */
package unnamed;

import java.util.Hashtable;

/** 符号表.
 */
public final class SymbolTable
{

	// 定义名称=值表.
	private Hashtable table = null;

	// 未定义的变量.
	private static Variant UNDEFINED = new Variant( null );

	/// 构造函数.
	public SymbolTable( )
	{
		table = new Hashtable();
	}

	/** 查找指定名称的变量: name1.name2.name3.name4.
	 */
	public final Variant lookup( String name )
	{
		int pos = -1;
		SymbolTable st = this;
		while( true )
		{
			// For "a.b.c", a is looked up here; if its value is a SymbolTable, the search goes on
			// with "b.c" there. If a part holds no table, that part's Variant is returned, so
			// "x.y" gives x itself.
			pos = name.indexOf( '.' );
			if( pos < 0 )
			{
				Variant var = (Variant) st.table.get( name );
				if( null == var )
					var = UNDEFINED;
				return var;
			}
			else
			{
				Variant var = (Variant) st.table.get( name.substring( 0, pos ) );
				if( null == var )
					var = UNDEFINED;
				if( null != var.value && var.value instanceof SymbolTable )
					st = (SymbolTable) var.value;
				else
					return var;
			}
			name = name.substring( pos + 1 );
		}
	}
	/** 放入指定名称的变量: name1.name2.name3.name4.
	 */
	public final void store( String name, final Variant value )
	{
		int pos = -1;
		SymbolTable st = this;
		while( true )
		{
			pos = name.indexOf( '.' );
			if( pos < 0 )
			{
				st.table.put( name, value );
				break;
			}
			else
			{
				// If a prefix is missing or holds no SymbolTable, the loop stops without storing,
				// so storing "a.b" while a is undefined changes nothing.
				Variant var = st.lookup( name.substring( 0, pos ) );
				if( null != var.value && var.value instanceof SymbolTable )
					st = (SymbolTable) var.value;
				else
					break;
			}
			name = name.substring( pos + 1 );
		}
	}

}
