package art.library.model.devices.etd.information;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * RTZ settings of a lane used as a detector: the intensity that counts as a failure and the base
 * year its traffic is compared with.
 */
@JsonRootName(value = "Etd information lane rtz")
@JsonPropertyOrder(value = {"Maximum minute intensity", "Base year", "Base year open"})
public class EtdInformationLane_RTZ {
	@JsonProperty(value = "Maximum minute intensity")
	public int			maximumMinuteIntensity	= 0;		// Intensidad maxima; /60 da el limite por minuto (0: sin limite)
	@JsonProperty(value = "Base year")
	public int			baseYear				= 0;		// Año base del detector
	@JsonProperty(value = "Base year open")
	public boolean		baseYearOpen			= false;	// true mientras el año base admite cambios
}
