/*
 * Evaluates to the value of a static Java field exposed as an XQuery variable. The declaring class
 * name is captured at construction. On every evaluation it is checked against the context's
 * security policy before the field is read reflectively with a null receiver and turned into a
 * result sequence by ItemFactory. Reflection failures become internal errors that name the
 * variable.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;

public class JavaVariableExpr extends AbstractFunction {

  private final JavaField javaField;

  private final String className;

  public JavaVariableExpr(XQueryStackTraceElementImpl info, JavaField field) {
    super(info);
    this.javaField = field;
    this.className = field.getField().getDeclaringClass().getName();
  }

  @Override
  public ResultSequence evaluate(XQueryContext context, boolean ordered) {

    if (!context.getSecurityPolicy().allowMinetraJava(this.className)) {
      throw new MinetraXQuerySecurityException(info, "Query not allowed to use " + this.className);
    }

    Object object;
    try {
      object = this.javaField.getField().get(null);
      return ItemFactory.fromJavaObject(getInfo(), context, object);
    }
    catch (IllegalArgumentException e) {
      throw new MinetraXQueryInternalException(info, e, "Failed to get access Java XQuery variable "
                                                 + this.javaField.getNamespaceUri() + "/" + this.javaField.getLocalName());
    }
    catch (IllegalAccessException e) {
      throw new MinetraXQueryInternalException(info, e, "Failed to access Java XQuery variable "
                                                 + this.javaField.getNamespaceUri() + "/" + this.javaField.getLocalName());
    }
  }

  @Override
  public SequenceType getSignature() {
    // The declared type comes from the JavaField, not from the value read.
    return this.javaField.getSequenceType();
  }
}
