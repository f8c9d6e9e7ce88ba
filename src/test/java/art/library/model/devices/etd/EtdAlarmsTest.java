/*
 * Checks that an Etd's alarm object reports as its severity the highest weight among the active
 * alarms, and that clearing it sets every listed alarm and the severity back to 0.
 */
package art.library.model.devices.etd;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class EtdAlarmsTest {

    @Test
    public void severityIsTheHighestWeightOfTheActiveAlarms() {
        Etd etd = new Etd();
        EtdAlarms alarms = (EtdAlarms) etd.alarms;
        // A new Etd has no active alarm, so the severity is 0; batteries low alone gives 3, adding
        // lanes raises it to 4, and adding offline raises it to 5, so a lower alarm never lowers
        // the result.
        assertEquals(0, alarms.getServerityAlarm());
        etd.setAlarm("alarm_batteries_low", true);
        assertEquals(3, alarms.getServerityAlarm());
        etd.setAlarm("alarm_lanes", true);
        assertEquals(4, alarms.getServerityAlarm());
        etd.setAlarm("alarm_offline", true);
        assertEquals(5, alarms.getSeverity());
    }

    @Test
    public void clearLeavesEveryAlarmInactive() {
        Etd etd = new Etd();
        for (String alarm : new String[] {"alarm_offline", "alarm_invalid", "alarm_mf", "alarm_dp", "alarm_lanes", "alarm_open_door", "alarm_cpld_sw_overflow"}) {
            etd.setAlarm(alarm, true);
        }
        // Cleared through getDeviceAlarms, and the loop below then reads each alarm back through
        // the Etd.
        etd.getDeviceAlarms().clear();
        for (String alarm : new String[] {"alarm_offline", "alarm_invalid", "alarm_mf", "alarm_dp", "alarm_lanes", "alarm_open_door", "alarm_cpld_sw_overflow"}) {
            assertEquals(0, etd.getAlarm(alarm), alarm);
        }
        assertEquals(0, etd.getDeviceAlarms().getServerityAlarm());
    }
}
