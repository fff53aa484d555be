package xDB_9_0_1;

import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;

/**
 * The XLink utility of the driver.
 */
public final class DefaultXLinkUtil implements MinetraXLinkUtilIf {
    public DefaultXLinkUtil() {
    }
}
