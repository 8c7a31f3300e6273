// Stand-in: the coroutine context type under the renamed name; the code only hands it on.
package core;

public interface CoroutineContext {
}
