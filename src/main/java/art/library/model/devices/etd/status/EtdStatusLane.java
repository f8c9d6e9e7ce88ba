package art.library.model.devices.etd.status;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Traffic of one lane in one period; sections and the device total use the same class. The
 * classified counters are indexed by class: lengths by length class, speeds by speed class and
 * speedxlength as [speed class][length class], sized from the classifications of the information.
 * A new lane holds empty arrays and status 7 (not measured).
 */
@JsonRootName(value = "Etd status lane")
@JsonPropertyOrder(value = {"Number", "Status", "Total measurements", "Correct measurements",
							"Counting", "Counting no MF", "Unclassified", "Speed", "Occupancy", "Length", "Distance", "Direction",
							"Heavy trucks", "Maximum speed", "Overspeed cars", "Congestion detection", "Wrong way vehicle detection",
							"Lengths", "Speeds", "Speed x length", "Failure", "Failures", "Rtz section data"})
public class EtdStatusLane {
	@JsonProperty(value = "Number")
	public int							number						= 0;				// Numero de carril o de seccion
	@JsonProperty(value = "Status")
	public int							status						= 7;				// 1=correcto; 7=no medido
	@JsonProperty(value = "Total measurements")
	public int							totalMeasurements			= 0;				// Medidas esperadas en el periodo
	@JsonProperty(value = "Correct measurements")
	public int							correctMeasurements			= 0;				// Medidas correctas en el periodo
	@JsonProperty(value = "Counting")
	public int							counting					= 0;				// Vehiculos contados
	@JsonProperty(value = "Counting no MF")
	public int							countingNoMF				= 0;				// Vehiculos contados sin fallo de funcionamiento
	@JsonProperty(value = "Unclassified")
	public int							unclassified				= 0;				// Vehiculos sin clasificar
	@JsonProperty(value = "Speed")
	public double						speed						= 0;				// Velocidad media (km/h)
	@JsonProperty(value = "Occupancy")
	public float						occupancy					= 0;				// Ocupacion (%)
	@JsonProperty(value = "Length")
	public double						length						= 0;				// Longitud media (m)
	@JsonProperty(value = "Distance")
	public double						distance					= 0;				// Distancia media entre vehiculos (m)
	@JsonProperty(value = "Direction")
	public int							direction					= 0;				// Sentido de circulacion
	@JsonProperty(value = "Heavy trucks")
	public float						heavyTrucks					= 0;				// Porcentaje de pesados
	@JsonProperty(value = "Maximum speed")
	public double						maxSpeed					= 0;				// Velocidad maxima (km/h)
	@JsonProperty(value = "Overspeed cars")
	public int							overspeedCars				= 0;				// Vehiculos por encima del limite de velocidad
	@JsonProperty(value = "Congestion detection")
	public boolean						congestionDetection			= false;			// Congestion detectada
	@JsonProperty(value = "Wrong way vehicle detection")
	public boolean						wrongWayVehicleDetection	= false;			// Vehiculo en sentido contrario detectado
	@JsonProperty(value = "Lengths")
	public int[]						lengths						= new int[0];		// Vehiculos por clase de longitud
	@JsonProperty(value = "Speeds")
	public int[]						speeds						= new int[0];		// Vehiculos por clase de velocidad
	@JsonProperty(value = "Speed x length")
	public int[][]						speedxlength				= new int[0][0];	// Vehiculos por [clase de velocidad][clase de longitud]
	@JsonProperty(value = "Failure")
	public int							failure						= 0;				// 0=ninguno; 1=MF; 2=CM; 3=SD; 4=AC; 6=DP
	@JsonProperty(value = "Failures")
	public List<RTZ_Failure>			lfailure					= new ArrayList<RTZ_Failure>();
	@JsonProperty(value = "Rtz section data")
	public EtdStatusSection_RTZ			rtzSectionData				= null;
	
	// Vehicles detected in the period by the detectors that report them one by one; they are only
	// used while the period is built, so they are not part of the JSON.
	@JsonIgnore
	public List<EtdStatusVehicle>		vehicles					= null;
}
