/*
 * Carries one year's hourly traffic counts between a start and end timestamp for a year
 * comparison, written by Jackson under the root name and property order given above.
 */
package art.library.model.devices.etd.rtz.traffiCounters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

/**
 * Hourly counting of one period (or year) taken for a comparison.
 */
@JsonRootName(value = "Traffic counters years comparation data")
@JsonPropertyOrder(value = {"Year", "Timestamp start", "Timestamp end", "Hourly counting data"})
public class TrafficCountersYearsComparationData {
	@JsonProperty(value = "Year")
	public int										year				= 0;
	@JsonProperty(value = "Timestamp start")
	public long										timestampStart		= 0;
	@JsonProperty(value = "Timestamp end")
	public long										timestampEnd		= 0;
	// Starts as null rather than an empty list, so readers must check for null before iterating.
	@JsonProperty(value = "Hourly counting data")
	public List<TrafficCountersHourlyCountingData>	hourlyCountingData	= null;
}
