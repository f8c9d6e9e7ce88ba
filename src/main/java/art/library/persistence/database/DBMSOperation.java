/*
 * One database write, held so it can be run now or stored as JSON and replayed. execute maps the
 * operation name onto the matching DBMSWorker call and reports the outcome as a boolean instead of
 * throwing. saveToDisk writes the record into a date- and minute-based folder tree. When a record
 * is read back, setValue rebuilds the object from its JSON text.
 */
package art.library.persistence.database;

import art.library.interop.serialization.Serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Random;

@JsonRootName(value = "Operation")
public class DBMSOperation
{
	@JsonProperty("Operation")
	public String operation;
	
	@JsonProperty("Class name")
	public String clase;
	
	@JsonProperty("Object")
	public String value;
	
	@JsonIgnore
	public Object object;
	
	
	
	public DBMSOperation()
	{
		// Required by Jackson
	}
	
	
	@JsonIgnore
	public DBMSOperation(String operation, Object object)
	{
		this.operation = operation;
		this.object = object;
		// The runtime class name is stored so setValue can resolve it with Class.forName after the
		// record is reloaded.
		clase = object.getClass().getName();
	}
	
	
	@JsonIgnore
	public boolean execute(DBMSWorker worker)
	{
		try
		{
			// Names are matched exactly; a name that matches none of the five branches does
			// nothing and still returns true.
			if (operation.equals("addObject"))
				worker.addObject(object);
			else
			if (operation.equals("updateObject"))
				worker.updateObject(object);
			else
			if (operation.equals("updateOrAddObject"))
				worker.updateOrAddObject(object);
			else
			if (operation.equals("addOrUpdateObject"))
				worker.addOrUpdateObject(object);
			else
			if (operation.equals("executeUpdate"))
				worker.executeUpdate((String) object);

			return true;
		}
		catch (Exception e)
		{
			// Any exception gives false, including a null operation or a non-String object given
			// to executeUpdate.
			return false;
		}
	}
	
	
	@JsonIgnore
	public void saveToDisk(String folder)
	{
		Random random;
		long timestamp;
		SimpleDateFormat formato1;
		SimpleDateFormat formato2;
	    File file;
	    
		try
		{
			random = new Random();
			timestamp = System.currentTimeMillis();
			formato1 = new SimpleDateFormat ("dd-MM-yyyy");
			formato2 = new SimpleDateFormat ("HHmm");
			
		    do
		    {
		    	// Path shape is folder/dd-MM-yyyy/HHmm/<millis>_<suffix>.json, where the random
		    	// suffix (0 to 9998) is zero-padded, so 42 becomes 0042; a new suffix is drawn
		    	// while the name is taken.
		    	file = new File(folder + "/" + formato1.format(timestamp) + "/" +
		    			formato2.format(timestamp) + "/" + timestamp + "_" +
		    			String.format("%04d", random.nextInt(9999)) + ".json");
		    } while (file.exists());
		    
		    // The day and minute folders are created first; any failure here is swallowed.
		    file.getParentFile().mkdirs();
		    Serialization.serialize(this, file);
		}
		catch (Exception e)
		{
		}
	}
	
	
	public void setValue(String value) throws Exception
	{
		// Relies on clase having been set first.
		object = Serialization.deserialize(Class.forName(clase), value);
	}
	
	
	public String getValue() throws Exception
	{
		return Serialization.toString(object);
	}
}
