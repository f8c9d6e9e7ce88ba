package art.library.model.devices.etd.rtz.traffiCounters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

/**
 * Traffic counter report of a section or detector of a device. The request gives the device, the
 * section or detector, the period (timestamp1 to timestamp2, milliseconds) with its aggregation
 * period (seconds), and optionally a period or years to compare with and the day type; the answer
 * is the same object with the results filled in.
 */
@JsonRootName(value = "Traffic counters data")
@JsonPropertyOrder(value = {"Device", "Section", "Detector", "Timestamp 1", "Timestamp 2", "Timestamp compare 1", "Timestamp compare 2",
							"Aggregation period", "Years compare", "Day type",
							"Daily counting data", "Period comparation data", "Years comparation data", "Counting data", "Hourly counting data"})
public class TrafficCountersData {
	@JsonProperty(value = "Device")
	public String									device					= null;		// Identificador del dispositivo
	@JsonProperty(value = "Section")
	public int										section					= 0;		// Seccion
	@JsonProperty(value = "Detector")
	public int										detector				= 0;		// Detector
	@JsonProperty(value = "Timestamp 1")
	public long										timestamp1				= 0;		// Inicio (milisegundos)
	@JsonProperty(value = "Timestamp 2")
	public long										timestamp2				= 0;		// Fin (milisegundos)
	@JsonProperty(value = "Timestamp compare 1")
	public long										timestampCompare1		= 0;		// Inicio del periodo a comparar (0: sin comparacion)
	@JsonProperty(value = "Timestamp compare 2")
	public long										timestampCompare2		= 0;		// Fin del periodo a comparar
	@JsonProperty(value = "Aggregation period")
	public int										aggregationPeriod		= 0;		// Periodo de agregacion en segundos
	@JsonProperty(value = "Years compare")
	public List<Integer>							yearsCompare			= null;		// Años con los que comparar
	@JsonProperty(value = "Day type")
	public int										dayType					= 0;		// 0=todos; 1=laborables; 2=sabados; 3=festivos
	
	@JsonProperty(value = "Daily counting data")
	public List<TrafficCountersDailyCountingData>		dailyCountingData		= null;
	@JsonProperty(value = "Period comparation data")
	public List<TrafficCountersYearsComparationData>	periodComparationData	= null;
	@JsonProperty(value = "Years comparation data")
	public List<TrafficCountersYearsComparationData>	yearsComparationData	= null;
	@JsonProperty(value = "Counting data")
	public TrafficCountersCountingData					countingData			= null;
	@JsonProperty(value = "Hourly counting data")
	public List<TrafficCountersHourlyCountingData>		hourlyCountingData		= null;
}
