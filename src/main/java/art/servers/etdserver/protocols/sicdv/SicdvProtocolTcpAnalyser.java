/*
 * Turns SICDV frames received from a detector unit into device status. analyseACK only checks the
 * message id. analyseData checks the id and the 128-to-252 addressing, then reads a timestamp
 * header. After that it reads per-detector records from the frame's cursor and fills one lane
 * status for each configured lane.
 */
package art.servers.etdserver.protocols.sicdv;

import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.etdserver.controller.ControllerSICDV;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SicdvProtocolTcpAnalyser{

	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	Calendar calendar2000 = null;

	public SicdvProtocolTcpAnalyser() {
		try {
			calendar2000 = Calendar.getInstance();
			// Day zero for received timestamps, taken at local midnight in the default time zone;
			// each frame's values are added to a copy of it.
			calendar2000.setTimeInMillis(sdf.parse("01/01/2000").getTime());
		} catch (Exception ex) {
		}
	}

	public void analyseACK(Etd device, SicdvPDU pdu) throws Exception {
		if (pdu.msgIdentifier != SicdvConstants.SICDV_MSG_ACK) {
			throw new Exception("Not ACK message");
		}
	}

	public EtdStatus analyseData(ControllerSICDV controller, Etd device, SicdvPDU pdu) throws Exception {
		if (pdu.msgIdentifier != SicdvConstants.SICDV_MSG_RESPONSE_REPORT_INTERVAL) {
			throw new Exception("Not Data message: Wrong message identifier");
		}
		// Interval reports must travel from 128 to 252, the reverse of the addressing the request
		// builders use.
		if (pdu.sourceAddress != 128) {
			throw new Exception("Not Data message: Wrong source address");
		}
		if (pdu.destinationAddress != 252) {
			throw new Exception("Not Data message: Wrong destination address");
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(calendar2000.getTimeInMillis());
		//Días, desde el 01/01/2000
		int days = pdu.readShort();
		calendar.add(Calendar.HOUR_OF_DAY, days*24);
		//Tiempo al final del intervalo: minutos del dia y segundos
		calendar.add(Calendar.MINUTE, pdu.readShort());
		int tIntervalo = pdu.readShort();
		// E.g. days 1, minutes 90 and seconds 30 give one day after day zero at 01:30:30.
		calendar.add(Calendar.SECOND, tIntervalo);

		EtdStatus etdStatus = new EtdStatus();
		etdStatus.measurementTimestamp = calendar.getTimeInMillis();
		etdStatus.period = device.getDeviceInformation().period;

		etdStatus.llane = new ArrayList<EtdStatusLane>();
		HashMap<Integer,EtdStatusLane> hlane = new HashMap<Integer,EtdStatusLane>();

		for (EtdInformationLane etdInformationLane : device.getDeviceInformation().lLane) {
			EtdStatusLane laneStatus = new EtdStatusLane();
			laneStatus.number = etdInformationLane.number;
			laneStatus.lengths = new int[device.getDeviceInformation().lLengthClassification.size()];
			laneStatus.speeds = new int[device.getDeviceInformation().lSpeedClassification.size()];
			laneStatus.speedxlength = new int [device.getDeviceInformation().lSpeedClassification.size()][device.getDeviceInformation().lLengthClassification.size()];
			etdStatus.llane.add(laneStatus);
			hlane.put(etdInformationLane.number, laneStatus);
		}

		while (!pdu.eof()) {
			// Each record is five bytes: detector id, count and raw occupancy, with the last two
			// as little-endian shorts; a truncated final record throws.
			int detectorId = pdu.readByte();
			int counting = pdu.readShort();
			double tO = pdu.readShort()/100.0;
			// Converted to a percentage of the device period: raw 1500 gives 15.0, and with period
			// 60 that becomes 25.0.
			tO = tO/device.getDeviceInformation().period*100.0;

			// Records whose id matches no configured lane number are skipped, and a repeated id
			// overwrites the earlier values.
			EtdStatusLane laneStatus = hlane.get(detectorId);
			if (laneStatus != null) {
				// A lane with a record is correct; lanes without one keep status 7
				laneStatus.status = 1;
				laneStatus.totalMeasurements = 1;
				laneStatus.correctMeasurements = 1;
				laneStatus.counting = counting;
				laneStatus.occupancy = (float)tO;

				// The whole count goes into the first bin of each classification, so an empty
				// classification list would make these writes throw.
				laneStatus.lengths[0] = counting;
				laneStatus.speeds[0] = counting;
				laneStatus.speedxlength[0][0] = counting;
			}

		}

		return etdStatus;

	}


}
