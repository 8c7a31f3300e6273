// Stand-in: the coroutine continuation under the renamed name; it is kotlin's own Continuation.
package core;

public interface Continuation<T> extends kotlin.coroutines.Continuation<T> {
}
