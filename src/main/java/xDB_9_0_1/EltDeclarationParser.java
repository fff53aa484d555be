package xDB_9_0_1;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Parses the content model of an element declaration, as split by {@link EltDeclarationLexer},
 * and reports it to a {@link ContentModelHandler}:
 * <pre>
 * contentspec : 'EMPTY' | 'ANY' | mixed | children ;
 * mixed       : '(' '#PCDATA' ( '|' name )* ')' '*'?   // '*' required when names follow
 * children    : group ;
 * group       : '(' cp ( ( '|' cp )+ | ( ',' cp )* ) ')' mult? ;
 * cp          : ( name | group ) mult? ;
 * mult        : '?' | '*' | '+' ;
 * </pre>
 * Element content is reported as startDecl, the outermost group as a sequence or choice, and
 * endDecl. Each child is reported with a flag that tells whether it is the first of its group.
 * The text must hold no white space.
 */
public class EltDeclarationParser extends Parser {

    public static final int EOF = -1;
    public static final int NAME = 6;
    public static final int PCDATA = 7;
    public static final int PIPE = 8;
    public static final int STAR = 9;
    public static final int QUESTION = 10;
    public static final int PLUS = 11;
    public static final int COMMA = 12;
    public static final int LPAREN = 15;
    public static final int RPAREN = 16;

    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "<4>", "<5>", "NAME", "PCDATA", "PIPE", "STAR",
        "QUESTION", "PLUS", "COMMA", "<13>", "<14>", "LPAREN", "RPAREN"
    };

    private ContentModelHandler handler;

    public EltDeclarationParser(TokenStream input) {
        this(input, new RecognizerSharedState());
    }

    public EltDeclarationParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
    }

    @Override
    public String[] getTokenNames() {
        return tokenNames;
    }

    @Override
    public String getGrammarFileName() {
        return "com/minetra/core/parser/EltDeclaration.g";
    }

    public void setHandler(ContentModelHandler handler) {
        this.handler = handler;
    }

    /**
     * Parses the given content model and reports it to the handler.
     *
     * @throws RecognitionException if the text is not a content model
     */
    public static void parse(String contentModel, ContentModelHandler handler)
            throws RecognitionException {
        EltDeclarationLexer lexer = new EltDeclarationLexer(new ANTLRStringStream(contentModel));
        EltDeclarationParser parser = new EltDeclarationParser(new CommonTokenStream(lexer));
        parser.setHandler(handler);
        parser.contentspec();
    }

    /**
     * contentspec : 'EMPTY' | 'ANY' | mixed | children ;
     */
    public final void contentspec() throws RecognitionException {
        Token t = input.LT(1);
        if (t.getType() == NAME) {
            ContentModelHandler.DeclType type;
            if ("EMPTY".equals(t.getText())) {
                type = ContentModelHandler.DeclType.EMPTY;
            } else if ("ANY".equals(t.getText())) {
                type = ContentModelHandler.DeclType.ANY;
            } else {
                throw new NoViableAltException("contentspec", 1, 0, input);
            }
            input.consume();
            handler.startDecl(type);
            handler.endDecl(type);
        } else if (t.getType() == LPAREN) {
            if (input.LA(2) == PCDATA) {
                mixed();
            } else {
                handler.startDecl(ContentModelHandler.DeclType.ELEMENT_CONTENT);
                group(true);
                handler.endDecl(ContentModelHandler.DeclType.ELEMENT_CONTENT);
            }
        } else {
            throw new NoViableAltException("contentspec", 1, 0, input);
        }
        expect(EOF);
    }

    /**
     * Consumes the next token, which must be of the given type. No recovery is tried: a content
     * model that does not parse is reported as such.
     */
    private Token expect(int type) throws RecognitionException {
        Token t = input.LT(1);
        if (t.getType() != type) {
            throw new MismatchedTokenException(type, input);
        }
        input.consume();
        return t;
    }

    /**
     * mixed : '(' '#PCDATA' ( '|' name )* ')' '*'? ;
     */
    private void mixed() throws RecognitionException {
        handler.startDecl(ContentModelHandler.DeclType.MIXED);
        expect(LPAREN);
        expect(PCDATA);
        boolean first = true;
        while (input.LA(1) == PIPE) {
            input.consume();
            Token name = expect(NAME);
            handler.startElementDecl(name.getText(), ContentModelHandler.MultType.ONE, first);
            first = false;
        }
        expect(RPAREN);
        if (input.LA(1) == STAR) {
            input.consume();
        } else if (!first) {
            // Names in mixed content need the trailing '*'.
            throw new MismatchedTokenException(STAR, input);
        }
        handler.endDecl(ContentModelHandler.DeclType.MIXED);
    }

    /**
     * group : '(' cp ( ( '|' cp )+ | ( ',' cp )* ) ')' mult? ;
     * The group is reported when its separator is known, that is after its first particle has
     * been read; the particle is therefore parsed into a small tree first.
     */
    private void group(boolean first) throws RecognitionException {
        Particle particle = parseGroup();
        particle.report(handler, first);
    }

    private Particle parseGroup() throws RecognitionException {
        expect(LPAREN);
        Particle group = new Particle(null);
        group.children.add(cp());
        int separator = input.LA(1);
        if (separator == PIPE || separator == COMMA) {
            group.seqType = separator == PIPE ? ContentModelHandler.SeqType.CHOICE
                    : ContentModelHandler.SeqType.SEQUENCE;
            while (input.LA(1) == separator) {
                input.consume();
                group.children.add(cp());
            }
        } else {
            group.seqType = ContentModelHandler.SeqType.SEQUENCE;
        }
        expect(RPAREN);
        group.mult = mult();
        return group;
    }

    /**
     * cp : ( name | group ) mult? ;
     */
    private Particle cp() throws RecognitionException {
        int la = input.LA(1);
        if (la == NAME) {
            Particle leaf = new Particle(input.LT(1).getText());
            input.consume();
            leaf.mult = mult();
            return leaf;
        }
        if (la == LPAREN) {
            return parseGroup();
        }
        throw new NoViableAltException("cp", 2, 0, input);
    }

    /**
     * mult : '?' | '*' | '+' ;  absent means exactly once.
     */
    private ContentModelHandler.MultType mult() {
        switch (input.LA(1)) {
            case QUESTION:
                input.consume();
                return ContentModelHandler.MultType.ZERO_OR_ONE;
            case STAR:
                input.consume();
                return ContentModelHandler.MultType.ZERO_OR_MORE;
            case PLUS:
                input.consume();
                return ContentModelHandler.MultType.ONE_OR_MORE;
            default:
                return ContentModelHandler.MultType.ONE;
        }
    }

    /**
     * A parsed particle: an element name or a group of particles.
     */
    private static final class Particle {
        private final String name;
        private final java.util.List<Particle> children = new java.util.ArrayList<Particle>();
        private ContentModelHandler.SeqType seqType;
        private ContentModelHandler.MultType mult = ContentModelHandler.MultType.ONE;

        private Particle(String name) {
            this.name = name;
        }

        private void report(ContentModelHandler handler, boolean first) {
            if (name != null) {
                handler.startElementDecl(name, mult, first);
                return;
            }
            handler.startSequence(seqType, mult, first);
            boolean firstChild = true;
            for (Particle child : children) {
                child.report(handler, firstChild);
                firstChild = false;
            }
            handler.endSequence(seqType, mult);
        }
    }
}
