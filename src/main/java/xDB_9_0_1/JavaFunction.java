package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;


/**
 * xdb:java($class, $name, $arg...): calls a public Java method or constructor chosen at run
 * time. $class names the Java class, $name the method ("new" for a constructor, the Java name
 * or its hyphenated form for a method). The remaining arguments are passed on; for an instance
 * method the first of them is the receiver. The first method of that name and number of
 * arguments is called. The query's security policy must allow the class.
 */
public class JavaFunction extends TypedFunction {
    private static final SequenceType STRING_ONE = SequenceType.ofSchemaType((short) 318);

    public boolean acceptsArgCount(int nargs) {
        return nargs >= 2;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        String className = args[0].nextItem().asString();
        String name = args[1].nextItem().asString();
        if (!context.getSecurityPolicy().allowMinetraJava(className)) {
            throw new MinetraXQuerySecurityException(info, "Query not allowed to use " + className);
        }
        Class<?> javaClass;
        try {
            javaClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new MinetraXQueryErrorException(info, "XPST0017", "Java class not found: " + className);
        }
        int argc = args.length - 2;
        // The arguments are read once into buffers, so that the candidates can be tried in turn.
        java.util.List<java.util.List<Item>> values = new java.util.ArrayList<java.util.List<Item>>(argc);
        for (int i = 0; i < argc; i++) {
            java.util.List<Item> items = new java.util.ArrayList<Item>();
            for (Item item = args[i + 2].nextItem(); item != null; item = args[i + 2].nextItem()) {
                items.add(item);
            }
            values.add(items);
        }
        ItemFactory module = new ItemFactory(className, javaClass);
        SequenceType[] none = new SequenceType[argc];
        ModuleFunction function = module.findFunction(info, name, none);
        if (function == null) {
            throw new MinetraXQueryErrorException(info, "XPST0017", "No Java method " + className + "." + name + " with " + argc + " arguments");
        }
        ResultSequence[] callArgs = new ResultSequence[argc];
        for (int i = 0; i < argc; i++) {
            callArgs[i] = new ItemListSequence(info, context, values.get(i));
        }
        return function.evaluate(info, context, ordered, callArgs);
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        SequenceType[] types = new SequenceType[argc];
        for (int i = 0; i < argc; i++) {
            types[i] = i < 2 ? STRING_ONE : SequenceType.ITEM_ZERO_OR_MORE;
        }
        return types;
    }
}
