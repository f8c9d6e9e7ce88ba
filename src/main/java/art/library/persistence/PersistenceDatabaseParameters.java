/*
 * Configuration for a database backend, bound by Jackson to the key named on each field. Fields
 * absent from the input keep the defaults shown, and only the runtime map at the end is excluded
 * from binding.
 */
package art.library.persistence;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.HashMap;

@JsonRootName("Database")
public class PersistenceDatabaseParameters {

	// Database

	@JsonProperty("Name")	// Database name
	public String name = null;

	@JsonProperty("Area")	// Database area
	public String area = null;

	/**
	 * PersistenceDatabase accepts only "postgresql" here, compared ignoring case.
	 */
	@JsonProperty("Type")
	public String type = null;

	@JsonProperty("Driver")
	public String driver = null;

	@JsonProperty("Connection string")
	public String connectionString = null;

	@JsonProperty("User")
	public String user = null;

	@JsonProperty("Password")
	public String password = null;

	/**
	 * PersistenceDatabase creates and starts one worker per connection, five by default.
	 */
	@JsonProperty("Connections")
	public int connections = 5;

	// Pending

	@JsonProperty("Pending folder")
	public String pendingFolder = null;

	@JsonProperty("Pending days")
	public int pendingDays = 30;

	/**
	 * Seconds between recovery runs; recovery is scheduled only when this value and pendingDays
	 * are both above zero.
	 */
	@JsonProperty("Pending timer")
	public int pendingTimer = 60;

	// Customizations

	@JsonProperty("Super user")
	public String superUser = null;

	@JsonProperty("Super password")
	public String superPassword = null;

	@JsonProperty("PLSQL")
	public String PLSQL[] = null;

	/**
	 * Runtime-only value, never read from or written to configuration: the last run of each
	 * PL/SQL path.
	 */
	@JsonIgnore
	public HashMap<String, Long> lastTimestampPlsqlUpdate = new HashMap<String, Long>();

}
