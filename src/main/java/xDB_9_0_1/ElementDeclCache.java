/*
 * Holds one DTD element declaration and, on first need, turns its content model into a
 * deterministic state machine over child element names. compile runs once under the object's lock.
 * It strips whitespace from the model, lets EltDeclarationParser report the model's structure to
 * an AutomatonBuilder, and keeps the resulting declaration kind and ChildSequenceValidator. The
 * builder assembles a tree of Particle objects; for element content, Nfa turns that tree into an
 * automaton with empty moves, and subset construction yields the transition table and final states
 * the validator walks. A null content model skips all of this and allows any content.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.antlr.runtime.RecognitionException;

/**
 * The cached form of one DTD element declaration: its name, its content model and, built on
 * first use, the validator of the sequence of child elements the content model allows.
 */
public final class ElementDeclCache {

    private final String name;
    private final String contentModel;
    /**
     * declType and validator are written only by compile and hold their values once compiled is
     * true; validator stays null for ANY content.
     */
    private ContentModelHandler.DeclType declType;
    private ChildSequenceValidator validator;
    private boolean compiled;

    /**
     * @param name         the element name
     * @param contentModel the content model as written in a DTD, e.g. "(a, b*)", or null when
     *                     unknown, which allows any content
     */
    public ElementDeclCache(String name, String contentModel) {
        this.name = name;
        this.contentModel = contentModel;
    }

    public String getName() {
        return name;
    }

    public String getContentModel() {
        return contentModel;
    }

    /**
     * Returns the kind of content the element allows.
     */
    public ContentModelHandler.DeclType getDeclType() {
        // Compiles on demand, so the first call may throw if the stored content model cannot be
        // parsed.
        compile();
        return declType;
    }

    /**
     * Tells whether character data may appear in the element.
     */
    public boolean allowsText() {
        ContentModelHandler.DeclType type = getDeclType();
        // Element-only and EMPTY declarations forbid character data.
        return type == ContentModelHandler.DeclType.MIXED || type == ContentModelHandler.DeclType.ANY;
    }

    /**
     * Validates the names of the child elements of an element of this declaration.
     *
     * @return null if the children are allowed, else a message telling what is wrong
     */
    public String validate(List<String> childNames) {
        compile();
        // A null validator means ANY content, so every child list is accepted.
        if (validator == null) {
            return null;
        }
        return validator.validate(childNames);
    }

    /**
     * compiled is set last, so a model that fails to parse leaves the cache uncompiled; every
     * later call parses again and throws again.
     */
    private synchronized void compile() {
        if (compiled) {
            return;
        }
        if (contentModel == null) {
            declType = ContentModelHandler.DeclType.ANY;
        } else {
            AutomatonBuilder builder = new AutomatonBuilder();
            try {
                EltDeclarationParser.parse(stripSpaces(contentModel), builder);
            } catch (RecognitionException e) {
                throw new MinetraException(MinetraException.PARSE_ERROR, e,
                        "Invalid content model of element '" + name + "': " + contentModel);
            }
            declType = builder.declType;
            validator = builder.createValidator();
        }
        compiled = true;
    }

