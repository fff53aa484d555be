package xDB_9_0_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.minetra.error.xquery.MinetraXQueryException;

/** Static analysis of queries: parsing, the tree walker, and the static errors it reports. */
public class XQueryCompilerTest {

    private static QueryText compile(String query) {
        QueryConfig.StaticXQuerySettings settings = new QueryConfig.StaticXQuerySettings();
        return XQueryCompiler.compile(query, new StaticContext(null, settings, false), settings);
    }

    private static String errorCode(String query) {
        try {
            compile(query);
            fail("compiled: " + query);
            return null;
        } catch (MinetraXQueryException e) {
            return e.getW3CCode();
        }
    }

    @Test
    public void flworPrologAndConstructorsCompile() {
        assertNotNull(compile("for $b in //book where $b/price > 10 order by $b/title return $b/title"));
        assertNotNull(compile("declare function local:f($x) { $x * 2 }; local:f(3)"));
        assertNotNull(compile("<a b='{1}'>{1 + 2}</a>"));
    }

    @Test
    public void staticErrorsCarryTheirCodes() {
        assertEquals("XPST0003", errorCode("1 +"));
        assertEquals("XPST0008", errorCode("let $x := 1 return $y"));
        assertEquals("XPST0017", errorCode("fn:no-such-function(1)"));
    }
}
