/*
 * Builds and serializes trace records. The static factories stamp a new Trace with the current
 * time and the local host name, then set its type, its action and, when given, its result. The
 * Jackson annotations emit it as JSON with the keys in the listed order. The epoch-millisecond
 * timestamp field is hidden from JSON and exposed instead through the getTimestamp and
 * setTimestamp pair as an ISO 8601 UTC string.
 */
package art.library.model.transactions.traces;

import art.library.interop.serialization.Serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

@JsonPropertyOrder({"Number", "Timestamp", "Type", "Event type", "Source computer", "Destination computer", "Username", "Profile", "Application", "Service", "Action", "Resource", "Result", "Stack"})
public class Trace {

	public static final byte TRACE_NONE = 0;
	public static final byte TRACE_INFORMATION = 1;
	public static final byte TRACE_WARNING = 2;
	public static final byte TRACE_ERROR = 3;
	public static final byte TRACE_CORRECT = 4;
    // Shares the value 4 with TRACE_CORRECT, so either name yields identical traces and a reader
    // cannot tell them apart.
    public static final byte TRACE_SUCCESS = 4;
	public static final byte TRACE_CONTROLLER_SYNCHRO = 5;
	public static final byte TRACE_CONTROLLER_EVENT = 6;

	public static final byte TRACE_EVENT_TYPE_NONE = 0;
	public static final byte TRACE_EVENT_TYPE_INFORMATION = 1;
	public static final byte TRACE_EVENT_TYPE_ERROR = 2;
	public static final byte TRACE_EVENT_TYPE_CRITICAL = 3;

	@JsonIgnore
	public long number = 0;

	@JsonIgnore
	public long timestamp = 0;
	
	@JsonProperty("Timestamp")
	public String getTimestamp() {
		// A new formatter on each call avoids sharing one across threads, since SimpleDateFormat
		// keeps mutable state; the pattern prints milliseconds and a literal Z, e.g. 0 becomes
		// 1970-01-01T00:00:00.000Z.
		SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		return ISO8601DATEFORMAT.format(timestamp);
	}
	
	@JsonProperty("Timestamp")
	public void setTimestamp(String date) {
		try {
			SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
			// A string that does not match the pattern, or a null one, is swallowed by the catch
			// and leaves the previous timestamp in place, which is 0 on a fresh object.
			timestamp = ISO8601DATEFORMAT.parse(date).getTime();
		} catch (Exception e) {}
	}

	@JsonProperty("Type")
	public byte type = TRACE_NONE;

	@JsonProperty("Event type")
	public byte eventType = TRACE_EVENT_TYPE_NONE;

	@JsonProperty("Source computer")
	public String sourceComputer = null;

	@JsonProperty("Destination computer")
	public String destinationComputer = null;

	@JsonProperty("Username")
	public String username = null;

	@JsonProperty("Profile")
	public String profile = null;

	@JsonProperty("Application")
	public String application = null;

	@JsonProperty("Service")
	public String service = null;

	@JsonProperty("Action")
	public String action = null;

	@JsonProperty("Resource")
	public String resource = null;

	@JsonProperty("Result")
	public String result = null;

	@JsonProperty("Stack")
	public String stack = null;

	@Override
	@JsonIgnore
	public String toString() {
		try {
			// Yields null rather than throwing when serialization fails.
			return Serialization.toPrettyString(this);
		} catch (Exception e) {
			return null;
		}
	}

	public static Trace getTraceInformation(String application, String service, String action, String result) {
		Trace trace = getTrace(application, service);
		trace.type = TRACE_INFORMATION;
		trace.action = action;
		trace.result = result;
		return trace;
	}

	public static Trace getTraceCorrect(String application, String service, String action, String message) {
		Trace trace = getTrace(application, service);
		trace.type = TRACE_CORRECT;
		trace.action = action;
		trace.result = message;
		return trace;
	}

	public static Trace getTraceWarning(String application, String service, String action, String message) {
		Trace trace = getTrace(application, service);
		trace.type = TRACE_WARNING;
		trace.action = action;
		trace.result = message;
		return trace;
	}
	
	// The result takes the exception's toString and the stack takes its full printed stack trace,
	// captured through a StringWriter; with a null exception both stay null and only type and
	// action are set.
	public static Trace getTraceError(String application, String service, String action, Exception exception) {
		Trace trace = getTrace(application, service);
		trace.type = TRACE_ERROR;
		trace.action = action;
		if (exception != null) {
    		trace.result = exception.toString();
    		StringWriter sw = new StringWriter();
    	    PrintWriter pw = new PrintWriter(sw);
    	    exception.printStackTrace(pw);
    		trace.stack = sw.toString();
			}
		return trace;
	}

	public static Trace getTraceError(String application, String service, String action, String message) {
		Trace trace = getTrace(application, service);
		trace.type = TRACE_ERROR;
		trace.action = action;
		trace.result = message;
		return trace;
	}

	private static Trace getTrace(String application, String service) {
		Trace trace = new Trace();
		// Stamped at creation, so the time records when the factory ran, not when the trace is
		// stored or sent.
		trace.timestamp = System.currentTimeMillis();
		try {
			// Source and destination both take the local host name; if the lookup fails the catch
			// leaves both null and the trace is still returned.
			trace.sourceComputer = InetAddress.getLocalHost().getHostName();
			trace.destinationComputer = trace.sourceComputer;
		} catch (Exception e) {}
		trace.application = application;
		trace.service = service;
		return trace;
	}

}
