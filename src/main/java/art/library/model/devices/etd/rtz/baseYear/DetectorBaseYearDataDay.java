package art.library.model.devices.etd.rtz.baseYear;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of base-year detector data: its local midnight in milliseconds and its hours.
 */
@JsonRootName(value = "Detector base year data day")
@JsonPropertyOrder(value = {"Timestamp", "Hours"})
public class DetectorBaseYearDataDay {
	@JsonProperty(value = "Timestamp")
	public long								timestamp	= 0;			// Medianoche local del dia (milisegundos)
	@JsonProperty(value = "Hours")
	public List<DetectorBaseYearDataDayHour>	lhours		= new ArrayList<DetectorBaseYearDataDayHour>();
}
