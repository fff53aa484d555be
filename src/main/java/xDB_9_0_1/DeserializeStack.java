package xDB_9_0_1;

import java.io.IOException;

/**
 * A pending step of a deserialization, with the step that follows it. A step runs once the
 * objects it waits for have been read, and returns the stack of steps that remain.
 */
public abstract class DeserializeStack {

    private final DeserializeStack next;

    public DeserializeStack(DeserializeStack next) {
        this.next = next;
    }

    public DeserializeStack getNext() {
        return this.next;
    }

    /**
     * Runs this step; stack is the rest of the stack below it. The result is the new stack.
     */
    public abstract DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException;
}
