/*
 * Records one trolley event for a controller: when it began and ended, its kind, and the detector,
 * demand, group, phase, plan and cycle data that belong to it. Times are held as epoch
 * milliseconds for code and exchanged in JSON as ISO-8601 UTC strings through paired getters and
 * setters. Most numeric fields start at -1, meaning not set, and the class constants list the
 * codes these fields use.
 */
package art.library.model.devices.colors.controller.RTZ32.types.eventstrolley;

import art.library.interop.serialization.Serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

@JsonPropertyOrder({"Timestamp", "Type", "Event type", "Source computer", "Destination computer", "Username", "Profile", "Application", "Service", "Action", "Resource", "Result", "Stack"})
public class EventTrolley {
	// Four codes; TA_UNKNOWN equals the -1 that taRelation starts with.
	public static final int TA_UNKNOWN										= -1; 
	public static final int TA_ONTIME										= 0; 
	public static final int TA_ADVANCED										= 1; 
	public static final int TA_DELAYED										= 2;
	
	// Epoch milliseconds, hidden from JSON; the Activation getter and setter below convert it to
	// and from text.
	@JsonIgnore									public long activation						= 0;
	// Builds a new SimpleDateFormat on each call because that class is not thread-safe, and pins
	// it to GMT so the literal 'Z' suffix is true; 1500 ms past the epoch formats with a seconds
	// part of 01.500.
	@JsonProperty("Activation")					public String getActivation() {
		SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); 
		ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT")); 
		return ISO8601DATEFORMAT.format(activation);
	}
	// On a null or malformed string the exception is swallowed and activation keeps its prior
	// value, 0 for a new object.
	@JsonProperty("Activation")					public void setActivation(String date) {
		try {
			SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT")); 
			activation = ISO8601DATEFORMAT.parse(date).getTime();
		}catch (Exception e) {}
	}
	// Same scheme as activation: milliseconds here, ISO-8601 text in JSON.
	@JsonIgnore									public long deactivation					= 0;
	@JsonProperty("Deactivation")				public String getDeactivation() {
		SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); 
		ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT")); 
		return ISO8601DATEFORMAT.format(deactivation);
	}																			
	// A parse failure leaves deactivation unchanged, just as for activation.
	@JsonProperty("Deactivation")				public void setDeactivation(String date) {
		try {
			SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT")); 
			deactivation = ISO8601DATEFORMAT.parse(date).getTime();
		}catch (Exception e) {}
	}
	@JsonProperty("Type")						public int type								= -1; 
	@JsonProperty("Detector type")				public int detectorType						= -1;
	@JsonProperty("TA relation")				public int taRelation						= -1;
	// Byte fields, so any value stored must fit in -128 to 127.
	@JsonProperty("Demand type")				public byte demandType						= -1;
	@JsonProperty("Inhibition demand type")		public byte inhibitionDemandType			= -1;
	@JsonProperty("Trolley group status")		public int trolleyGroupStatus				= -1;
	@JsonProperty("Trolley group status contravia")public int trolleyGroupStatusContravia	= -1;
	// Stays null until set; EventTrolleyPersistance copies it into a primary-key column.
	@JsonProperty("Controller")					public String controller					= null; 
	@JsonProperty("Direction")					public int direction						= -1; 
	@JsonProperty("Direction tw")				public int directionTw						= -1; 
	@JsonProperty("Trolley phase type")			public int trolleyPhaseType					= -1; 
	@JsonProperty("Phase number")				public int phaseNumber						= -1;
	@JsonProperty("Variable phase")				public boolean variablePhase				= false;
	@JsonProperty("Waiting phase")				public boolean waitingPhase					= false;
	@JsonProperty("Plan")						public int plan								= -1;
	@JsonProperty("Real cycle counter")			public int realCycleCounter					= -1;
	@JsonProperty("Cycle counter")				public int cycleCounter						= -1;
	@JsonProperty("Detector number")			public int detectorNumber					= -1;
	@JsonProperty("Approaching time")			public int approachingTime					= -1;
	@JsonProperty("Approaching difference time")public int approachingDifferenceTime		= -1;

	// Group status codes; the UNKNOWN value matches the -1 default of both trolley group status
	// fields.
	public static final int TROLLEY_GROUP_UNKNOWN							= -1;
	public static final int TROLLEY_GROUP_HORIZONTAL						= 0;
	public static final int TROLLEY_GROUP_TRIANGULO_INTERMITENTE			= 1;
	public static final int TROLLEY_GROUP_TRIANGULO_FIJO					= 2;
	public static final int TROLLEY_GROUP_VERTICAL							= 3;
	public static final int TROLLEY_GROUP_VERTICAL_INTERMITENTE				= 4;
	public static final int TROLLEY_GROUP_VERTICAL_APAGADO					= 5;
	
	public static final int TROLLEY_DIRECTION_S1							= 0;
	public static final int TROLLEY_DIRECTION_S2							= 1;
	
	public static final int TROLLEY_PHASE_TW								= 0;
	public static final int TROLLEY_PHASE_NO_TW								= 1;
	public static final int TROLLEY_PHASE_ESCAMOTEABLE						= 2;
	
	public static final int TROLLEY_INICIO_INH_DEMANDA_TIEMPO				= 0;
	public static final int TROLLEY_FIN_INH_DEMANDA_TIEMPO					= 1;
	public static final int TROLLEY_INICIO_INH_DEMANDA_ENTRADA				= 2;
	public static final int TROLLEY_FIN_INH_DEMANDA_ENTRADA					= 3;
	
	public static final int TROLLEY_EVENT_TYPE_DETECTORES					= 0;
	public static final int TROLLEY_EVENT_TYPE_INHIBICIONES					= 1;
	public static final int TROLLEY_EVENT_TYPE_DEMANDAS						= 2;
	public static final int TROLLEY_EVENT_TYPE_ESTADO_GRUPOS				= 3;
	public static final int TROLLEY_EVENT_TYPE_ESTADO_TRANVIA				= 4; 
	
	// Same as in ApproachingTimes: pretty JSON, or null if serialization fails.
	@JsonIgnore
	public String toString() {
		try {
			return Serialization.toPrettyString(this);
		} catch (Exception e) {
		}
		return null;
	}
}
