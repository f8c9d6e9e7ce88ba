package art.library.interop.serialization;

/**
 * Checked error of serialization and of interop calls; an interop server answers with its message,
 * and the calling side throws it again with that message.
 */
public class SerializationException extends Exception 
{
	private static final long serialVersionUID = 1L;

	
	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************

	public SerializationException(String message) 
	{
		super(message);
	}
	
	
	public SerializationException(String message, Throwable cause) 
	{
		super(message, cause);
	}
}