    private static String stripSpaces(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Removes space, tab, CR and LF anywhere in the model, e.g. "(a, b*)" becomes
            // "(a,b*)", before parsing.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the state machine of a content model from the parser's events: first a tree of
     * particles, then a nondeterministic automaton, then the deterministic one that
     * {@link ChildSequenceValidator} runs.
     */
    private static final class AutomatonBuilder implements ContentModelHandler {

        private DeclType declType;
        private Particle root;
        /**
         * open is a stack of groups still being read, innermost first; the next particle is
         * attached to its head.
         */
        private final LinkedList<Particle> open = new LinkedList<Particle>();
        private final List<String> mixedNames = new ArrayList<String>();

        public void startDecl(DeclType type) {
            declType = type;
        }

        public void endDecl(DeclType type) {
            // The whole declaration has been read.
        }

        public void startSequence(SeqType seqType, MultType multType, boolean first) {
            // A group has no name. It is attached to its enclosing group before being pushed, so
            // the particles that follow become its children until endSequence pops it.
            Particle group = new Particle(null, seqType, multType);
            add(group);
            open.addFirst(group);
        }

        public void endSequence(SeqType seqType, MultType multType) {
            open.removeFirst();
        }

        public void startElementDecl(String elementName, MultType multType, boolean first) {
            // Mixed content only lists names, allowed in any order and number, so no particle tree
            // is built for it.
            if (declType == DeclType.MIXED) {
                mixedNames.add(elementName);
            } else {
                add(new Particle(elementName, null, multType));
            }
        }

        private void add(Particle particle) {
            // With no open group, the particle is the top of the model and becomes root.
            if (open.isEmpty()) {
                root = particle;
            } else {
                open.getFirst().children.add(particle);
            }
        }

        /**
         * Returns the validator, or null when any content is allowed.
         */
        ChildSequenceValidator createValidator() {
            List<Map<String, Integer>> transitions = new ArrayList<Map<String, Integer>>();
            BitSet finalStates = new BitSet();
            switch (declType) {
                case ANY:
                    return null;
                case EMPTY:
                    // EMPTY gives a single final state with no moves, so only an empty child list
                    // is accepted.
                    transitions.add(new HashMap<String, Integer>());
                    finalStates.set(0);
                    break;
                case MIXED: {
                    // MIXED gives one final state that loops to itself on every listed name, so
                    // any mix of those names, or none, is accepted.
                    Map<String, Integer> loop = new HashMap<String, Integer>();
                    for (String n : mixedNames) {
                        loop.put(n, 0);
                    }
                    transitions.add(loop);
                    finalStates.set(0);
                    break;
                }
                case ELEMENT_CONTENT: {
                    Nfa nfa = new Nfa();
                    int[] fragment = nfa.build(root);
                    nfa.determinize(fragment[0], fragment[1], transitions, finalStates);
                    break;
                }
            }
            return new ChildSequenceValidator(transitions, finalStates);
        }
    }

    /**
     * A particle of an element content model: a name, or a group of particles.
     */
    private static final class Particle {
        /**
         * A name particle has a name, no seqType and no children; a group has a null name, a
         * seqType, and its children in declared order.
         */
        private final String name;
        private final ContentModelHandler.SeqType seqType;
        private final ContentModelHandler.MultType mult;
        private final List<Particle> children = new ArrayList<Particle>();

        Particle(String name, ContentModelHandler.SeqType seqType, ContentModelHandler.MultType mult) {
            this.name = name;
            this.seqType = seqType;
            this.mult = mult;
        }
    }

    /**
     * A nondeterministic automaton with empty moves, built by composing fragments.
     */
    private static final class Nfa {
        /**
         * Both lists are indexed by state number and grow together in newState. moves maps a name
         * to its target states; emptyMoves lists targets reached without reading a name.
         */
        private final List<Map<String, List<Integer>>> moves = new ArrayList<Map<String, List<Integer>>>();
        private final List<List<Integer>> emptyMoves = new ArrayList<List<Integer>>();

        private int newState() {
            moves.add(new HashMap<String, List<Integer>>());
            emptyMoves.add(new ArrayList<Integer>());
            return moves.size() - 1;
        }

        private void empty(int from, int to) {
            emptyMoves.get(from).add(to);
        }

        /**
         * Returns the start and end state of the fragment of a particle.
         */
        int[] build(Particle p) {
            int start;
            int end;
            if (p.name != null) {
                start = newState();
                end = newState();
                List<Integer> targets = moves.get(start).get(p.name);
                if (targets == null) {
                    targets = new ArrayList<Integer>();
                    moves.get(start).put(p.name, targets);
                }
                targets.add(end);
            } else if (p.seqType == ContentModelHandler.SeqType.CHOICE) {
                // A choice opens a fresh start and end, with empty moves into and out of each
                // alternative.
                start = newState();
                end = newState();
                for (Particle child : p.children) {
                    int[] f = build(child);
                    empty(start, f[0]);
                    empty(f[1], end);
                }
            } else {
                // A sequence chains the child fragments by empty moves; with no children its end
                // is its start, which matches an empty list.
                start = newState();
                int last = start;
                for (Particle child : p.children) {
                    int[] f = build(child);
                    empty(last, f[0]);
                    last = f[1];
                }
                end = last;
            }
            // Multiplicity wraps the fragment in new outer states. ONE_OR_MORE adds a loop from
            // end back to start; ZERO_OR_MORE adds that loop plus a skip from the new start to the
            // new end; any other value adds the skip alone. Example, "(a,b*)" with the group of
            // multiplicity ONE: the sequence starts at 0; a moves 1 to 2; b moves 3 to 4 and is
            // wrapped by 5 and 6 (empty moves 5-3, 4-6, 4-3, 5-6); the links 0-1 and 2-5 complete
            // it, giving the fragment {0, 6}.
            switch (p.mult) {
                case ONE:
                    return new int[] { start, end };
                case ONE_OR_MORE: {
                    int s = newState();
                    int e = newState();
                    empty(s, start);
                    empty(end, e);
                    empty(end, start);
                    return new int[] { s, e };
                }
                case ZERO_OR_MORE: {
                    int s = newState();
                    int e = newState();
                    empty(s, start);
                    empty(end, e);
                    empty(end, start);
                    empty(s, e);
                    return new int[] { s, e };
                }
                default: {
                    int s = newState();
                    int e = newState();
                    empty(s, start);
                    empty(end, e);
                    empty(s, e);
                    return new int[] { s, e };
                }
            }
        }

        private TreeSet<Integer> closure(TreeSet<Integer> states) {
            // The result includes the given states. Each state is queued only when first added, so
            // cycles of empty moves end.
            TreeSet<Integer> result = new TreeSet<Integer>(states);
            LinkedList<Integer> work = new LinkedList<Integer>(states);
            while (!work.isEmpty()) {
                for (Integer next : emptyMoves.get(work.removeFirst())) {
                    if (result.add(next)) {
                        work.add(next);
                    }
                }
            }
            return result;
        }

        /**
         * Subset construction; state 0 of the result is the start state.
         */
        void determinize(int start, int end, List<Map<String, Integer>> transitions, BitSet finalStates) {
            Map<TreeSet<Integer>, Integer> ids = new HashMap<TreeSet<Integer>, Integer>();
            List<TreeSet<Integer>> sets = new ArrayList<TreeSet<Integer>>();
            TreeSet<Integer> initial = new TreeSet<Integer>();
            initial.add(start);
            initial = closure(initial);
            ids.put(initial, 0);
            sets.add(initial);
            // sets grows during the loop, so each new subset is visited in turn and its row is
            // added at the same index; transitions.get(i) is therefore the row of state i. In the
            // (a,b*) example, {0,1} is state 0. Reading a gives {2,3,5,6}, state 1, final because
            // it holds 6. Reading b from there gives {3,4,6}, state 2, also final, which loops to
            // itself on b.
            for (int i = 0; i < sets.size(); i++) {
                TreeSet<Integer> current = sets.get(i);
                if (current.contains(end)) {
                    finalStates.set(i);
                }
                Map<String, TreeSet<Integer>> targets = new HashMap<String, TreeSet<Integer>>();
                for (Integer state : current) {
                    for (Map.Entry<String, List<Integer>> move : moves.get(state).entrySet()) {
                        TreeSet<Integer> target = targets.get(move.getKey());
                        if (target == null) {
                            target = new TreeSet<Integer>();
                            targets.put(move.getKey(), target);
                        }
                        // Collects, for each name, the targets of all states in the set before the
                        // closure is taken.
                        target.addAll(move.getValue());
                    }
                }
                Map<String, Integer> row = new HashMap<String, Integer>();
                for (Map.Entry<String, TreeSet<Integer>> target : targets.entrySet()) {
                    TreeSet<Integer> next = closure(target.getValue());
                    // TreeSet keys compare by content, so a subset reached again maps to its
                    // existing state number.
                    Integer id = ids.get(next);
                    if (id == null) {
                        id = sets.size();
                        ids.put(next, id);
                        sets.add(next);
                    }
                    row.put(target.getKey(), id);
                }
                transitions.add(row);
            }
        }
    }
}
