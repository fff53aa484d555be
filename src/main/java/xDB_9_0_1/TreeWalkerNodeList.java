/*
 * Presents a tree walker as a DOM node list, computing each answer by restarting the walker with
 * firstNode and stepping through it, so nothing is cached and the walker's position changes on
 * every call.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import org.w3c.dom.Node;

public class TreeWalkerNodeList implements MinetraNodeListIf {
    private MinetraTreeWalkerIf walker;

    /**
     * Create a new node list based on the given tree walker 
     */
    public TreeWalkerNodeList(MinetraTreeWalkerIf walker) {
        this.walker = walker;
    }

    //------------------------------------------------------------------------------------------------------------------
    // org.w3c.dom.NodeList implementation
    //------------------------------------------------------------------------------------------------------------------
    public MinetraNodeIf item(int index) {
        MinetraNodeIf node = walker.firstNode();
        int count = 0;
        // Index 0 returns the first node; an index past the end gives null, and a negative index
        // also returns the first node because the loop never runs.
        while ((node != null) && (count < index)) {
            count++;
            node = walker.nextNode();
        }
        return node;
    }

    public int getLength() {
        // Walks the whole sequence on each call, so the cost grows with the number of nodes.
        int count = 0;
        Node node = walker.firstNode();
        while (node != null) {
            count++;
            node = walker.nextNode();
        }
        return count;
    }
}
