/*
 * Implements the XQuery castable test. The constructor resolves and validates the target type
 * once. At run time, evaluateBoolean atomizes the argument and reports whether a cast would
 * succeed. The target is either a built-in type code or, when that code is 0, an atomic simple
 * type looked up in the schema types, so only one of targetTypeCode and simpleTargetType drives
 * evaluation. The actual check is delegated to CastChecker, and its XQuery errors become false.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.XSTypeDefinition;

public class CastableExpression extends AbstractExpression
{
    private final AbstractFunction argument;

    private final NamespaceBindings.Scope scope;

    /**
     * The SequenceType code of the schema type that is the result of
     * this cast, or 0 in case {@link #simpleTargetType} is filled in.
     */
    private final short targetTypeCode;

    /**
     * Whether the empty sequence is castable.
     */
    private final boolean acceptEmpty;

    /**
     * Schema type to which this expression will cast its argument,
     * or <code>null</code> when {@link #targetTypeCode} is filled in.
     */
    private final XSSimpleType simpleTargetType;
    
    /**
     * Whether the argument is a string literal.
     */
    private final boolean argIsCastSource;

    public CastableExpression(
        XQueryStackTraceElementImpl info,
        QName type,
        NamespaceBindings.Scope scope,
        SchemaTypes schemaTypes,
        AbstractFunction argument,
        boolean acceptEmpty)
    {
        super(info);

        this.argument = argument;

        // A code of 0 means the name is not a built-in type; the schema lookup below then supplies
        // the target.
        this.targetTypeCode = AtomicValue.getTypeCode(type);

        // This static check runs on the raw code before the special case and the schema lookup
        // below, so it also sees a code of 0.
        CastChecker.check(this.targetTypeCode, info);

        // Recorded once so that each evaluation can tell CastChecker whether the value came
        // straight from a string literal.
        this.argIsCastSource = argument instanceof StringLiteral;
        
        // Rejected while the expression is built, so this target never reaches evaluation.
        if (this.targetTypeCode == 333) {
            throw new MinetraXQueryTypeException(info, "XPST0080", "xs:NOTATION may not be used in castable expressions, it is an abstract type");
        }
        // Only a named simple type of atomic variety is accepted; a missing type, a complex type
        // or any non-atomic variety each raise XPST0080.
        if (this.targetTypeCode == 0) {
            XSTypeDefinition anySchemaType = schemaTypes.getSchemaType(type);
            if (anySchemaType == null) {
                throw new MinetraXQueryParseException(info, "XPST0080", "Could not find the schema type " + type);
            }
            if (anySchemaType.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE) {
                throw new MinetraXQueryParseException(info, "XPST0080", "Target type in castable expr is not a simple type");
            }
            this.simpleTargetType = (XSSimpleType)anySchemaType;
            if (this.simpleTargetType.getVariety() != XSSimpleType.VARIETY_ATOMIC) {
                throw new MinetraXQueryParseException(info, "XPST0080", "Target type in castable expr is not an atomic type");
            }
        } else {
            this.simpleTargetType = null;
        }

        this.scope = scope;

        this.acceptEmpty = acceptEmpty;
    }

    @Override
    public boolean evaluateBoolean(XQueryContext context)
    {
        // At most two items are pulled. An empty sequence answers with acceptEmpty, and a second
        // item answers false without either value being checked, so a two-item sequence tested
        // against xs:integer is false.
        ResultSequence res = argument.evaluate(context, true).atomize();
        Item val = res.nextItem();
        if (val == null) {
            return this.acceptEmpty;
        }
        if (res.nextItem() != null) {
            return false;
        }
        // Only MinetraXQueryErrorException turns into false; any other exception propagates.
        try {
            // Picks the CastChecker overload that matches how the constructor resolved the target.
            if (this.targetTypeCode == 0) {
                CastChecker.check(val, this.simpleTargetType, this.scope, this.info, this.argIsCastSource);
            } else {
                CastChecker.check(val, this.targetTypeCode, this.scope, this.info, this.argIsCastSource);
            }
            return true;
        } catch (MinetraXQueryErrorException e) {
            return false;
        }
    }    
}
