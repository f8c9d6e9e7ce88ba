package art.library.model.devices.etd.rtz.traffiCounters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Counting by day type (l working days, s saturdays, f holidays) and part of the day
 * (th all hours, hp rush hours, hd day hours, hn night hours): e.g. ilhp is the intensity of the
 * rush hours of working days.
 */
@JsonRootName(value = "Traffic counters counting data")
@JsonPropertyOrder(value = {"ILTH", "ISTH", "IFTH", "ILHP", "ISHP", "IFHP", "ILHD", "ISHD", "IFHD", "ILHN", "ISHN", "IFHN"})
public class TrafficCountersCountingData {
	@JsonProperty(value = "ILTH")	public double ilth = 0;
	@JsonProperty(value = "ISTH")	public double isth = 0;
	@JsonProperty(value = "IFTH")	public double ifth = 0;
	@JsonProperty(value = "ILHP")	public double ilhp = 0;
	@JsonProperty(value = "ISHP")	public double ishp = 0;
	@JsonProperty(value = "IFHP")	public double ifhp = 0;
	@JsonProperty(value = "ILHD")	public double ilhd = 0;
	@JsonProperty(value = "ISHD")	public double ishd = 0;
	@JsonProperty(value = "IFHD")	public double ifhd = 0;
	@JsonProperty(value = "ILHN")	public double ilhn = 0;
	@JsonProperty(value = "ISHN")	public double ishn = 0;
	@JsonProperty(value = "IFHN")	public double ifhn = 0;
}
