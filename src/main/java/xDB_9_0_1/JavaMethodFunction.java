/*
 * Exposes one reflected Java method as an XQuery module function. The constructor derives the
 * function name, parameter types and return type from the method's generic signature. evaluate
 * converts the XQuery arguments with argConverters, invokes the method and wraps the result back
 * into a sequence. For an instance method the first XQuery argument supplies the receiver, so
 * argCount is one larger than the Java parameter count.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class JavaMethodFunction extends ModuleFunction {

    private final Method method;
    private final String className;
    private final boolean needsInstance;


    public JavaMethodFunction(Method method) {
        super(ItemFactory.toFunctionName(method.getName()), method.getName(), toParameterTypes(method, method.getGenericParameterTypes()), ItemFactory.JavaTypeComprehension.toSequenceType(method.getGenericReturnType()));

        this.method = method;
        this.className = method.getDeclaringClass().getName();

        // Static methods are invoked with a null receiver, which Method.invoke ignores.
        this.needsInstance = !Modifier.isStatic(method.getModifiers());
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        // The security policy is consulted with the declaring class name before any argument is
        // converted or any Java code runs.
        if (!context.getSecurityPolicy().allowMinetraJava(this.className)) {
            throw new MinetraXQuerySecurityException(info, "Query not allowed to use " + this.className);
        }

        Object instance = null;
        Object[] jargs = null;

        if (this.needsInstance) {
            jargs = new Object[this.argCount - 1];
        } else {
            jargs = new Object[this.argCount];
        }

        try {
            if (this.needsInstance) {
                // the first argument is the receiver, the rest are the method's parameters
                instance = this.argConverters[0].toJavaObject(args[0]);
                for (int i = 1; i < this.argCount; i++) {
                    jargs[i - 1] = this.argConverters[i].toJavaObject(args[i]);
                }
            } else {
                for (int i = 0; i < this.argCount; i++) {
                    jargs[i] = this.argConverters[i].toJavaObject(args[i]);
                }
            }

            // IllegalArgumentException and IllegalAccessException mean the reflective call could
            // not be made, and they become internal errors. InvocationTargetException means the
            // Java method ran and threw; it is reported as a query error that includes the arity.
            Object object = this.method.invoke(instance, jargs);
            return ItemFactory.fromJavaObject(info, context, object);
        } catch (IllegalArgumentException e) {
            throw new MinetraXQueryInternalException(info, e, "Failed to invoke Java module function " + getModuleNamespace() + "/" + getFunctionLocalName());
        } catch (IllegalAccessException e) {
            throw new MinetraXQueryInternalException(info, e, "Failed to invoke Java module function" + getModuleNamespace() + "/" + getFunctionLocalName());
        } catch (InvocationTargetException e) {
            throw new MinetraXQueryErrorException(info, null, e, "Java module function " + getModuleNamespace() + "/" + getFunctionLocalName() + "/" + this.argCount + " threw an exception");
        }
    }


    @Override
    public String toString() {
        return getModuleNamespace() + " (" + this.method.toGenericString() + ")";
    }
}
