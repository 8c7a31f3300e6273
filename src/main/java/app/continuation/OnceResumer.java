/*
 * Wraps a source continuation so that a result is taken at most once, using one atomic decision
 * field that both resume entry points share through tryResume. A result either marks the wrapper
 * as resumed without dispatch, or, when the field already reads 1, goes to the intercepted source
 * continuation.
 */
package app.continuation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import scope.BaseContinuation;
import scope.ContinuationHelper;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class OnceResumer extends BaseContinuation {
    public static final AtomicIntegerFieldUpdater decisionUpdater = AtomicIntegerFieldUpdater.newUpdater(OnceResumer.class, "_decision$volatile");
    private volatile int _decision$volatile;

    public OnceResumer(CoroutineContext context, Continuation source) {
        super(context, source);
    }

    @Override // scope.BaseContinuation
    public final void resumeWith(Object result) {
        tryResume(result);
    }

    @Override // scope.BaseContinuation
    public final void tryResume(Object result) {
        int i;
        // 0: not decided yet, mark as resumed; 1: suspended, dispatch the result; anything else: already resumed
        do {
            // When the compare-and-set below fails because another thread changed the field, the
            // loop re-reads it and decides again.
            i = this._decision$volatile;
            if (i == 0) {
            } else if (i == 1) {
                // The raw result is converted by CompletionStates.toResult before the cancellable
                // resume on the intercepted continuation.
                ContinuationHelper.resumeCancellable(IntrinsicsKt.intercepted(continuation), CompletionStates.toResult(result));
                return;
            } else {
                throw new IllegalStateException("Already resumed");
            }
        } while (!decisionUpdater.compareAndSet(this, i, 2));
    }
}
