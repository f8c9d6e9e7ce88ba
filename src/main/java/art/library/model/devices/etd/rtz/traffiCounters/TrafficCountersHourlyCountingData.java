/*
 * Statistics of one hour, kept both in a day's list and in a report's own hourlyCountingData list;
 * Jackson maps each field to the spaced name in its annotation.
 */
package art.library.model.devices.etd.rtz.traffiCounters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Counting statistics of one hour of the day (0 to 23).
 */
@JsonRootName(value = "Traffic counters hourly counting data")
@JsonPropertyOrder(value = {"Hour", "Average no holidays", "Average holidays", "Average rush hours", "Maximum", "Minimum"})
public class TrafficCountersHourlyCountingData {
	// Defaults to 0, so an entry whose hour is not set reads as the first hour of the day.
	@JsonProperty(value = "Hour")
	public int			hour			= 0;
	@JsonProperty(value = "Average no holidays")
	public double		avgNoHolidays	= 0;
	@JsonProperty(value = "Average holidays")
	public double		avgHolidays		= 0;
	@JsonProperty(value = "Average rush hours")
	public double		avgRushHours	= 0;
	@JsonProperty(value = "Maximum")
	public double		maximum			= 0;
	@JsonProperty(value = "Minimum")
	public double		minimum			= 0;
}
