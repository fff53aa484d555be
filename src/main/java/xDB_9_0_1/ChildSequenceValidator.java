package xDB_9_0_1;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Validator for the sequence of children of an element, based on a state machine
 * of allowed transitions and final states.
 */
public final class ChildSequenceValidator {
    
    private final List<Map<String, Integer>> transitions;
    private final BitSet finalStates;
    
    public ChildSequenceValidator(List<Map<String, Integer>> transitions,
            BitSet finalStates) {
        this.transitions = transitions;
        this.finalStates = finalStates;
    }

    /**
     * Validates whether the sequence of children matches the specification.
     * 
     * @param childNames - The supplied sequence of children which must be verified.
     * 
     * @return <code>null</code> if validation was successful. Otherwise, an appropriate error message
     * describing the discrepancy between the sequence of children as encountered, and as expected. 
     */
    public String validate(List<String> childNames) {
        // State 0 is the start. transitions is indexed by state, and each map gives the next state
        // for a child name.
        int state = 0;
        for (String name : childNames) {
            // A state number at or beyond the list size throws IndexOutOfBoundsException.
            Map<String, Integer> t = transitions.get(state);
            Integer nextState;
            // A state with no map, or no entry for this name, rejects the child. Validation stops
            // at the first such child.
            if (t == null || (nextState = t.get(name)) == null) {
                return "Unexpected child: '" + name + "'";
            }
            state = nextState;
        }
        // An empty child list is valid only if state 0 is final.
        if (finalStates.get(state)) {
            return null;
        } else {
            return "More children expected";
        }
    }
}
