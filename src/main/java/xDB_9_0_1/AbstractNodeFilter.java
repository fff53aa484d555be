/*
 * Default filter: isDone always answers false and test accepts every node, so a subclass overrides
 * only the hook it needs.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraFunctionIf;

import org.w3c.dom.Node;

public abstract class AbstractNodeFilter implements MinetraFunctionIf
{
    public boolean isDone(Node node)
    {
        return false;
    }

    public boolean test(Node node)
    {
        return true;
    }

}
