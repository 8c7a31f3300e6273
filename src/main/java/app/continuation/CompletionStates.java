/*
 * Turns a stored completion state into what a continuation resumes with. A Throwable is wrapped by
 * ResultKt.createFailure, and any other state passes through unchanged.
 */
package app.continuation;

import kotlin.ResultKt;

public final class CompletionStates {
    private CompletionStates() {
    }

    /** A failure state becomes a failed Result; any other state is the value itself. */
    public static Object toResult(Object state) {
        if (state instanceof Throwable) {
            return ResultKt.createFailure((Throwable) state);
        }
        return state;
    }
}
