/*
 * A Jackson-mapped record of one detector event: where it came from (source, detector, name), what
 * it reports (type, object class, lane, direction, plate) and an optional detail object. The time
 * is held as epoch milliseconds in timestamp, which Jackson skips; the "Timestamp" JSON property
 * is read and written as ISO 8601 text through getTimestamp and setTimestamp instead. toString
 * builds a readable line that leaves out null fields, and hash joins the describing fields into a
 * colon-separated key.
 */
package art.library.model.devices.automation.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.text.SimpleDateFormat;

@JsonPropertyOrder({
	"Identifier",
	"Timestamp",
	"Source",
	"Detector",
	"Name",
	"Type",
	"Object class",
	"Lane",
	"Direction",
	"Plate",
	"Detail",
	"Images"
})
public class Automation_Event {
	
	// Labels meant for objectClass; nothing in this class checks objectClass against them, so any
	// string is accepted when reading JSON.
	public static final String EVENT_OBJECTCLASS_UNKNOWN = "Unknown";
	public static final String EVENT_OBJECTCLASS_MOTORBIKE = "Motorbike";
	public static final String EVENT_OBJECTCLASS_CAR = "Car";
	public static final String EVENT_OBJECTCLASS_VAN = "Van";
	public static final String EVENT_OBJECTCLASS_TRUCK = "Truck";
	public static final String EVENT_OBJECTCLASS_BUS = "Bus";
	public static final String EVENT_OBJECTCLASS_PERSON = "Person";
	public static final String EVENT_OBJECTCLASS_BICYCLE = "Bicycle";
	public static final String EVENT_OBJECTCLASS_DEBRIS = "Debris";
	public static final String EVENT_OBJECTCLASS_OTHER = "Other";
	
	public static final String EVENT_TYPE_UNKNOWN = "Unknown";
	public static final String EVENT_TYPE_ACTIVATION = "Activation";
	public static final String EVENT_TYPE_DEACTIVATION = "Deactivation";
	public static final String EVENT_TYPE_TRIGGER = "Trigger";
	public static final String EVENT_TYPE_COUNTER = "Counter";
	public static final String EVENT_TYPE_PRESENCE = "Presence";
	public static final String EVENT_TYPE_OTHER = "Other";
	
	public static final String EVENT_DIRECTION_UNKNOWN = "Unknown";
	public static final String EVENT_DIRECTION_APPROACHING = "Approaching";
    public static final String EVENT_DIRECTION_AWAY = "Moving away";
    public static final String EVENT_DIRECTION_DIRECT = "Direct";
    public static final String EVENT_DIRECTION_INVERSE = "Inverse";
	
	@JsonProperty("Identifier")
	public Long identifier;

	// Epoch milliseconds, 0 until set; it reaches JSON only as text through the "Timestamp" getter
	// and setter below.
	@JsonIgnore
	public long timestamp;
	
	@JsonProperty("Source")
	public String source;
	
	@JsonProperty("Detector")
	public String detector;
	
	@JsonProperty("Name")
	public String name;
	
	@JsonProperty("Timestamp")
	public String getTimestamp() {
		// A new formatter on each call means no SimpleDateFormat instance is shared between
		// threads; XXX writes the JVM default zone's offset, so timestamp 0 in a UTC JVM gives
		// "1970-01-01T00:00:00.000Z".
		SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	    return ISO8601DATEFORMAT.format(timestamp);
	}
	
	@JsonProperty("Timestamp")
	public void setTimestamp(String datetime) {
		try {
			SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			// Text that does not match the pattern, or null, throws inside parse; the catch
			// swallows it and timestamp keeps its previous value.
			timestamp = ISO8601DATEFORMAT.parse(datetime).getTime();
		} catch (Exception e) { }
	}

	@JsonProperty("Type")
	public String type = null;
	
	@JsonProperty("Object class")
	public String objectClass = null;
	
	@JsonProperty("Lane")
	public Integer lane = null;
	
	@JsonProperty("Direction")
    public String direction = null;
	
	@JsonProperty("Plate")
	public String plate = null;
	
	@JsonProperty("Detail")
	public Automation_Event_Detail detail = null;
	
	@Override
	@JsonIgnore
	public String toString() {
		// Starts with the formatted time, then adds ", key = value" only for non-null source,
		// detector, type, objectClass, lane and direction; name, plate and detail never appear.
		StringBuilder result = new StringBuilder();
	    result.append(this.getTimestamp());
	    if (this.source != null) { result.append(", source = "); result.append(this.source); }
	    if (this.detector != null) { result.append(", detector = "); result.append(this.detector); }
	    if (this.type != null) { result.append(", type = "); result.append(this.type); }
	    if (this.objectClass != null) { result.append(", object = "); result.append(this.objectClass); }
	    if (this.lane != null) { result.append(", lane = "); result.append(this.lane); }
	    if (this.direction != null) { result.append(", direction = "); result.append(this.direction); }
	    return result.toString();
	}
	
	@JsonIgnore
	public String hash() {
		// Null fields are appended as the text "null", so with only source "S" set the key is
		// "S:null:null:null:null:null:null"; identifier, timestamp, plate and detail are left out,
		// so events differing only in those give equal keys.
		StringBuilder result = new StringBuilder();
		result.append(this.source);
		result.append(":");
		result.append(this.detector);
		result.append(":");
		result.append(this.name);
		result.append(":");
		result.append(this.type);
		result.append(":");
		result.append(this.objectClass);
		result.append(":");
		result.append(this.lane);
		result.append(":");
		result.append(this.direction);
		return result.toString();
	}
}
