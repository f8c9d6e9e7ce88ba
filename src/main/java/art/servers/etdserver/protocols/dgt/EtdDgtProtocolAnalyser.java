package art.servers.etdserver.protocols.dgt;

import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdInformation;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.etdserver.Shared;

import java.util.Calendar;

/**
 * Reads the EyA (state and alarms) and DUP (last period data) blocks that the ERU returns for one
 * ETD. The ERU answers with a list of integers: a header value, the ETD number and then the
 * payload below; the controllers pass only the payload here. Every payload value is one byte
 * (0 to 255); u16 fields are two values, high byte first.
 *
 * EyA payload:
 *
 *   link u8 | state u8 | alarms u8
 *
 * - link: 0 when the ETD answers the ERU, any other value when it does not (alarm_offline).
 * - state bits: 0 abnormal state (alarm_abnormal_state), 1 terminal connected (alarm_terminal),
 *   2 lane detector fault (alarm_lanes).
 * - alarms bits: 0 door open (alarm_open_door), 1 mains voltage error (alarm_mains_voltage_error),
 *   2 batteries low (alarm_batteries_low), 3 power stopped (alarm_power_stopped), 4 batteries
 *   disconnected (alarm_batteries_disconnected), 5 clock failure (alarm_clock_failure).
 *
 * DUP payload:
 *
 *   yy u8 | MM u8 | dd u8 | hh u8 | mm u8 | ss u8 | n u8 | n x lane
 *
 *   lane: number u8 | count u16 | speed u8 (km/h) | occupancy u16 (tenths of %)
 *         | nl u8 | nl x length class count u16 | ns u8 | ns x speed class count u16
 *
 * - yy..ss: local time at the end of the period, yy being the year minus 2000.
 * - Lanes are matched by number with the configured lanes; class counts beyond the configured
 *   classifications are dropped.
 */
public class EtdDgtProtocolAnalyser {

    // ***************************************************************************
    // ******************************* PUBLIC FUNCTIONS **************************
    // ***************************************************************************
    public EtdDgtProtocolAnalyser() {
    }

    /**
     * Sets the state and alarms of the etd from an EyA payload. When the ETD does not answer the
     * ERU only the offline alarm is set; otherwise it is cleared and every alarm of the payload
     * is set or cleared.
     */
    public void analyseResponseEyA(Etd etd, int[] information) throws Exception {
        if (information.length < 3) {
            throw new Exception(Shared.getMessage("Message length incorrect"));
        }

        if (information[0] != 0) {
            etd.setAlarm("alarm_offline", true);
            return;
        }
        etd.setAlarm("alarm_offline", false);

        int state = information[1];
        etd.setAlarm("alarm_abnormal_state", (state & 0x01) != 0);
        etd.setAlarm("alarm_terminal", (state & 0x02) != 0);
        etd.setAlarm("alarm_lanes", (state & 0x04) != 0);

        int alarms = information[2];
        etd.setAlarm("alarm_open_door", (alarms & 0x01) != 0);
        etd.setAlarm("alarm_mains_voltage_error", (alarms & 0x02) != 0);
        etd.setAlarm("alarm_batteries_low", (alarms & 0x04) != 0);
        etd.setAlarm("alarm_power_stopped", (alarms & 0x08) != 0);
        etd.setAlarm("alarm_batteries_disconnected", (alarms & 0x10) != 0);
        etd.setAlarm("alarm_clock_failure", (alarms & 0x20) != 0);
    }

    /**
     * Fills the status of the etd from a DUP payload and returns its measurement timestamp (ms).
     * A period not newer than lastMeasurement throws "SAME DATA" and leaves the status as it was.
     */
    public long analyseResponseDUP(Etd etd, int[] information, long lastMeasurement) throws Exception {
        int index = 0;

        int year = 2000 + information[index++];
        int month = information[index++];
        int day = information[index++];
        int hour = information[index++];
        int minute = information[index++];
        int second = information[index++];

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        long timestamp = calendar.getTimeInMillis();

        if (timestamp <= lastMeasurement) {
            throw new Exception("SAME DATA");
        }

        EtdInformation etdInformation = etd.getDeviceInformation();
        EtdStatus status = etd.getDeviceStatus();
        initialiseStatus(etdInformation, status);
        status.period = etdInformation.period;
        status.measurementTimestamp = timestamp;

        int lanes = information[index++];
        for (int i = 0; i < lanes; i++) {
            int number = information[index++];
            int counting = readShort(information, index);
            index += 2;
            int speed = information[index++];
            int occupancy = readShort(information, index);
            index += 2;

            EtdStatusLane laneStatus = status.getLane(number);

            int nlengths = information[index++];
            int[] lengths = new int[nlengths];
            for (int j = 0; j < nlengths; j++) {
                lengths[j] = readShort(information, index);
                index += 2;
            }

            int nspeeds = information[index++];
            int[] speeds = new int[nspeeds];
            for (int j = 0; j < nspeeds; j++) {
                speeds[j] = readShort(information, index);
                index += 2;
            }

            // A lane that is not configured is read past and dropped
            if (laneStatus == null) {
                continue;
            }

            laneStatus.status = 1;
            laneStatus.correctMeasurements = 1;
            laneStatus.counting = counting;
            laneStatus.speed = speed;
            laneStatus.occupancy = occupancy / 10.0f;

            int classified = 0;
            for (int j = 0; j < nlengths && j < laneStatus.lengths.length; j++) {
                laneStatus.lengths[j] = lengths[j];
                classified += lengths[j];
            }
            for (int j = 0; j < nspeeds && j < laneStatus.speeds.length; j++) {
                laneStatus.speeds[j] = speeds[j];
            }

            laneStatus.unclassified = Math.max(0, laneStatus.counting - classified);
        }

        Shared.setSectionsData(etd);
        Shared.setTotalData(etd);

        status.status = 1;
        status.total.status = 1;
        for (EtdStatusLane sectionStatus : status.lsection) {
            sectionStatus.status = 1;
        }

        return timestamp;
    }

    // ***************************************************************************
    // ********************************* PRIVATE FUNCTIONS ***********************
    // ***************************************************************************

    /**
     * Gives the status one zeroed lane per configured lane and one zeroed section per configured
     * section, with class arrays sized to the classifications. Lanes start as not measured (7).
     */
    private void initialiseStatus(EtdInformation information, EtdStatus status) {
        int nlengths = information.lLengthClassification.size();
        int nspeeds = information.lSpeedClassification.size();

        status.llane.clear();
        for (int i = 0; i < information.lLane.size(); i++) {
            EtdStatusLane laneStatus = createStatusLane(information.lLane.get(i).number, nlengths, nspeeds);
            laneStatus.status = 7;
            laneStatus.totalMeasurements = 1;
            laneStatus.correctMeasurements = 0;
            status.llane.add(laneStatus);
        }

        status.lsection.clear();
        for (int i = 0; i < information.lSection.size(); i++) {
            status.lsection.add(createStatusLane(information.lSection.get(i).number, nlengths, nspeeds));
        }

        status.total = createStatusLane(0, nlengths, nspeeds);
    }

    private EtdStatusLane createStatusLane(int number, int nlengths, int nspeeds) {
        EtdStatusLane laneStatus = new EtdStatusLane();
        laneStatus.number = number;
        laneStatus.lengths = new int[nlengths];
        laneStatus.speeds = new int[nspeeds];
        laneStatus.speedxlength = new int[nspeeds][nlengths];
        return laneStatus;
    }

    private int readShort(int[] information, int index) {
        return (information[index] << 8) + information[index + 1];
    }
}
