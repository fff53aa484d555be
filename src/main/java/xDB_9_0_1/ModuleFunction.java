/*
 * Wraps a Java method or constructor so that a query can call it. The constructor copies each
 * converter's static type into parameterTypes, so the declared argument types and the argument
 * count both follow the converter array. The two toParameterTypes methods build that array from
 * reflection. When the function is called, each ArgConverter reads its argument sequence with
 * toJavaObject, and each item passes through convert. Narrowing to a primitive or boxed number
 * goes through convertNumber. moduleNamespace is the only mutable field: it stays null until the
 * package-private setter assigns it.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A function of a Java module: a public method or constructor of the module's class, called
 * from a query. Each parameter has a converter that turns the argument sequence into a Java
 * value of the parameter's type; for an instance method the first argument is the receiver.
 */
public abstract class ModuleFunction extends TypedFunction {
    private final String localName;
    private final String javaName;
    private final SequenceType returnType;
    private final SequenceType[] parameterTypes;
    private String moduleNamespace;

    protected final ArgConverter[] argConverters;
    protected final int argCount;

    /**
     * @param localName the name under which queries call the function
     * @param javaName the name of the method, or of the class for a constructor
     * @param argConverters one converter per query argument
     * @param returnType the static type of the result
     */
    protected ModuleFunction(String localName, String javaName, ArgConverter[] argConverters, SequenceType returnType) {
        this.localName = localName;
        this.javaName = javaName;
        this.argConverters = argConverters;
        // acceptsArgCount compares against this length, so a query must pass exactly one argument
        // per converter, receiver included.
        this.argCount = argConverters.length;
        this.returnType = returnType;
        this.parameterTypes = new SequenceType[argCount];
        // Index i of parameterTypes always describes converter i, because both arrays come from
        // the same converter array in the same order.
        for (int i = 0; i < argCount; i++) {
            parameterTypes[i] = argConverters[i].getType();
        }
    }

    public String getFunctionLocalName() {
        return localName;
    }

    public String getJavaName() {
        return javaName;
    }

    public String getModuleNamespace() {
        return moduleNamespace;
    }

    void setModuleNamespace(String namespace) {
        this.moduleNamespace = namespace;
    }

    public int getArgumentCount() {
        return argCount;
    }

    public boolean acceptsArgCount(int argc) {
        return argc == argCount;
    }

    public SequenceType getSignature() {
        return returnType;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        // The same shared array is returned for every argc, so callers must not modify it.
        return parameterTypes;
    }

    /** Converters for the parameters of a method, preceded by one for the receiver of an instance method. */
    protected static ArgConverter[] toParameterTypes(Method method, Type[] types) {
        List<ArgConverter> converters = new ArrayList<ArgConverter>(types.length + 1);
        // An instance method with two parameters gets three converters, the first for its
        // declaring class; a static method with two parameters gets two.
        if (!Modifier.isStatic(method.getModifiers())) {
            converters.add(new ArgConverter(method.getDeclaringClass()));
        }
        for (Type type : types) {
            converters.add(new ArgConverter(ItemFactory.JavaTypeComprehension.rawClass(type)));
        }
        return converters.toArray(new ArgConverter[converters.size()]);
    }

    /** Converters for the parameters of a constructor. */
    protected static ArgConverter[] toParameterTypes(Constructor<?> constructor, Type[] types) {
        ArgConverter[] converters = new ArgConverter[types.length];
        for (int i = 0; i < types.length; i++) {
            converters[i] = new ArgConverter(ItemFactory.JavaTypeComprehension.rawClass(types[i]));
        }
        return converters;
    }

    /**
     * Turns an argument sequence into a Java value of one parameter type. Arrays and
     * collections receive every item, other types the first item; the empty sequence gives
     * null (false or zero for primitive types).
     */
    public static class ArgConverter {
        private final Class<?> javaType;
        private final SequenceType type;

        public ArgConverter(Class<?> javaType) {
            this.javaType = javaType;
            this.type = ItemFactory.JavaTypeComprehension.typeOf(javaType);
        }

        public SequenceType getType() {
            return type;
        }

        public Class<?> getJavaType() {
            return javaType;
        }

