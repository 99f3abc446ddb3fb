/*
 * Wraps a ScriptInterpreter that does the parsing, calling and variable work, and gives it this
 * object for callbacks: openStream and invokeExternal, which fail unless a subclass overrides
 * them. A given interpreter's engine, if any, is handed to the new engine. parse and invoke lock
 * this object, so only one of them runs at a time per interpreter.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

/** Interpreter对象.
 */
public class Interpreter
{

	private ScriptInterpreter engine = null; /// 脚本解释器.

	/** Constructor.
	 */
	public Interpreter()
	{
		this( null );
	}
	/** Constructor.
	 */
	public Interpreter( final Interpreter interpreter )
	{
		engine = new ScriptInterpreter( this, interpreter==null ? null : interpreter.engine );
	}

	/** 打开一个资源. 需要由子类实现.
	 */
	public InputStream openStream( final String resource, final boolean enforceNewScope )
	{
		// sneakyThrow throws a checked Throwable without a throws clause; its return type only
		// lets this line read as a throw statement.
		throw sneakyThrow( new Throwable( "Need implement the function." ) );
	}

	/** 解析指定的脚本.
	 */
	public final Object parse( InputStream source )
		throws AppException
	{
		synchronized( this )
		{
			return engine.execute( source );
		}
	}
	/** 执行已解析的脚本.
	 */
	public final Variant invoke( final String func, final Vector arguments )
		throws AppException
	{
		synchronized( this )
		{
			return engine.call( func, arguments );
		}
	}
	/** 执行扩展函数.
	 */
	public Variant invokeExternal( final Variant host, final String func, final Vector arguments )
		throws AppException
	{
		throw new AppException( "Unsupport external function: " + func );
	}

	/** 读取一个指定的全局变量.
	 */
	public final Variant getVariable( final String name )
	{
		return engine.lookupVariable( name );
	}
	/** 判断一个指定的全局变量是否存在.
	 */
	public final boolean hasVariable( final String name )
	{
		return engine.isVariableDefined( name );
	}
	/** 设置一个指定的全局变量.
	 */
	public final void setVariable( final String name, final Variant data )
	{
		engine.declareVariable( name, data );
	}

	/** 不经声明地抛出任意异常.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T
	{
		throw (T) thrown;
	}

}
