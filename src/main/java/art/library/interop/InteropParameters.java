package art.library.interop;

import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of an interop request, kept in the order they were added, and the optional JSON
 * body of the request. Names are matched ignoring case; adding a name that is already present
 * replaces its value.
 */
public class InteropParameters 
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	private List<InteropParameter> lparameter = new ArrayList<InteropParameter>();
	
	/**
	 * JSON text of the request body; null when the request has none.
	 */
	private String bodyMessage = null;
	
	
	// ***************************************************************************************************
	// *** GETTERS & SETTERS ****************************************************************************
	// ***************************************************************************************************

	public List<InteropParameter> getParameters() 
	{
		return lparameter;
	}
	
	
	/**
	 * Returns null when the parameter is absent, as well as when it was added with a null value.
	 */
	public Object getParameterValue(String name) 
	{
		InteropParameter parameter = getParameter(name);
		if (parameter == null) return null;
		return parameter.value;
	}
	
	
	public boolean hasParameter(String name) 
	{
		return getParameter(name) != null;
	}
	
	
	public String getBodyMessage() 
	{
		return bodyMessage;
	}
	
	
	public void setBodyMessage(String bodyMessage) 
	{
		this.bodyMessage = bodyMessage;
	}
	
	
	public boolean hasBodyMessage() 
	{
		return bodyMessage != null && bodyMessage.length() > 0;
	}
	
	
	/**
	 * Reads the body JSON into an object of the given class.
	 */
	public <T> T getBodyContentValue(Class<T> c) throws SerializationException 
	{
		if (!hasBodyMessage()) throw new SerializationException("No body message");
		return Serialization.deserialize(c, bodyMessage);
	}
	
	
	// ***************************************************************************************************
	// *** METHODS **************************************************************************************
	// ***************************************************************************************************

	public void addParameter(InteropParameter parameter) 
	{
		InteropParameter existing = getParameter(parameter.name);
		if (existing != null) 
		{
			existing.value = parameter.value;
			return;
		}
		lparameter.add(parameter);
	}
	
	
	public void addParameter(String name, String value) 
	{
		addParameter(new InteropParameter(name, value));
	}
	
	
	private InteropParameter getParameter(String name) 
	{
		if (name == null) return null;
		for (InteropParameter parameter : lparameter) 
		{
			if (name.equalsIgnoreCase(parameter.name)) return parameter;
		}
		return null;
	}
}
