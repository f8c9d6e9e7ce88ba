package art.library.model.devices.etd.rtz.baseYear;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Base-year traffic of one detector (lane) of a device, by day and hour.
 */
@JsonRootName(value = "Detector base year data")
@JsonPropertyOrder(value = {"Device", "Detector", "Base year", "Base year open", "Days"})
public class DetectorBaseYearData {
	@JsonProperty(value = "Device")
	public String							device			= null;		// Identificador del dispositivo
	@JsonProperty(value = "Detector")
	public int								detector		= 0;		// Detector (numero de carril)
	@JsonProperty(value = "Base year")
	public int								baseYear		= 0;		// Año base
	@JsonProperty(value = "Base year open")
	public boolean							baseYearOpen	= false;	// true mientras el año base admite cambios
	@JsonProperty(value = "Days")
	public List<DetectorBaseYearDataDay>	ldays			= new ArrayList<DetectorBaseYearDataDay>();
}
