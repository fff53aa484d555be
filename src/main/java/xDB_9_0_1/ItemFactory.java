package xDB_9_0_1;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A Java module: the public methods, constructors and static fields of one Java class, made
 * available to queries under the module's namespace. A method can be called by its Java name
 * or by the hyphenated form of that name (getFooBar as get-foo-bar); constructors are called
 * "new". Also converts the Java values that calls return into XQuery items.
 */
public class ItemFactory {
    private final String namespace;
    private final Class<?> javaClass;
    private final Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
    private final List<JavaField> fields = new ArrayList<JavaField>();

    public ItemFactory(String namespace, Class<?> javaClass) {
        this.namespace = namespace;
        this.javaClass = javaClass;
        for (Method method : javaClass.getMethods()) {
            if (method.getDeclaringClass() == Object.class) {
                continue;
            }
            JavaMethodFunction function = new JavaMethodFunction(method);
            register(method.getName(), function);
            String alias = toFunctionName(method.getName());
            if (!alias.equals(method.getName())) {
                register(alias, function);
            }
        }
        if (!Modifier.isAbstract(javaClass.getModifiers())) {
            for (Constructor<?> constructor : javaClass.getConstructors()) {
                register("new", new JavaConstructorCall(constructor));
            }
        }
        for (Field field : javaClass.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                fields.add(new JavaField(namespace, field));
            }
        }
    }

    private void register(String name, ModuleFunction function) {
        function.setModuleNamespace(namespace);
        List<ModuleFunction> list = functions.get(name);
        if (list == null) {
            list = new ArrayList<ModuleFunction>(1);
            functions.put(name, list);
        }
        list.add(function);
    }

    public String getNamespace() {
        return namespace;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    public Iterable<JavaField> getFields() {
        return fields;
    }

    public boolean hasFunction(String localName, int argc) {
        List<ModuleFunction> list = functions.get(localName);
        if (list != null) {
            for (ModuleFunction function : list) {
                if (function.acceptsArgCount(argc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The function of that name and arity whose parameter types accept the static types of the
     * arguments; with no such function, the first of that name and arity; null when there is
     * none at all.
     */
    public ModuleFunction findFunction(XQueryStackTraceElementImpl info, String localName, SequenceType[] argTypes) {
        List<ModuleFunction> list = functions.get(localName);
        if (list == null) {
            return null;
        }
        ModuleFunction fallback = null;
        ModuleFunction best = null;
        int bestScore = -1;
        for (ModuleFunction function : list) {
            if (!function.acceptsArgCount(argTypes.length)) {
                continue;
            }
            if (fallback == null) {
                fallback = function;
            }
            SequenceType[] params = function.getArgumentTypes(argTypes.length);
            int score = 0;
            for (int i = 0; i < argTypes.length && score >= 0; i++) {
                int fit = fit(argTypes[i], params[i]);
                score = fit < 0 ? -1 : score + fit;
            }
            if (score > bestScore) {
                best = function;
                bestScore = score;
            }
        }
        return best != null ? best : fallback;
    }

    /**
     * How well an argument of the static type fits the parameter: 3 a parameter of that very
     * type, 2 a numeric type the argument is promoted to, 1 a parameter that takes any item (or
     * an argument of unknown type), -1 no fit.
     */
    private static int fit(SequenceType arg, SequenceType param) {
        if (arg == null || arg.getNodeType() == 507) {
            return 1;
        }
        if (arg.matchesType(param)) {
            return param.getNodeType() == 507 ? 1 : 3;
        }
        short from = arg.getSchemaType();
        short to = param.getSchemaType();
        if (arg.isAtomicType() && param.isAtomicType() && SequenceType.isNumericType(from) && (to == 303
                || (to == 302 && from != 303) || (to == 304 && from >= 304))) {
            return 2;
        }
        return -1;
    }

    /** The hyphenated lower-case form of a Java name: getFooBar gives get-foo-bar. */
    public static String toFunctionName(String javaName) {
        StringBuilder sb = new StringBuilder(javaName.length() + 4);
        for (int i = 0; i < javaName.length(); i++) {
            char c = javaName.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0 && javaName.charAt(i - 1) != '_' && !Character.isUpperCase(javaName.charAt(i - 1))) {
                    sb.append('-');
                }
                sb.append(Character.toLowerCase(c));
            } else if (c == '_') {
                sb.append('-');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A Java value as a sequence of items; see {@link #toItems}. */
    public static ResultSequence fromJavaObject(XQueryStackTraceElementImpl info, XQueryContext context, Object value) {
        List<Item> items = new ArrayList<Item>();
        toItems(value, items, true);
        return new ItemListSequence(info, context, items);
    }

    /**
     * A Java object, such as a new instance, as one item: converted like {@link #toItems} when
     * it has an XQuery counterpart, but arrays and collections stay one Java item.
     */
    public static ResultSequence fromObject(XQueryStackTraceElementImpl info, XQueryContext context, Object value) {
        List<Item> items = new ArrayList<Item>(1);
        toItems(value, items, false);
        return new ItemListSequence(info, context, items);
    }

    /**
     * Converts a Java value: null gives nothing, strings, booleans and numbers give atomic
     * values of the matching type, items stay as they are, and the elements of arrays,
     * collections and iterators become one item each. Any other object becomes a Java item.
     */
    static void toItems(Object value, List<Item> items, boolean expand) {
        if (value == null) {
            return;
        }
        if (value instanceof Item) {
            items.add((Item) value);
        } else if (value instanceof String || value instanceof Character) {
            items.add(new StringAtomicValue(value.toString()));
        } else if (value instanceof Boolean) {
            items.add(BooleanValue.of(((Boolean) value).booleanValue()));
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            items.add(new IntegerValue(((Number) value).longValue()));
        } else if (value instanceof BigInteger) {
            items.add(new IntegerValue((BigInteger) value));
        } else if (value instanceof BigDecimal) {
            items.add(new DecimalValue((BigDecimal) value));
        } else if (value instanceof Double) {
            items.add(new DoubleValue(((Double) value).doubleValue()));
        } else if (value instanceof Float) {
            items.add(new FloatValue(((Float) value).floatValue()));
        } else if (expand && value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                toItems(Array.get(value, i), items, false);
            }
        } else if (expand && value instanceof Iterable) {
            for (Object element : (Iterable<?>) value) {
                toItems(element, items, false);
            }
        } else if (expand && value instanceof Iterator) {
            for (Iterator<?> it = (Iterator<?>) value; it.hasNext();) {
                toItems(it.next(), items, false);
            }
        } else {
            items.add(new JavaValueItem(value));
        }
    }

    /** The XQuery types that stand for Java types. */
    public static class JavaTypeComprehension {
        private JavaTypeComprehension() {
        }

        static Class<?> rawClass(Type type) {
            if (type instanceof Class) {
                return (Class<?>) type;
            }
            if (type instanceof ParameterizedType) {
                return rawClass(((ParameterizedType) type).getRawType());
            }
            if (type instanceof GenericArrayType) {
                return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
            }
            // type variables and wildcards
            return Object.class;
        }

        public static SequenceType toSequenceType(Type type) {
            return typeOf(rawClass(type));
        }

        /**
         * Primitive types are required values; their wrappers and String are optional. Arrays,
         * collections and Object accept any sequence; DOM nodes any node; other classes a Java
         * item of that class (or a subclass).
         */
        public static SequenceType typeOf(Class<?> type) {
            short card = type.isPrimitive() ? (short) 0 : (short) 3;
            if (type == void.class) {
                return SequenceType.ofSchemaTypeCardinality((short) 350, (short) 4);
            }
            if (type == String.class || type == CharSequence.class || type == char.class || type == Character.class) {
                return SequenceType.ofSchemaTypeCardinality((short) 318, card);
            }
            if (type == boolean.class || type == Boolean.class) {
                return SequenceType.ofSchemaTypeCardinality((short) 301, card);
            }
            if (type == int.class || type == Integer.class || type == long.class || type == Long.class || type == short.class
                    || type == Short.class || type == byte.class || type == Byte.class || type == BigInteger.class) {
                return SequenceType.ofSchemaTypeCardinality((short) 305, card);
            }
            if (type == double.class || type == Double.class) {
                return SequenceType.ofSchemaTypeCardinality((short) 303, card);
            }
            if (type == float.class || type == Float.class) {
                return SequenceType.ofSchemaTypeCardinality((short) 302, card);
            }
            if (type == BigDecimal.class) {
                return SequenceType.ofSchemaTypeCardinality((short) 304, card);
            }
            if (type.isArray() || Iterable.class.isAssignableFrom(type) || Iterator.class.isAssignableFrom(type)
                    || type == Object.class) {
                return SequenceType.ITEM_ZERO_OR_MORE;
            }
            if (org.w3c.dom.Node.class.isAssignableFrom(type)) {
                return SequenceType.ofNodeType((short) 502, (short) 3);
            }
            return SequenceType.ofNodeTypeAndSchemaName((short) 401, new QName(type.getName()), (short) 0, null, (short) 3);
        }
    }
}
