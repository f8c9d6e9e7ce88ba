/*
 * Builds outgoing SICDV request frames as bytes. Each frame is sent from address 252 with the
 * given unit id and serialised by SicdvPDU.createMessage, so the CRC table must already be built.
 */
package art.servers.etdserver.protocols.sicdv;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SicdvProtocolTcpConstructor {


	public static byte[] connectToUC(int ucIdentifier) throws Exception {

		SicdvPDU pdu = new SicdvPDU();
		pdu.stx = SicdvConstants.SICDV_STX;
		pdu.sourceAddress = 252;
		pdu.destinationAddress = 128;
		pdu.ucIdentifier = ucIdentifier;
		// Connection request to address 128 with a single zero payload byte.
		pdu.msgIdentifier = 0x2C;
		pdu.information = new int [1];
		pdu.information[0] = 0x00;

		byte[] send = pdu.createMessage();

		return send;
	}	
	
	public static byte[] setReportMode(int ucIdentifier, int detector, int mode) throws Exception {

		SicdvPDU pdu = new SicdvPDU();
		pdu.stx = SicdvConstants.SICDV_STX;
		pdu.sourceAddress = 252;
		pdu.destinationAddress = detector;
		pdu.ucIdentifier = ucIdentifier;
		// Uses the same code as SICDV_MSG_RESPONSE_REPORT_MODE, addressed to the given detector.
		pdu.msgIdentifier = 0x0E;
		pdu.information = new int [2];
		pdu.information[0] = 0x01; //Intervalo
		pdu.information[1] = mode;

		byte[] send = pdu.createMessage();

		return send;
	}	

	public static byte[] setDatetime(int ucIdentifier, long millis) throws Exception {

		SicdvPDU pdu = new SicdvPDU();
		pdu.stx = SicdvConstants.SICDV_STX;
		pdu.sourceAddress = 252;
		pdu.destinationAddress = 192;
		pdu.ucIdentifier = ucIdentifier;
		pdu.msgIdentifier = 0x13;

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		// Minutes since midnight in the default time zone; 10:05:07 gives minutes 605 (0x025D),
		// sent as 0x5D then 0x02, with seconds 7.
		int minutes = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// Whole days since local midnight of day zero, truncated toward zero by TimeUnit.convert.
		int days = (int)TimeUnit.DAYS.convert(millis - sdf.parse("01/01/2000").getTime(),TimeUnit.MILLISECONDS);

		// The payload order is minutes, then days, then seconds, unlike the days-minutes-seconds
		// order that analyseData reads.
		pdu.information = new int [5];
		pdu.information[0] = (minutes & 0xFF);
		pdu.information[1] = ((minutes >>8) & 0xFF);
		pdu.information[2] = (days & 0xFF);
		pdu.information[3] = ((days >>8) & 0xFF);
		pdu.information[4] = (seconds & 0xFF);

		byte[] send = pdu.createMessage();

		return send;
	}	

	public static byte[] ACKData(int ucIdentifier) throws Exception {

		SicdvPDU pdu = new SicdvPDU();
		pdu.stx = SicdvConstants.SICDV_STX;
		pdu.sourceAddress = 252;
		pdu.destinationAddress = 128;
		pdu.ucIdentifier = ucIdentifier;
		pdu.msgIdentifier = SicdvConstants.SICDV_MSG_ACK;
		pdu.information = new int [1];
		// The acknowledgement carries, as its payload, the message id of the interval report it
		// answers.
		pdu.information[0] = SicdvConstants.SICDV_MSG_RESPONSE_REPORT_INTERVAL;

		byte[] send = pdu.createMessage();

		return send;
	}
}
