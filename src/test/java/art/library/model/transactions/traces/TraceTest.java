/*
 * Builds traces with each factory (information, warning, correct, error from a message and from an
 * exception), checks the type each one sets, and reads a trace back from its toString text.
 */
package art.library.model.transactions.traces;

import art.library.interop.serialization.Serialization;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TraceTest {

    @Test
    public void factoriesFillTheTraceAndItReadsBackFromItsText() throws Exception {
        Trace information = Trace.getTraceInformation("app", "Controller etd 1", "Starting", "Success");
        assertEquals(Trace.TRACE_INFORMATION, information.type);
        assertEquals("Controller etd 1", information.service);
        // The factory stamps the current clock, so the value must fall within 10 s of now.
        assertTrue(Math.abs(System.currentTimeMillis() - information.timestamp) < 10000);
        // toString gives text that Serialization.deserialize reads back into an equal trace.
        Trace read = Serialization.deserialize(Trace.class, information.toString());
        assertEquals(information.timestamp, read.timestamp);
        assertEquals("Starting", read.action);
        assertEquals("Success", read.result);

        assertEquals(Trace.TRACE_WARNING, Trace.getTraceWarning("app", "s", "a", "m").type);
        assertEquals(Trace.TRACE_CORRECT, Trace.getTraceCorrect("app", "s", "a", "m").type);
        assertEquals("m", Trace.getTraceError("app", "s", "a", "m").result);
        Trace error = Trace.getTraceError("app", "s", "a", new IllegalStateException("broken"));
        assertEquals(Trace.TRACE_ERROR, error.type);
        // From an exception, result is the exception class name and message as Throwable.toString
        // gives them, and stack holds a trace that includes this test's frame.
        assertEquals("java.lang.IllegalStateException: broken", error.result);
        assertTrue(error.stack.contains("TraceTest"));
        // The cast selects the exception overload; with a null exception, stack is null.
        assertNull(Trace.getTraceError("app", "s", "a", (Exception) null).stack);
    }
}
