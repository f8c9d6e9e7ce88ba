package art.servers;

/**
 * Checked error of the server side, such as a device with no controller or a request that cannot
 * be answered. Its message is meant for the user and is localised by whoever reports it.
 */
public class ServerException extends Exception 
{
	private static final long serialVersionUID = 1L;

	
	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************

	public ServerException(String message) 
	{
		super(message);
	}
	
	
	/**
	 * Keeps the cause and takes its message.
	 */
	public ServerException(Throwable cause) 
	{
		super(cause.getMessage(), cause);
	}
}
