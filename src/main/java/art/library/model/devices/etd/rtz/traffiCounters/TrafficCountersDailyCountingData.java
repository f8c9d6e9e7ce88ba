/*
 * One day's entry in the dailyCountingData list of a TrafficCountersData report; Jackson writes
 * its two properties in the order the annotation gives.
 */
package art.library.model.devices.etd.rtz.traffiCounters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Counting of one day (local midnight in milliseconds), hour by hour.
 */
@JsonRootName(value = "Traffic counters daily counting data")
@JsonPropertyOrder(value = {"Timestamp", "Hourly counting data"})
public class TrafficCountersDailyCountingData {
	@JsonProperty(value = "Timestamp")
	public long										timestamp			= 0;
	// Starts empty rather than null, so a day read from JSON without this property has no hours
	// instead of a null list.
	@JsonProperty(value = "Hourly counting data")
	public List<TrafficCountersHourlyCountingData>	hourlyCountingData	= new ArrayList<TrafficCountersHourlyCountingData>();
}
