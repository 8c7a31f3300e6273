/*
 * Tests how OnceResumer's decision field, read and set through the static decisionUpdater,
 * controls resumeWith. Each test gets a fresh resumer. Its delegate continuation adds every result
 * it is resumed with to the resumed list.
 */
package app.continuation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;

public class OnceResumerTest {
    private final List<Object> resumed = new ArrayList<>();
    private final OnceResumer resumer = new OnceResumer(null, new Continuation<Object>() {
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        public void resumeWith(Object result) {
            resumed.add(result);
        }
    });

    @Test
    public void suspendedResumerDispatchesValuesAndFailures() {
        // Forcing the decision to 1 makes resumeWith pass each result straight to the delegate.
        // The failure arrives wrapped as Result.Failure.
        OnceResumer.decisionUpdater.set(resumer, 1);
        resumer.resumeWith("value");
        IllegalStateException failure = new IllegalStateException("boom");
        resumer.resumeWith(failure);
        assertEquals("value", resumed.get(0));
        assertEquals(failure, ((Result.Failure) resumed.get(1)).exception);
    }

    @Test
    public void undecidedResumerIsMarkedOnceThenRefuses() {
        // While undecided, a resume leaves the delegate uncalled and moves the decision to 2.
        // After that, a second resume throws.
        resumer.resumeWith("value");
        assertTrue(resumed.isEmpty());
        assertEquals(2, OnceResumer.decisionUpdater.get(resumer));
        try {
            resumer.resumeWith("again");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Already resumed", expected.getMessage());
        }
    }
}
