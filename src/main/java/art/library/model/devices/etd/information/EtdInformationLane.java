package art.library.model.devices.etd.information;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Property order lists only the first seven properties; the Kp and Rtz properties are written
 * after them in the serializer's default order.
 */
@JsonRootName(value = "Etd information lane")
@JsonPropertyOrder(value = {"Number","Description","Direction",
							"Latitude","Longitude",
							"Double", "Opposite lane"})
public class EtdInformationLane {
	@JsonProperty(value = "Number")
	public int			number		= 0;			// Indica el numero de carril
	@JsonProperty(value = "Description")
	public String		description	= null;			// Descripcion
	@JsonProperty(value = "Direction")
	public String		direction	= null;			// Direccion
	@JsonProperty(value = "Latitude")
	public double		latitude	= 0.0;			// Latitude, solo necesario si es doble calzada
	@JsonProperty(value = "Longitude")
	public double		longitude	= 0.0;			// Longitude, solo necesario si es doble calzada
	@JsonProperty(value = "Double")
	public boolean		isDouble	= true;			// true=doble calzada; false=calzada unica
	@JsonProperty(value = "Opposite lane")
	public int			oppositeLane = -1;			// Numero del carril en la otra calzada
	
	@JsonProperty(value = "Kp direction")
	public int			kpDirection = 0;			// Sentido kp al que pertenece
	@JsonProperty(value = "Kp number")
	public int			kpNumber = 0;				// Numero de kp al que pertenece
	
	@JsonProperty(value = "Rtz detector")
	public EtdInformationLane_RTZ rtz			= null;
	
	
	@Override
	@JsonIgnore
	public String toString() {
		// Lanes print as their number alone, so lists of lanes read as lists of numbers.
		return String.valueOf(number);
	}
}
