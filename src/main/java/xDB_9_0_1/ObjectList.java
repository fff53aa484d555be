/*
 * Object list that starts empty or with one element and wraps itself as an OperandEnumeration.
 */
package xDB_9_0_1;

import java.util.ArrayList;

public class ObjectList extends ArrayList<Object>
{
    public ObjectList()
    {}

    public ObjectList(Object init)
    {
        add(init);
    }

    public OperandEnumeration wrap()
    {
        return new OperandEnumeration(this);
    }
}
