/*
 * DOM CDATA section node backed by a page slot. It reports the name "#cdata-section" and the DOM
 * node type 4, always answers true to isWhitespace, and rejects any attempt to set the whitespace
 * flag with error 2.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import org.w3c.dom.CDATASection;

public abstract class CDataSectionImpl extends AbstractTextNode
    implements CDATASection {
    public CDataSectionImpl(Page page, int slot) {
        super(page, slot);
    }

    public String getNodeName() {
        return "#cdata-section";
    }

    public short getNodeType() {
        return (short) 4;
    }

    @Override
    public void setWhitespace(boolean v) {
        throw new MinetraException(2, "Attempt to set NotElementContentWhitespace on CDATA section");
    }

    @Override
    public boolean isWhitespace() {
        return true;
    }
}
