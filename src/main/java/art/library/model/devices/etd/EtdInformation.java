package art.library.model.devices.etd;

import art.library.model.devices.DeviceInformation;
import art.library.model.devices.etd.information.EtdClassification;
import art.library.model.devices.etd.information.EtdInformationConnection;
import art.library.model.devices.etd.information.EtdInformationConnection_ERU;
import art.library.model.devices.etd.information.EtdInformationConnection_SICKLIDAR;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationSection;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Information of an ETD (traffic data station): the protocol its controller speaks, how to reach
 * it, its integration period, its lanes and sections, and the length and speed classes its
 * counters are kept in. The protocol chooses the controller and which connection block is read.
 */
@JsonRootName(value = "Etd information")
@JsonPropertyOrder(value = {"Identifier", "Server address", "Server port", "Server service name", "Number", "Name",
							"Protocol", "Period", "Polling", "Speed limit", "Real time saving periods",
							"Firmware version", "Serial number", "Associated device",
							"Connection", "Connection eru", "Connection sick lidar", "Hickvision address", "Hickvision data folder",
							"Lanes", "Sections", "Length classification", "Speed classification"})
public class EtdInformation extends DeviceInformation {
	@JsonProperty(value = "Protocol")
	public String							protocol				= null;		// SKP3, SKP5, DIAMOND, DIAMOND-RAW, DIAMONDV, M-CONTROLLER, RTZ-CONTROLLER, RTMS, SICDV, HICKVISION, SICK LIDAR, DGT ERU, DGT ERU ADR5K, DPS
	@JsonProperty(value = "Period")
	public int								period					= 60;		// Periodo de integracion en segundos
	@JsonProperty(value = "Polling")
	public int								polling					= 60;		// Periodo de interrogacion en segundos
	@JsonProperty(value = "Speed limit")
	public int								speedLimit				= 0;		// Limite de velocidad (<=0: el de la tabla por identificador)
	@JsonProperty(value = "Real time saving periods")
	public int								realTimeSavingPeriods	= 60;		// Numero de periodos guardados en tiempo real
	@JsonProperty(value = "Firmware version")
	public String							firmwareVersion			= null;		// Version de firmware leida del equipo
	@JsonProperty(value = "Serial number")
	public String							serialNumber			= null;		// Numero de serie
	@JsonProperty(value = "Associated device")
	public String							associatedDevice		= null;		// Dispositivo del que se toman los datos (controlador RTZ, ETD virtual)
	
	@JsonProperty(value = "Connection")
	public EtdInformationConnection			connection				= null;		// Conexion directa con el equipo
	@JsonProperty(value = "Connection eru")
	public EtdInformationConnection_ERU		connectionEru			= null;		// Conexion a traves de una ERU
	@JsonProperty(value = "Connection sick lidar")
	public EtdInformationConnection_SICKLIDAR connectionSICKLIDAR	= null;		// Detectores SICK LIDAR
	@JsonProperty(value = "Hickvision address")
	public String							hickvisionAddress		= null;		// Direccion de la camara Hickvision
	@JsonProperty(value = "Hickvision data folder")
	public String							hickvisionDataFolder	= null;		// Carpeta donde la camara deja sus ficheros
	
	@JsonProperty(value = "Lanes")
	public List<EtdInformationLane>			lLane					= new ArrayList<EtdInformationLane>();
	@JsonProperty(value = "Sections")
	public List<EtdInformationSection>		lSection				= new ArrayList<EtdInformationSection>();
	@JsonProperty(value = "Length classification")
	public List<EtdClassification>			lLengthClassification	= new ArrayList<EtdClassification>();
	@JsonProperty(value = "Speed classification")
	public List<EtdClassification>			lSpeedClassification	= new ArrayList<EtdClassification>();
	
	
	// Lane with that number, or null when there is none.
	@JsonIgnore
	public EtdInformationLane getLane(int number) {
		for (EtdInformationLane lane : lLane) {
			if (lane.number == number) return lane;
		}
		return null;
	}
	
	
	// Section with that number, or null when there is none.
	@JsonIgnore
	public EtdInformationSection getSection(int number) {
		for (EtdInformationSection section : lSection) {
			if (section.number == number) return section;
		}
		return null;
	}
}
