package art.library.model.devices.etd.status;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * RTZ indicators of a section in one aggregation period, computed from its lanes and the RTZ
 * settings of the section (IS, Tp, Kc): qrpm = A + B.
 */
@JsonRootName(value = "Etd status section rtz")
@JsonPropertyOrder(value = {"Ipm", "Topm", "A", "B", "C", "Qrpm"})
public class EtdStatusSection_RTZ {
	@JsonProperty(value = "Ipm")
	public int			ipm		= 0;			// Intensidad del periodo sin fallos de funcionamiento
	@JsonProperty(value = "Topm")
	public double		topm	= 0;			// Tasa de ocupacion del periodo
	@JsonProperty(value = "A")
	public double		A		= 0;
	@JsonProperty(value = "B")
	public double		B		= 0;
	@JsonProperty(value = "C")
	public double		C		= 0;
	@JsonProperty(value = "Qrpm")
	public double		qrpm	= 0;
}
