package art.library.model.devices.colors.areartz.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Calendar;

/**
 * Hours of the day as "HH:mm", from included to excluded, in the JVM's default time zone. It does
 * not wrap past midnight: "22:00" to "06:00" contains nothing.
 */
@JsonPropertyOrder({"From", "To"})
public class RTZ32_AreaConfiguration_Interval {
	@JsonProperty("From")						public String from						= "00:00";
	@JsonProperty("To")							public String to						= "00:00";
	
	public RTZ32_AreaConfiguration_Interval() {
	}
	
	public RTZ32_AreaConfiguration_Interval(String from, String to) {
		this.from = from;
		this.to = to;
	}
	
	/**
	 * Throws when either end is not "HH:mm", so a bad schedule is noticed by the caller.
	 */
	@JsonIgnore
	public boolean contains(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		return (minute >= getMinutes(from)) && (minute < getMinutes(to));
	}
	
	// "07:30" gives 450; "24:00" is allowed as the end of the day.
	private static int getMinutes(String time) {
		String[] parts = time.trim().split(":");
		if (parts.length != 2) throw new IllegalArgumentException(time);
		int hours = Integer.parseInt(parts[0]);
		int minutes = Integer.parseInt(parts[1]);
		if ((hours < 0) || (minutes < 0) || (minutes > 59) || (hours * 60 + minutes > 24 * 60)) throw new IllegalArgumentException(time);
		return hours * 60 + minutes;
	}
}
