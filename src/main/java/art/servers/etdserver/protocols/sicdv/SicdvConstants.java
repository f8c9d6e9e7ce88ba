/*
 * Byte codes for SICDV frames: the start byte placed first in every outgoing frame, and the
 * message identifiers that the analyser checks and the constructor sends.
 */
package art.servers.etdserver.protocols.sicdv;

public class SicdvConstants {

	// STX
	public static final byte SICDV_STX									= (byte)0x3C;		// <			

	// Lista de mensajes
	public static final byte SICDV_MSG_ACK								= (byte)0x0F; 
	public static final byte SICDV_MSG_RESPONSE_REPORT_MODE				= (byte)0x0E; 
	public static final byte SICDV_MSG_RESPONSE_VEHICLE					= (byte)0x08; 
	public static final byte SICDV_MSG_RESPONSE_REPORT_INTERVAL			= (byte)0x09; 
	public static final byte SICDV_MSG_RESPONSE_REPORT_ABSOLUTE			= (byte)0x56; 
}
