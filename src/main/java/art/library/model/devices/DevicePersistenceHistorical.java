package art.library.model.devices;

import art.library.persistence.annotations.Column;
import art.library.persistence.annotations.SQL;
import art.library.persistence.annotations.Table;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Row of a device in the historical table "devices": the device as it was at one status timestamp
 * (milliseconds), keyed by identifier and timestamp. The table is range partitioned by month on
 * the timestamp; a row for a month without partition creates it. The key columns are not part of
 * the JSON, so a row read back has only the device.
 */
@JsonRootName(value = "Device persistence historical")
@Table(name = "devices", json = "value", log = true)
@SQL(
postgresql = {
	  "CREATE TABLE IF NOT EXISTS devices (identifier TEXT NOT NULL, type TEXT NOT NULL, timestamp BIGINT NOT NULL, value JSONB, PRIMARY KEY (identifier, timestamp)) PARTITION BY RANGE (timestamp)"
	, "CREATE INDEX IF NOT EXISTS devices_index_1 ON devices (identifier, type, timestamp)"
})
public class DevicePersistenceHistorical<T extends Device> {
	@JsonIgnore	@Column(
		name = "identifier",
		primary = true,
		notnull = true
	)					public String identifier				= null;
	// Class name of the device, e.g. art.library.model.devices.etd.Etd
	@JsonIgnore	@Column(
		name = "type",
		notnull = true
	)					public String type						= null;
	@JsonIgnore	@Column(
		name = "timestamp",
		primary = true,
		partition = true,
		notnull = true
	)					public long timestamp					= 0;
	
	@JsonProperty(value = "Device")
	public T device												= null;
	
	
	public DevicePersistenceHistorical() {
	}
	
	
	public DevicePersistenceHistorical(T device, long timestamp) {
		this.identifier = device.getIdentifier();
		this.type = device.getClass().getName();
		this.timestamp = timestamp;
		this.device = device;
	}
}
