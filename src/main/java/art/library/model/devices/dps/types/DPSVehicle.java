package art.library.model.devices.dps.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * One vehicle detected by a DPS.
 */
@JsonRootName(value = "DPS vehicle")
@JsonPropertyOrder(value = {"Timestamp", "Device", "Lane", "Speed", "Occupancy"})
public class DPSVehicle {
	@JsonProperty(value = "Timestamp")
	public long			timestamp	= 0;			// Instante de paso (milisegundos)
	@JsonProperty(value = "Device")
	public String		device		= null;			// Identificador del DPS
	@JsonProperty(value = "Lane")
	public int			lane		= 0;			// Carril
	@JsonProperty(value = "Speed")
	public double		speed		= 0;			// Velocidad (km/h)
	@JsonProperty(value = "Occupancy")
	public double		occupancy	= 0;			// Ocupacion
}
