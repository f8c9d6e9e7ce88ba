package art.library.interop;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.lang.reflect.Array;

/**
 * Answer of an interop operation. The value is always an array: an array given to the constructor
 * is kept (a primitive array is boxed), a single object becomes the only element and null gives an
 * empty array. Each element carries its class name in JSON, so the caller gets back objects of the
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
		else if (value.getClass().isArray()) 
		{
			this.value = new Object[Array.getLength(value)];
			for (int i=0; i<this.value.length; i++) this.value[i] = Array.get(value, i);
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
