/*
 * Exposes a Java constructor as a query function named "new". Its parameter types come from the
 * constructor's generic parameter types, and its result type comes from the declaring class. On
 * each evaluation the security policy must allow the class name; then each argument is converted
 * with its converter, the constructor is invoked reflectively, and the new object is wrapped as a
 * result sequence. Reflection failures are mapped as follows: bad arguments and access failures
 * become internal exceptions, while abstract classes and exceptions thrown by the constructor
 * become query errors.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A function call to a java constructor.
 */
public class JavaConstructorCall extends ModuleFunction {

	private final Constructor<?> constructor;
	private final String className;
	
	public JavaConstructorCall(Constructor<?> c) {
	  super("new", c.getName(), toParameterTypes(c, c.getGenericParameterTypes()), ItemFactory.JavaTypeComprehension.typeOf(c.getDeclaringClass()));
		constructor = c;
		// Cached once so the security check on every call needs no reflection.
		className = constructor.getDeclaringClass().getName();
	}

	@Override
	public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
		// Checked before any argument is converted, so a refused class never has its arguments
		// evaluated.
		if (! context.getSecurityPolicy().allowMinetraJava(className))
			throw new MinetraXQuerySecurityException(info,"Query not allowed to instantiate "+className
				);
		
		try {
			// The argument count and converters come from the superclass, and args must hold at
			// least that many sequences.
			Object[] jargs = new Object[argCount];
			for (int i = 0; i < argCount; i++)
				jargs[i] = argConverters[i].toJavaObject(args[i]);
			Object object = constructor.newInstance(jargs);
			return ItemFactory.fromObject(info, context, object);
		} catch (IllegalArgumentException e) {
			throw new MinetraXQueryInternalException(info, e, 
					"Failed to invoke Java constructor " + getFunctionLocalName() + "/"
							+ getArgumentCount()
					);
		} catch (InstantiationException e) {
			throw new MinetraXQueryErrorException(info, null, e, 
					"Cannot invoke Java constructor of an interface or abstract class"
					+ getFunctionLocalName() + "/"
					+ getArgumentCount()
					);
		} catch (IllegalAccessException e) {
			throw new MinetraXQueryInternalException(info,  e, 
					"Failed to invoke Java constructor " + getFunctionLocalName() + "/"
							+ getArgumentCount() 
					);
		} catch (InvocationTargetException e) {
			// The constructor's own exception, not the reflection wrapper, is passed on as the
			// cause.
			throw new MinetraXQueryErrorException(info, null, e.getTargetException(), 
					"Java constructor " + getFunctionLocalName() + "/"
							+ getArgumentCount()
							+ " threw an exception: "
							+ e.getMessage()
					);
		}
	}

	@Override
	public String toString() {
		return getFunctionLocalName() + " (" + constructor.toGenericString()
				+ ")";
	}
}
