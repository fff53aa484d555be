/*
 * Wraps a short type code as an ASDataType; equality holds against any ASDataType with the same
 * code, and the code itself is the hash, so equal objects hash alike.
 */
package xDB_9_0_1;

import org.w3c.dom.as.ASDataType;

public class DataTypeImpl implements ASDataType
{
    private short dataType;

    public DataTypeImpl (short type)
    {
        dataType = type;
    }

    public short getDataType ()
    {
        return dataType;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof ASDataType)
        {
            return getDataType() == ((ASDataType)obj).getDataType(); 
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return dataType;
    }
}
