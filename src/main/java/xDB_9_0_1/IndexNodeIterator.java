package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;

/**
 * The nodes stored under one index key, loaded as they are read.
 */
public interface IndexNodeIterator extends MinetraNodeIteratorIf
{
    @Override
    StoredNode next();
}
