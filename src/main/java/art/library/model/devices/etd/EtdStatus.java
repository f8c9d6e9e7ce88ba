package art.library.model.devices.etd;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceStatus;
import art.library.model.devices.etd.status.EtdStatusLane;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Traffic of one integration period of an ETD: one entry per lane, one per section (sections use
 * the lane class, numbered as the sections of the information) and the total of the device.
 * Status codes: 1 correct, 7 not measured; other values come from the equipment.
 */
@JsonRootName(value = "Etd status")
@JsonPropertyOrder(value = {"Measurement timestamp", "Period", "Status", "Total", "Lanes", "Sections"})
public class EtdStatus extends DeviceStatus {
	// Milliseconds of the measurement (end of the period); it appears in JSON only as the formatted
	// string below.
	@JsonIgnore
	public long							measurementTimestamp	= 0;
	@JsonProperty(value = "Period")
	public int							period					= 0;						// Periodo de integracion en segundos
	@JsonProperty(value = "Status")
	public int							status					= 7;						// 1=correcto; 7=no medido
	@JsonProperty(value = "Total")
	public EtdStatusLane				total					= new EtdStatusLane();		// Total del equipo
	@JsonProperty(value = "Lanes")
	public List<EtdStatusLane>			llane					= new ArrayList<EtdStatusLane>();
	@JsonProperty(value = "Sections")
	public List<EtdStatusLane>			lsection				= new ArrayList<EtdStatusLane>();
	
	
	// Serialized form of measurementTimestamp, formatted by Device.getDate.
	@JsonProperty(value = "Measurement timestamp")
	public String getMeasurementTimestamp() {
		return Device.getDate(measurementTimestamp);
	}
	
	
	@JsonProperty(value = "Measurement timestamp")
	public void setMeasurementTimestamp(String date) {
		measurementTimestamp = Device.getTimestamp(date);
	}
	
	
	// Lane with that number, or null when there is none.
	@JsonIgnore
	public EtdStatusLane getLane(int number) {
		for (EtdStatusLane lane : llane) {
			if (lane.number == number) return lane;
		}
		return null;
	}
	
	
	// Section with that number, or null when there is none.
	@JsonIgnore
	public EtdStatusLane getSection(int number) {
		for (EtdStatusLane section : lsection) {
			if (section.number == number) return section;
		}
		return null;
	}
	
	
	// Number of lanes whose measurements were all correct in the period.
	@JsonIgnore
	public int getCorrectLanes() {
		int result = 0;
		for (EtdStatusLane lane : llane) {
			if (lane.correctMeasurements == lane.totalMeasurements) result++;
		}
		return result;
	}
}
