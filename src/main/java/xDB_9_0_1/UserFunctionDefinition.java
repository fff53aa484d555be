package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A function declared by a query (declare function), or an external function that the query's
 * settings declare. The parser creates it with its name and parameter names; the parameter and
 * return types follow from the declaration, and the tree walker fills in the body and the number
 * of variable slots that a call needs.
 */
public final class UserFunctionDefinition {
    private final XQueryStackTraceElementImpl location;
    private final QName name;
    private final List<QName> parameterNames;
    private final boolean updating;
    private final boolean external;
    private final boolean imported;
    private SequenceType[] paramTypes;
    private SequenceType returnType;
    private AbstractFunction body;
    private int slotCount;

    public UserFunctionDefinition(XQueryStackTraceElementImpl location, QName name, Collection<QName> parameterNames,
            boolean updating, boolean external, boolean imported) {
        this.location = location;
        this.name = name;
        this.parameterNames = new ArrayList<QName>(parameterNames);
        this.updating = updating;
        this.external = external;
        this.imported = imported;
        this.slotCount = this.parameterNames.size();
    }

    public QName getName() {
        return name;
    }

    public XQueryStackTraceElementImpl getLocation() {
        return location;
    }

    public List<QName> getParameterNames() {
        return parameterNames;
    }

    public int getArgumentCount() {
        return parameterNames.size();
    }

    public int getArity() {
        return parameterNames.size();
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isImported() {
        return imported;
    }

    /**
     * The declared types of the parameters; an entry is null where the declaration gives none.
     */
    public void setParamTypes(SequenceType[] types) {
        this.paramTypes = types;
    }

    public SequenceType[] getArgumentTypes() {
        return paramTypes;
    }

    public void setReturnType(SequenceType type) {
        this.returnType = type;
    }

    /**
     * The declared return type, or null when the declaration gives none.
     */
    public SequenceType getReturnType() {
        return returnType;
    }

    public void setBody(AbstractFunction body) {
        this.body = body;
    }

    public AbstractFunction getBody() {
        return body;
    }

    /**
     * The number of variable slots that the body uses, parameters included.
     */
    public void setSlotCount(int slotCount) {
        this.slotCount = Math.max(slotCount, parameterNames.size());
    }

    public int getSlotCount() {
        return slotCount;
    }

    @Override
    public String toString() {
        return name + "#" + getArity();
    }
}
