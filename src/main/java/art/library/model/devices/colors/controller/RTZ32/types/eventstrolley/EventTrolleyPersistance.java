/*
 * Wraps an EventTrolley as a row of the eventsTrolley table: activation, controller and type form
 * the primary key, deactivation is a plain column, and the whole event goes into the JSON value
 * column. The table is range-partitioned on activation, and its indexes serve lookups by time,
 * controller and type, alone or combined.
 */
package art.library.model.devices.colors.controller.RTZ32.types.eventstrolley;

import art.library.persistence.annotations.Column;
import art.library.persistence.annotations.SQL;
import art.library.persistence.annotations.Table;

import com.fasterxml.jackson.annotation.JsonIgnore;

@Table(name = "eventsTrolley", json = "value", log = true)
@SQL(
postgresql = {
	  "CREATE TABLE IF NOT EXISTS eventsTrolley (activation BIGINT, controller TEXT, deactivation BIGINT, type INTEGER, value JSONB, PRIMARY KEY (activation, controller, type)) PARTITION BY RANGE (activation)"
	, "CREATE INDEX IF NOT EXISTS eventsTrolley_index_1 ON eventsTrolley (activation)"
	, "CREATE INDEX IF NOT EXISTS eventsTrolley_index_2 ON eventsTrolley (controller)"
	, "CREATE INDEX IF NOT EXISTS eventsTrolley_index_3 ON eventsTrolley (deactivation)"
	, "CREATE INDEX IF NOT EXISTS eventsTrolley_index_4 ON eventsTrolley (activation, controller, deactivation)"
	, "CREATE INDEX IF NOT EXISTS eventsTrolley_index_5 ON eventsTrolley (activation, controller)"
	, "CREATE INDEX IF NOT EXISTS eventsTrolley_index_6 ON eventsTrolley (activation, type)"
	, "CREATE INDEX IF NOT EXISTS eventsTrolley_index_7 ON eventsTrolley (type)"
})
public class EventTrolleyPersistance {
	// The four column fields are JsonIgnore, leaving event as the only property Jackson writes.
	// Two events with the same activation, controller and type share one primary key.
	@JsonIgnore	@Column(
		name = "Activation",
		primary = true,
		partition = true
	) 					public long activation						= 0;
	@JsonIgnore	@Column(
		name = "Controller",
		primary = true
	) 					public String controller					= null;
	@JsonIgnore	@Column(
		name = "Type",
		primary = true
	) 		public int type								= -1; 
	@JsonIgnore	@Column(
		name = "Deactivation",
		primary = false
	) 					public long deactivation					= 0;
	
	public EventTrolley event										= null;
	
	// Empty constructor, leaving every column at its default, for building rows from stored data.
	public EventTrolleyPersistance() {
		
	}
	// Copies the key fields once; later changes to the event's times or controller do not reach
	// the columns, though event still refers to the same object. A null event throws
	// NullPointerException.
	public EventTrolleyPersistance(EventTrolley event) {
		this.activation = event.activation;
		this.deactivation = event.deactivation;
		this.controller = event.controller;
		this.type = event.type;
		this.event = event;
	}
}
