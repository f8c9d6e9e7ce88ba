package art.library.model.devices.etd.status;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * One vehicle detected by an ETD.
 */
@JsonRootName(value = "Etd status vehicle")
@JsonPropertyOrder(value = {"Timestamp", "Lane", "Speed", "Length", "Axles", "Axles spacing", "Occupancy time"})
public class EtdStatusVehicle {
	@JsonProperty(value = "Timestamp")
	public long			timestamp		= 0;			// Instante de paso (milisegundos)
	@JsonProperty(value = "Lane")
	public int			lane			= 0;			// Carril
	@JsonProperty(value = "Speed")
	public double		speed			= 0;			// Velocidad (km/h)
	@JsonProperty(value = "Length")
	public int			length			= 0;			// Longitud (cm)
	@JsonProperty(value = "Axles")
	public int			axles			= 0;			// Numero de ejes
	@JsonProperty(value = "Axles spacing")
	public int[]		axlesSpacing	= new int[0];	// Distancia entre ejes
	@JsonProperty(value = "Occupancy time")
	public long			toccupancy		= 0;			// Tiempo de ocupacion del detector (milisegundos)
}
