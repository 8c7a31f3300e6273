// Stand-in: the base of a continuation that wraps another; it runs in the context of the one it wraps.
package scope;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public abstract class BaseContinuation implements Continuation<Object> {
    public final CoroutineContext context;
    public final Continuation continuation;

    public BaseContinuation(CoroutineContext context, Continuation source) {
        this.context = context;
        this.continuation = source;
    }

    @Override
    public CoroutineContext getContext() {
        return continuation.getContext();
    }

    @Override
    public abstract void resumeWith(Object result);

    public abstract void tryResume(Object result);
}
