package art.library.interop;

/**
 * One named parameter of an interop request; on the wire it is one name=value pair of the query
 * string.
 */
public class InteropParameter 
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	public String name = null;
	
	/**
	 * May be null; a parameter with a null value is not sent.
	 */
	public String value = null;
	
	
	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************

	public InteropParameter(String name, String value) 
	{
		this.name = name;
		this.value = value;
	}
}
