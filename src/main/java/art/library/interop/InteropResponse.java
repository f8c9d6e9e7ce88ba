package art.library.interop;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Answer of an interop operation. The value is always an array: an array of objects given to the
 * constructor is kept, a single object becomes the only element and null gives an empty array.
 * Each element carries its class name in JSON, so the caller gets back objects of the
 * same classes; strings, integers, doubles and booleans stay plain JSON values.
 */
public class InteropResponse 
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	@JsonProperty("Value")
	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
	private Object[] value = new Object[0];
	
	
	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************

	public InteropResponse() 
	{
		// Required by Jackson
	}
	
	
	public InteropResponse(Object value) 
	{
		if (value == null) 
		{
			this.value = new Object[0];
		}
		else if (value instanceof Object[]) 
		{
			this.value = (Object[]) value;
		}
		else 
		{
			this.value = new Object[] { value };
		}
	}
	
	
	// ***************************************************************************************************
	// *** GETTERS & SETTERS ****************************************************************************
	// ***************************************************************************************************

	public Object[] getValue() 
	{
		return value;
	}
}