        public Object toJavaObject(ResultSequence seq) {
            // The values are collected into a list first because the sequence's length is only
            // known once it has been read to the end. Array.set then unwraps boxed values when the
            // component type is primitive.
            if (javaType.isArray()) {
                Class<?> component = javaType.getComponentType();
                List<Object> values = new ArrayList<Object>();
                for (Item item = seq.nextItem(); item != null; item = seq.nextItem()) {
                    values.add(convert(item, component));
                }
                Object array = Array.newInstance(component, values.size());
                for (int i = 0; i < values.size(); i++) {
                    Array.set(array, i, values.get(i));
                }
                return array;
            }
            // Each element is converted with Object as the target. Java values and nodes pass
            // through unchanged, numbers become BigDecimal and anything else becomes its string.
            if (java.util.Collection.class.isAssignableFrom(javaType) || javaType == Iterable.class) {
                List<Object> values = new ArrayList<Object>();
                for (Item item = seq.nextItem(); item != null; item = seq.nextItem()) {
                    values.add(convert(item, Object.class));
                }
                return values;
            }
            // Only the first item is read, and any further items in the sequence are ignored.
            Item item = seq.nextItem();
            if (item == null) {
                return emptyValue(javaType);
            }
            return convert(item, javaType);
        }

        private static Object emptyValue(Class<?> type) {
            if (!type.isPrimitive()) {
                return null;
            }
            if (type == boolean.class) {
                return Boolean.FALSE;
            }
            if (type == char.class) {
                return Character.valueOf((char) 0);
            }
            // The remaining primitive types get zero in their own type, for example Integer 0 for
            // int and Double 0.0 for double.
            return convertNumber(BigDecimal.ZERO, type);
        }

        static Object convert(Item item, Class<?> type) {
            // A wrapped Java value is returned unchanged when it fits the target class. For a
            // primitive target it is returned as it is, with no check.
            if (item instanceof JavaValueItem) {
                Object value = ((JavaValueItem) item).getValue();
                if (type.isPrimitive() || type.isInstance(value)) {
                    return value;
                }
            }
            // A node is passed as a node only for an Object target or a type its class implements.
            // Otherwise it falls through to the atomic conversions below.
            if (item.isNode() && (type == Object.class || type.isInstance(item.getNode()))) {
                return item.getNode();
            }
            if (type == String.class || type == CharSequence.class) {
                return item.asString();
            }
            if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(item.asBoolean());
            }
            if (type == char.class || type == Character.class) {
                // Only the first character is kept, and the empty string gives the zero character.
                String s = item.asString();
                return s.isEmpty() ? Character.valueOf((char) 0) : Character.valueOf(s.charAt(0));
            }
            if (type == BigInteger.class) {
                return item.asInteger();
            }
            if (type == BigDecimal.class) {
                return item.asDecimal();
            }
            if (type == double.class || type == Double.class) {
                return Double.valueOf(item.asDouble());
            }
            if (type == float.class || type == Float.class) {
                return Float.valueOf((float) item.asDouble());
            }
            // The remaining primitive types and any other Number type go through asLong before
            // convertNumber narrows the value.
            if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
                return convertNumber(BigDecimal.valueOf(item.asLong()), type);
            }
            // For an Object target that is not a node or a Java value, numbers become BigDecimal
            // and every other item becomes its string.
            if (type == Object.class) {
                if (item.isNumber()) {
                    return item.asDecimal();
                }
                return item.asString();
            }
            // A target type that accepts the item's own class receives the Item itself.
            if (type.isInstance(item)) {
                return item;
            }
            // The error carries no stack element, because convert is static and is given no query
            // position.
            throw new MinetraXQueryErrorException((XQueryStackTraceElementImpl) null, "XPTY0004",
                    "Cannot convert " + item.getXQueryTypeName() + " to Java type " + type.getName());
        }

        /**
         * Narrowing uses BigDecimal's own conversions, which drop the fraction and keep the
         * low-order bits, so 300 converted to byte gives 44. Any type not matched below, such as
         * BigDecimal or Number, receives the BigDecimal unchanged.
         */
        private static Object convertNumber(BigDecimal value, Class<?> type) {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(value.intValue());
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf(value.longValue());
            }
            if (type == short.class || type == Short.class) {
                return Short.valueOf(value.shortValue());
            }
            if (type == byte.class || type == Byte.class) {
                return Byte.valueOf(value.byteValue());
            }
            if (type == double.class || type == Double.class) {
                return Double.valueOf(value.doubleValue());
            }
            if (type == float.class || type == Float.class) {
                return Float.valueOf(value.floatValue());
            }
            return value;
        }
    }
}
