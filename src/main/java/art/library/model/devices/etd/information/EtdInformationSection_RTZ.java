package art.library.model.devices.etd.information;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Defaults apply to any value missing from the input: a 1200 section length, a 5 second pattern
 * time, Kc 1 and intensity 1000.
 */
@JsonRootName(value = "Etd information section rtz")
@JsonPropertyOrder(value = {"IS", "Tp", "Kc", "Maximum intensity"})
public class EtdInformationSection_RTZ {
	@JsonProperty(value = "IS")
	public int		IS			= 1200;										// Longitud del tramo
	@JsonProperty(value = "Tp")
	public int		Tp			= 5;										// Tiempo patron en segundos
	@JsonProperty(value = "Kc")
	public double	Kc			= 1;										// Coeficiente de correccion para calcular el factor k
	@JsonProperty(value = "Maximum intensity")
	public int		maximumIntensity = 1000;									// Intensidad maxima del tramo
}
