package art.library.model.devices.etd.information;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * One class of a length or speed classification: the values from the lower limit up to the upper
 * limit (metres for lengths, km/h for speeds). The index of a class in its list is the index of its
 * counter in the lengths and speeds arrays of a lane status.
 */
@JsonRootName(value = "Etd classification")
@JsonPropertyOrder(value = {"Identifier", "Description", "Lower limit", "Upper limit"})
public class EtdClassification {
	@JsonProperty(value = "Identifier")
	public int			identifier	= 0;			// Identificador de la clase
	@JsonProperty(value = "Description")
	public String		description	= null;			// Descripcion
	@JsonProperty(value = "Lower limit")
	public float		lowerLimit	= 0.0f;			// Limite inferior
	@JsonProperty(value = "Upper limit")
	public float		upperLimit	= 0.0f;			// Limite superior
}
