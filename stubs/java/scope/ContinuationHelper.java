// Stand-in: resumes a continuation with a result; no dispatcher runs here, so it resumes on this thread.
package scope;

import kotlin.coroutines.Continuation;

public final class ContinuationHelper {
    private ContinuationHelper() {
    }

    public static void resumeCancellable(Continuation continuation, Object result) {
        continuation.resumeWith(result);
    }
}
