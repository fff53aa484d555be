package xDB_9_0_1;

/**
 * Names of the kind tests of path expressions.
 */
public final class NodeTests {

    private static final String[] KIND_TEST_NAMES = { "node", "text", "comment", "processing-instruction",
            "element", "attribute", "document-node", "schema-element", "schema-attribute" };

    private NodeTests() {
    }

    /**
     * True when the name followed by "(" is a kind test rather than a function call.
     */
    public static boolean isKindTestName(String name) {
        for (String kind : KIND_TEST_NAMES) {
            if (kind.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
