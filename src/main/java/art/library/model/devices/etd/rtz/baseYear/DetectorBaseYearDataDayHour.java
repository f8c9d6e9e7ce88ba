/*
 * One hour of a detector's base-year day data, mapped by Jackson: hour 0 to 23, count and
 * occupancy; hour and count may be null, occupancy defaults to 0.
 */
package art.library.model.devices.etd.rtz.baseYear;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Detector base year data day")
@JsonPropertyOrder(value = {"Hour","Counting","Occupancy"})
public class DetectorBaseYearDataDayHour {
	@JsonProperty(value = "Hour")
	public Integer				hour; //[0..23]
	@JsonProperty(value = "Counting")
	public Integer				counting;
	@JsonProperty(value = "Occupancy")
	public float				occupancy;
}
