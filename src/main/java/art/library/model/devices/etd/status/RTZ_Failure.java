package art.library.model.devices.etd.status;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Minutes one detector spent with one failure code in a period (1 MF, 2 CM, 3 SD, 4 AC, 6 DP).
 */
@JsonRootName(value = "Rtz failure")
@JsonPropertyOrder(value = {"Code", "Detector", "Minutes"})
public class RTZ_Failure {
	@JsonProperty(value = "Code")
	public int			code		= 0;			// Codigo de fallo
	@JsonProperty(value = "Detector")
	public int			detector	= 0;			// Detector
	@JsonProperty(value = "Minutes")
	public int			minutes		= 0;			// Minutos con ese fallo
}
