package art.library.model.devices.colors.areartz.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedule of one day type. Rush hours may be several intervals; the hours outside the day hours
 * are night hours.
 */
@JsonPropertyOrder({"Rush hours", "Day hours"})
public class RTZ32_AreaConfiguration_Hours {
	@JsonProperty("Rush hours")					public List<RTZ32_AreaConfiguration_Interval> lrushHours	= new ArrayList<RTZ32_AreaConfiguration_Interval>();
	@JsonProperty("Day hours")					public RTZ32_AreaConfiguration_Interval dayHours			= new RTZ32_AreaConfiguration_Interval("06:00", "22:00");
	
	@JsonIgnore
	public boolean isRushHours(long timestamp) {
		for (RTZ32_AreaConfiguration_Interval interval : lrushHours) {
			if (interval.contains(timestamp)) return true;
		}
		return false;
	}
	
	// Throws when no day hours are set; the callers then skip the day and night counts.
	@JsonIgnore
	public boolean isDayHours(long timestamp) {
		return dayHours.contains(timestamp);
	}
}
