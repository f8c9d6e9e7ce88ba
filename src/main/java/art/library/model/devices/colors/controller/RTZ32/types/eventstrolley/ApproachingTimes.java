/*
 * Holds a detector type, a list of approaching times and thirteen counters: six "P greater U", one
 * "P equal U" and six "P lower U". Jackson reads and writes them under the names in the
 * annotations, and the detector type starts at -1 until set.
 */
package art.library.model.devices.colors.controller.RTZ32.types.eventstrolley;

import art.library.interop.serialization.Serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonPropertyOrder({"Timestamp", "Type", "Event type", "Source computer", "Destination computer", "Username", "Profile", "Application", "Service", "Action", "Resource", "Result", "Stack"})
public class ApproachingTimes {
	@JsonProperty("Detector type")	public int detectorType			= -1;
	@JsonProperty("Times")			public List<Double> times		= new ArrayList<>();
	@JsonProperty("P greater U")	public int pMayorU				= 0;
	@JsonProperty("P greater U 1")	public int pMayorU1				= 0;
	@JsonProperty("P greater U 2")	public int pMayorU2				= 0;
	@JsonProperty("P greater U 3")	public int pMayorU3				= 0;
	@JsonProperty("P greater U 4")	public int pMayorU4				= 0;
	@JsonProperty("P greater U 5")	public int pMayorU5				= 0;
	@JsonProperty("P equal U")		public int pIgualU				= 0;
	@JsonProperty("P lower U")		public int pMenorU				= 0;
	@JsonProperty("P lower U 1")	public int pMenorU1				= 0;
	@JsonProperty("P lower U 2")	public int pMenorU2				= 0;
	@JsonProperty("P lower U 3")	public int pMenorU3				= 0;
	@JsonProperty("P lower U 4")	public int pMenorU4				= 0;
	@JsonProperty("P lower U 5")	public int pMenorU5				= 0;

	// Returns the pretty JSON form, or null when serialization throws, so a caller printing it may
	// see "null".
	@JsonIgnore
	public String toString() {
		try {
			return Serialization.toPrettyString(this);
		} catch (Exception e) {
		}
		return null;
	}
}
