package xDB_9_0_1;

import java.lang.reflect.Field;

/**
 * A public static field of a Java module, readable from queries as a variable of the module's
 * namespace under the field's name or under its hyphenated alias (MAX_VALUE as max-value).
 */
public class JavaField {
    private final String namespaceUri;
    private final Field field;

    public JavaField(String namespaceUri, Field field) {
        this.namespaceUri = namespaceUri;
        this.field = field;
    }

    public Field getField() {
        return field;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    public String getLocalName() {
        return field.getName();
    }

    public String getName() {
        return field.getName();
    }

    public String getAlias() {
        String name = field.getName();
        // Constant-style names are lower-cased before the hyphenation.
        if (name.equals(name.toUpperCase())) {
            name = name.toLowerCase();
        }
        return ItemFactory.toFunctionName(name);
    }

    public SequenceType getSequenceType() {
        return ItemFactory.JavaTypeComprehension.typeOf(field.getType());
    }
}
