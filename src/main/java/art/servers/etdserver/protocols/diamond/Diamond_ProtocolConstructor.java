package art.servers.etdserver.protocols.diamond;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Builds the commands sent to the Diamond counter. Text commands are two ASCII letters, then their
 * parameters as fixed-width hex numbers (2 digits each), then CR; the counter answers with the
 * echo of the command without the CR, followed by the reply fields (see Diamond_Message).
 *
 *   command                  bytes                       reply after the echo
 *   CR                       0D                          identification "UNI#nnn" or "PHO#nnn"
 *   RESETCOMMS               "RC" 0D                     -
 *   ACK / NACK               06 / 15                     next / same 132-byte file packet
 *   XMODEMEND                04                          06
 *   connectCounter           "CN" 0D                     identification "UNI#nnn" or "PHO#nnn"
 *   disconnectCounter        "DC" 0D                     -
 *   sendPasswordCounter      "PW" password 0D            "OK"
 *   startCollecting          "SC" 0D                     -
 *   stopCollecting           "XC" 0D                     -
 *   getLengthBinTable        "LB" 0D                     see DIAMOND_LengthBinnedData
 *   getSpeedBinTable         "SB" 0D                     see DIAMOND_SpeedBinnedData
 *   getFilesDirectory        "FD" 0D                     see DIAMOND_Directory
 *   retrieveFileData         "FR" nn 0D                  file length 6X, then packets
 *   retrieveFileOpenData     "FO" 0D                     file length 6X, then packets
 *   deleteFilesDate          "FX" yy MM dd hh mm ss 0D   - (periods ended before that time go)
 *   getSystemStatusCounter   "SS" 0D                     status fields, clock last
 *   sendDatetimeCounter      "ST" hh mm ss cc MM dd yy w 0D  -
 *   startMonitorTrafficData  "M01" 0D                    vehicle lines
 *
 * Dates and times are local: yy is the year minus 2000, MM is 1 to 12, cc hundredths of a second
 * and w the day of the week, 1 = Sunday to 7 = Saturday. The system status fields, all hex, are
 * 6,2,2,2,4,4,4,6,6,1,1 digits on firmware 5.x and 6,2,2,4,4,6,6,1,1 on older firmware, where
 * the last 1-digit field is 1 while collecting; then hh mm ss cc MM dd yy w, 2 digits each. The
 * file packets and the file body are described in Diamond_Message and DIAMOND_File.
 */
public class Diamond_ProtocolConstructor {

    public static byte[] CR() {
        return new byte[] {0x0D};
    }

    public static byte[] RESETCOMMS() {
        return command("RC");
    }

    public static byte[] ACK() {
        return new byte[] {0x06};
    }

    public static byte[] NACK() {
        return new byte[] {0x15};
    }

    public static byte[] XMODEMEND() {
        return new byte[] {0x04};
    }

    public static byte[] connectCounter() {
        return command("CN");
    }

    public static byte[] disconnectCounter() {
        return command("DC");
    }

    public static byte[] sendPasswordCounter(String password) {
        return command("PW"+(password==null ? "" : password));
    }

    public static byte[] startCollecting() {
        return command("SC");
    }

    public static byte[] stopCollecting() {
        return command("XC");
    }

    public static byte[] getLengthBinTable() {
        return command("LB");
    }

    public static byte[] getSpeedBinTable() {
        return command("SB");
    }

    public static byte[] getFilesDirectory() {
        return command("FD");
    }

    public static byte[] retrieveFileData(int number) {
        return command("FR"+hex2(number));
    }

    public static byte[] retrieveFileOpenData() {
        return command("FO");
    }

    /**
     * Asks the counter to drop every period that ended before the local time of now.
     */
    public static byte[] deleteFilesDate() {
        Calendar calendar=Calendar.getInstance();
        return command("FX"
                +hex2(calendar.get(Calendar.YEAR)-2000)
                +hex2(calendar.get(Calendar.MONTH)+1)
                +hex2(calendar.get(Calendar.DAY_OF_MONTH))
                +hex2(calendar.get(Calendar.HOUR_OF_DAY))
                +hex2(calendar.get(Calendar.MINUTE))
                +hex2(calendar.get(Calendar.SECOND)));
    }

    public static byte[] getSystemStatusCounter() {
        return command("SS");
    }

    /**
     * Sets the counter clock to the local clock, in the order the status reply gives it back.
     */
    public static byte[] sendDatetimeCounter() {
        Calendar calendar=Calendar.getInstance();
        return command("ST"
                +hex2(calendar.get(Calendar.HOUR_OF_DAY))
                +hex2(calendar.get(Calendar.MINUTE))
                +hex2(calendar.get(Calendar.SECOND))
                +hex2(calendar.get(Calendar.MILLISECOND)/10)
                +hex2(calendar.get(Calendar.MONTH)+1)
                +hex2(calendar.get(Calendar.DAY_OF_MONTH))
                +hex2(calendar.get(Calendar.YEAR)-2000)
                +hex2(calendar.get(Calendar.DAY_OF_WEEK)));
    }

    public static byte[] startMonitorTrafficData() {
        return command("M01");
    }

    private static byte[] command(String text) {
        return (text+"\r").getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Two upper case hex digits, for example 10 gives "0A".
     */
    private static String hex2(int value) {
        return String.format("%02X", value&0xFF);
    }
}
