package art.library.model.devices.colors.areartz;

import art.library.model.devices.DeviceConfiguration;
import art.library.model.devices.colors.areartz.configuration.RTZ32_AreaConfiguration_Hours;
import art.library.model.devices.colors.areartz.configuration.RTZ32_AreaConfiguration_Period;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Calendar of the area. Holidays and ignored-traffic periods are lists of [from, to) periods;
 * each day type (weekdays, Saturdays, holidays) has its own rush and day hours.
 */
@JsonRootName("RTZ32_Area configuration")
@JsonPropertyOrder({"Holidays", "Traffic ignored", "Weekdays hours", "Saturdays hours", "Holidays hours"})
public class RTZ32_AreaConfiguration extends DeviceConfiguration {

	@JsonProperty("Holidays")					public List<RTZ32_AreaConfiguration_Period> lholidays		= new ArrayList<RTZ32_AreaConfiguration_Period>();
	// Periods whose traffic is left out of the statistics (works, closures, faulty data).
	@JsonProperty("Traffic ignored")			public List<RTZ32_AreaConfiguration_Period> ltrafficIgnored	= new ArrayList<RTZ32_AreaConfiguration_Period>();
	
	@JsonProperty("Weekdays hours")				public RTZ32_AreaConfiguration_Hours weekdaysHours			= new RTZ32_AreaConfiguration_Hours();
	@JsonProperty("Saturdays hours")			public RTZ32_AreaConfiguration_Hours saturdaysHours			= new RTZ32_AreaConfiguration_Hours();
	@JsonProperty("Holidays hours")				public RTZ32_AreaConfiguration_Hours holidaysHours			= new RTZ32_AreaConfiguration_Hours();
	
	/**
	 * True when a configured holiday covers the timestamp. Sundays are not holidays here unless
	 * configured; callers test them apart.
	 */
	@JsonIgnore
	public boolean isHolidays(long timestamp) {
		return contains(lholidays, timestamp);
	}
	
	@JsonIgnore
	public boolean isTrafficIgnored(long timestamp) {
		return contains(ltrafficIgnored, timestamp);
	}
	
	private static boolean contains(List<RTZ32_AreaConfiguration_Period> lperiod, long timestamp) {
		if (lperiod == null) return false;
		for (RTZ32_AreaConfiguration_Period period : lperiod) {
			if ((period != null) && period.contains(timestamp)) return true;
		}
		return false;
	}
}
