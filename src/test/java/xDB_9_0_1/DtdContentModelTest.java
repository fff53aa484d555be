package xDB_9_0_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.minetra.error.MinetraException;

/** Validation of an element's children against the content model of its DTD declaration. */
public class DtdContentModelTest {

    @Test
    public void sequenceWithRepeatedTail() {
        ElementDeclCache decl = new ElementDeclCache("book", "(title, author*)");
        assertNull(decl.validate(Arrays.asList("title")));
        assertNull(decl.validate(Arrays.asList("title", "author", "author")));
        assertEquals("Unexpected child: 'author'", decl.validate(Arrays.asList("author")));
        assertEquals("More children expected", decl.validate(Collections.<String>emptyList()));
        assertFalse(decl.allowsText());
    }

    @Test
    public void choiceOneOrMoreAndOptional() {
        ElementDeclCache decl = new ElementDeclCache("list", "((a | b)+, c?)");
        assertNull(decl.validate(Arrays.asList("b", "a", "b")));
        assertNull(decl.validate(Arrays.asList("a", "c")));
        assertEquals("Unexpected child: 'a'", decl.validate(Arrays.asList("a", "c", "a")));
        assertEquals("More children expected", decl.validate(Collections.<String>emptyList()));
    }

    @Test
    public void mixedAnyAndEmptyContent() {
        ElementDeclCache mixed = new ElementDeclCache("p", "(#PCDATA | em)*");
        assertTrue(mixed.allowsText());
        assertNull(mixed.validate(Arrays.asList("em", "em")));
        assertEquals("Unexpected child: 'b'", mixed.validate(Arrays.asList("b")));
        assertTrue(new ElementDeclCache("x", "ANY").allowsText());
        ElementDeclCache empty = new ElementDeclCache("br", "EMPTY");
        assertFalse(empty.allowsText());
        assertNull(empty.validate(Collections.<String>emptyList()));
        assertEquals("Unexpected child: 'a'", empty.validate(Arrays.asList("a")));
    }

    @Test(expected = MinetraException.class)
    public void malformedModelIsAParseError() {
        new ElementDeclCache("bad", "(a,,b").validate(Arrays.asList("a"));
    }
}
