/*
 * Frames and unframes messages for a traffic counter's byte protocol and turns its text replies
 * into device status. The framing helpers wrap a payload between flag bytes with an additive
 * checksum, and reverse that by stripping the frame and unescaping masked bytes. The response
 * checkers either look for a token in the reply text or pass the text to configuration and
 * directory parsers. Vehicle reply lines become per-vehicle records. Binned file data is turned,
 * period by period, into a fresh status on a cloned device: raw speed and length bins are mapped
 * onto the configured classifications, derived figures are computed, and the result is pushed to
 * the shared model.
 */
package art.servers.etdserver.protocols.diamond;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdInformation;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.model.devices.etd.status.EtdStatusVehicle;
import art.servers.etdserver.Shared;
import art.servers.etdserver.controller.ControllerEtd;
import art.servers.etdserver.protocols.diamond.configuration.DIAMOND_LengthBinnedData;
import art.servers.etdserver.protocols.diamond.configuration.DIAMOND_SpeedBinnedData;
import art.servers.etdserver.protocols.diamond.file.DIAMOND_Binned;
import art.servers.etdserver.protocols.diamond.file.DIAMOND_File;
import art.servers.etdserver.protocols.diamond.files.DIAMOND_Directory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Every member is static and the only fields are constants, so no state is carried between calls.
 */
public class Diamond_ProtocolAnalyser {

    /**
     * Escape byte: inside a frame it marks that the next byte encodes a reserved value.
     */
    public static final int MASK_CHAR=0x7D;
    /**
     * Delimiter byte placed at both ends of every frame built by createMessage.
     */
    public static final int FLAG_CHAR=0x7E;

    /**
     * Drops the leading flag and the trailing checksum and flag (three slots in all), then
     * unescapes what is left. For example, a 10-slot frame yields 7 slots copied from index 1
     * before unmasking. The input needs at least 3 slots, or the array allocation throws.
     */
    public static int[] getData(int[] command) {
        int[] result=new int[command.length-3];
        System.arraycopy(command, 1, result, 0, result.length);
        return unapplyMask(result);
    }

    /**
     * The first pass sizes the output so that each escape byte cancels its own count, leaving one
     * slot per escape pair. For example, {0x41,0x7D,0x5E,0x42} counts 4-1=3. The second pass then
     * produces {0x41,0x7E,0x42}. On any exception the input array is returned unchanged, for
     * example with an empty input, or when an escape byte is the last element and the writes
     * overrun the counted length.
     */
    public static int[] unapplyMask(int[] command) {
        try {
            int newLength=0;
            for(int i=0; i<command.length; i++) {
                if(command[i]==MASK_CHAR) {
                    newLength--;
                }
                newLength++;
            }

            int[] result=new int[newLength];
            int index=0;
            // The first and last elements are copied without checking for escapes; only the inner
            // elements are decoded.
            result[index++]=command[0];
            for(int i=1; i<command.length-1; i++) {
                if(command[i]==MASK_CHAR) {
                    // 0x7D 0x5D -> 0x7D, 0x7D 0x5E -> 0x7E
                    if(command[i+1]==0x5D) {
                        result[index++]=MASK_CHAR;
                    } else if(command[i+1]==0x5E) {
                        result[index++]=FLAG_CHAR;
                    }
                    // Skips the second byte of the escape pair so that it is not copied as data.
                    i++;
                } else {
                    result[index++]=command[i];
                }
            }
            // The final element goes into the last slot left by the decoding loop.
            result[index++]=command[command.length-1];
            return result;
        } catch(Exception e) { }
        return command;
    }

    /**
     * Builds FLAG, payload, checksum, FLAG, which is the layout getData strips. Payload bytes and
     * the checksum are copied as given, with no escaping applied here.
     */
    public static int[] createMessage(int[] command, int crc) {
        int[] result=new int[command.length+3];
        int index=0;
        result[index++]=FLAG_CHAR;
        for(int i=0; i<command.length; i++) {
            result[index++]=command[i];
        }
        result[index++]=crc;
        result[index++]=FLAG_CHAR;
        return result;
    }

    /**
     * Additive checksum: the sum of all values modulo 256. For example, {0xF0,0x20} sums to 0x110
     * and gives 0x10. An empty array gives 0.
     */
    public static int crc(int[] command) {
        int crc=0;
        for(int i=0; i<command.length; i++) {
            crc+=command[i];
        }
        return crc%256;
    }

    /**
     * Accepts the reply if "OK" appears anywhere in the response text and throws otherwise. This
     * is a substring test, not an exact match.
     */
    public static void analyseSendPasswordResponse(Diamond_Message message) throws Exception {
        String str=message.getResponseString();
        if(str.indexOf("OK")<0) {
            throw new Exception("Error sending counter password");
        }
    }

    /**
     * Same substring test as the password check, but for the "M01" token.
     */
    public static void analyseStartMonitorTrafficDataResponse(Diamond_Message message) throws Exception {
        String str=message.getResponseString();
        if(str.indexOf("M01")<0) {
            throw new Exception("Error starting monitor traffic data");
        }
    }

    /**
     * All parsing is done by the constructor; the caller's firmware version string is passed
     * through to it together with the reply text.
     */
    public static DIAMOND_LengthBinnedData analyseGetLengthBinTableResponse(String firmwareversion, Diamond_Message message) throws Exception {
        DIAMOND_LengthBinnedData lenghtBinnedData=new DIAMOND_LengthBinnedData(firmwareversion, message.getResponseString());
        return lenghtBinnedData;
    }

    public static DIAMOND_SpeedBinnedData analyseGetSpeedBinTableResponse(Diamond_Message message) throws Exception {
        DIAMOND_SpeedBinnedData speedBinnedData=new DIAMOND_SpeedBinnedData(message.getResponseString());
        return speedBinnedData;
    }

    /**
     * The firmware version for the directory parser is read from the device information instead of
     * being passed in.
     */
    public static DIAMOND_Directory analyseGetFilesDirectoryResponse(Etd etd, Diamond_Message message) throws Exception {
        DIAMOND_Directory directory=new DIAMOND_Directory(etd.getDeviceInformation().firmwareVersion, message.getResponseString());
        return directory;
    }

    /**
     * Splits the response into lines and builds one record for each line accepted by
     * isVehicleDetection. Inside a line, each space-separated token is classified by content: a
     * colon without a dot is the lane, a colon with a dot is the time, a "kph" suffix is the
     * speed, and a "cm" suffix is the length. Fields that no token sets keep the record's
     * defaults. A parse failure anywhere aborts the whole batch.
     */
    public static List<EtdStatusVehicle> analyseVehicleResponse(Etd device, String response) throws Exception {
        try {
            List<EtdStatusVehicle> lvehicle=new ArrayList<>();
            StringTokenizer strtokVehicles=new StringTokenizer(response, "\n");
            // The token count is taken before the loop because nextToken consumes tokens, so
            // countTokens would shrink inside the loop.
            int countVehicles=strtokVehicles.countTokens();
            for(int c=0; c<countVehicles; c++) {
                String svehicle=strtokVehicles.nextToken();

                if(isVehicleDetection(svehicle)) {
                    EtdStatusVehicle vehicle=new EtdStatusVehicle();

                    StringTokenizer strtok=new StringTokenizer(svehicle, " ");
                    int count=strtok.countTokens();
                    for(int i=0; i<count; i++) {
                        String str=strtok.nextToken();
                        // Checks for a colon come before the unit suffixes, so any token with a
                        // colon is read as a lane or a time. A lane token such as "*2:" becomes 2
                        // once the asterisks and colons are stripped.
                        if(str.indexOf(":")>-1 && str.indexOf(".")<0) {
                            vehicle.lane=Integer.parseInt(str.replaceAll("\\*", "").replaceAll(":", ""));
                        } else if(str.indexOf(":")>-1 && str.indexOf(".")>-1) {
                            // A zero is appended before splitting, so the fraction is never empty
                            // and is read with one extra digit. For example, "12:34:56.7" becomes
                            // "12:34:56.70" and gives 70 ms, and "56." becomes "56.0" and gives 0
                            // ms.
                            String stime=str+"0";
                            StringTokenizer strtokTime=new StringTokenizer(stime, ":");
                            strtokTime.countTokens();

                            int hour=Integer.parseInt(strtokTime.nextToken());
                            int min=Integer.parseInt(strtokTime.nextToken());
                            String ssec=strtokTime.nextToken();

                            StringTokenizer strtokSeconds=new StringTokenizer(ssec, ".");
                            int seconds=Integer.parseInt(strtokSeconds.nextToken());
                            int milliseconds=Integer.parseInt(strtokSeconds.nextToken());

                            // The date is not in the line, so it comes from the current clock and
                            // only the time of day is replaced.
                            Calendar calCurrent = Calendar.getInstance();
                            calCurrent.setTimeInMillis(System.currentTimeMillis());

                            // If the clock is in hour 0 but the detection says hour 23, the
                            // detection belongs to the previous day. For example, at 00:00:05 a
                            // line stamped 23:59:58 gets yesterday's date. On day 1, setting the
                            // day to 0 relies on the lenient default Calendar rolling back to the
                            // last day of the previous month.
                            if(calCurrent.get(Calendar.HOUR_OF_DAY)==00 && hour==23) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(calCurrent.getTimeInMillis());
                                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-1);

                                cal.set(Calendar.HOUR_OF_DAY, hour);
                                cal.set(Calendar.MINUTE, min);
                                cal.set(Calendar.SECOND, seconds);
                                cal.set(Calendar.MILLISECOND, milliseconds);

                                vehicle.timestamp=cal.getTimeInMillis();
                            } else {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(calCurrent.getTimeInMillis());

                                cal.set(Calendar.HOUR_OF_DAY, hour);
                                cal.set(Calendar.MINUTE, min);
                                cal.set(Calendar.SECOND, seconds);
                                cal.set(Calendar.MILLISECOND, milliseconds);

                                vehicle.timestamp=cal.getTimeInMillis();
                            }
                        } else if(str.indexOf("kph")>-1) {
                            // The speed is parsed as a double from the text before the unit; for
                            // example, "87.5kph" gives 87.5.
                            vehicle.speed=Double.parseDouble(str.substring(0, str.indexOf("kph")));
                        } else if(str.indexOf("cm")>-1) {
                            // The length is an integer before the unit; for example, "450cm" gives
                            // 450.
                            vehicle.length=Integer.parseInt(str.substring(0, str.indexOf("cm")));
                        } else if(str.indexOf("SnMis")>-1) {
                            // This marker zeroes speed, length and axles and empties the axle
                            // spacing. Tokens later in the same line can still set speed and
                            // length again.
                            vehicle.speed=0;
                            vehicle.length=0;
                            vehicle.axles=0;
                            vehicle.axlesSpacing=new int[0];
                        } else if(str.indexOf("S#")>-1 || str.indexOf("L#")>-1) {
                        }
                    }
                    lvehicle.add(vehicle);
                }
            }

            return lvehicle;
        } catch(Exception e) { throw e; }
    }

    /**
     * Publishes one status for each period in the file that ends after the original device's last
     * measurement, and returns true if at least one period was published. Each period is built on
     * a clone of etd, so etd stays an unchanged template from one period to the next. A failure
     * inside a period is printed and the loop moves on to the next period. If nothing was
     * published, etd itself is pushed with its offline and invalid alarms cleared. In every case
     * the controller's error count is then reset.
     */
    public static boolean analyseRetrieveFileDataContent(Etd etdoriginal, Etd etd, DIAMOND_File file, DIAMOND_LengthBinnedData lengthBinnedData, DIAMOND_SpeedBinnedData speedBinnedData) throws Exception {
        long millis=System.currentTimeMillis();
        boolean delete=false;

        EtdInformation information=etd.getDeviceInformation();
        // The period count is the smallest of the three list sizes, so extra entries in the longer
        // lists are ignored.
        int periods=file.ltimestamps.size();
        periods=Math.min(periods, file.lbinnedSpeed.size());
        periods=Math.min(periods, file.lbinnedLength.size());

        // The relation tables are built once per call and shared by every period and lane.
        DiamondLengthRelation[] lengthRelations8=createLengthRelations8();
        DiamondLengthRelation[] lengthRelations9=createLengthRelations9();
        DiamondLengthRelation[] lengthRelations11=createLengthRelations11();

        Shared.println(etd.information.name, "1.ANALYSE: #periods: "+periods+" - DIF: "+(System.currentTimeMillis()-millis));
        for(int i=0; i<periods; i++) {
            try {
                // The last measurement time is read again for every period rather than once before
                // the loop.
                EtdStatus statusOriginal=etdoriginal.getDeviceStatus();
                long lastTimestamp=Device.getTimestamp(statusOriginal.getMeasurementTimestamp());

                // The file timestamp plus the configured period in seconds gives the end of the
                // period. For example, 10:00:00 with a period of 300 gives 10:05:00. Periods
                // ending at or before the last stored measurement are skipped.
                long timestampPeriod=file.ltimestamps.get(i)+etd.getDeviceInformation().period*1000L;
                if(timestampPeriod>lastTimestamp) {
                    Shared.println(etd.information.name, "2.ANALYSE: period["+i+"] LAST: "+new Date(lastTimestamp).toString()+" PERIOD: "+new Date(timestampPeriod).toString()+" - DIF: "+(System.currentTimeMillis()-millis));
                    // Each period gets its own deep copy, so values from one period never leak
                    // into the next.
                    Etd etdData=Serialization.clone(etd);

                    EtdStatus status=etdData.getDeviceStatus();
                    status.period=etdData.getDeviceInformation().period;

                    // The lane list is fitted to the configured lanes: missing lanes are appended
                    // with arrays sized to the classifications, and surplus lanes are removed from
                    // the end.
                    if(status.llane.size()<information.lLane.size()) {
                        for(int f=status.llane.size(); f<information.lLane.size(); f++) {
                            EtdStatusLane laneStatus=new EtdStatusLane();
                            laneStatus.number=information.lLane.get(f).number;
                            laneStatus.totalMeasurements=1;
                            laneStatus.correctMeasurements=1;
                            laneStatus.lengths=new int[information.lLengthClassification.size()];
                            laneStatus.speeds=new int[information.lSpeedClassification.size()];
                            laneStatus.speedxlength=new int[information.lSpeedClassification.size()][information.lLengthClassification.size()];

                            status.llane.add(laneStatus);
                        }
                    } else if(status.llane.size()>information.lLane.size()) {
                        for(int f=status.llane.size()-1; f>=information.lLane.size(); f--) {
                            status.llane.remove(status.llane.size()-1);
                        }
                    }
                    // Every lane is reset before the bins are written. Arrays are reallocated when
                    // their size no longer matches the classifications, and then all counters are
                    // zeroed.
                    for(int f=0; f<status.llane.size(); f++) {
                        EtdStatusLane laneStatus=status.llane.get(f);

                        laneStatus.totalMeasurements=1;
                        laneStatus.correctMeasurements=1;
                        // The matrix is checked before lengths and speeds are replaced, because
                        // the test compares the old array sizes; done the other way round, the
                        // mismatch would go unseen.
                        if(laneStatus.lengths.length!=information.lLengthClassification.size() || laneStatus.speeds.length!=information.lSpeedClassification.size()) {
                            laneStatus.speedxlength=new int[information.lSpeedClassification.size()][information.lLengthClassification.size()];
                        }
                        if(laneStatus.lengths.length!=information.lLengthClassification.size()) {
                            laneStatus.lengths=new int[information.lLengthClassification.size()];
                        }
                        if(laneStatus.speeds.length!=information.lSpeedClassification.size()) {
                            laneStatus.speeds=new int[information.lSpeedClassification.size()];
                        }

                        for(int j=0; j<laneStatus.lengths.length; j++) {
                            laneStatus.lengths[j]=0;
                        }
                        for(int j=0; j<laneStatus.speeds.length; j++) {
                            laneStatus.speeds[j]=0;
                        }
                        for(int j=0; j<laneStatus.speedxlength.length; j++) {
                            for(int k=0; k<laneStatus.speedxlength[j].length; k++) {
                                laneStatus.speedxlength[j][k]=0;
                            }
                        }

                        laneStatus.counting=0;
                        laneStatus.unclassified=0;
                        laneStatus.occupancy=0;
                        laneStatus.speed=0;
                        laneStatus.maxSpeed=0;
                        laneStatus.heavyTrucks=0;
                    }

                    // Sections are fitted and reset in the same way as lanes, except that their
                    // measurement counters are not set here.
                    if(status.lsection.size()<information.lSection.size()) {
                        for(int f=status.lsection.size(); f<information.lSection.size(); f++) {
                            EtdStatusLane sectionStatus=new EtdStatusLane();
                            sectionStatus.number=information.lSection.get(f).number;
                            sectionStatus.lengths=new int[information.lLengthClassification.size()];
                            sectionStatus.speeds=new int[information.lSpeedClassification.size()];
                            sectionStatus.speedxlength=new int[information.lSpeedClassification.size()][information.lLengthClassification.size()];

                            status.lsection.add(sectionStatus);
                        }
                    } else if(status.lsection.size()>information.lSection.size()) {
                        for(int f=status.lsection.size()-1; f>=information.lSection.size(); f--) {
                            status.lsection.remove(status.lsection.size()-1);
                        }
                    }
                    for(int f=0; f<status.lsection.size(); f++) {
                        EtdStatusLane sectionStatus=status.lsection.get(f);
                        if(sectionStatus.lengths.length!=information.lLengthClassification.size() || sectionStatus.speeds.length!=information.lSpeedClassification.size()) {
                            sectionStatus.speedxlength=new int[information.lSpeedClassification.size()][information.lLengthClassification.size()];
                        }
                        if(sectionStatus.lengths.length!=information.lLengthClassification.size()) {
                            sectionStatus.lengths=new int[information.lLengthClassification.size()];
                        }
                        if(sectionStatus.speeds.length!=information.lSpeedClassification.size()) {
                            sectionStatus.speeds=new int[information.lSpeedClassification.size()];
                        }

                        for(int j=0; j<sectionStatus.lengths.length; j++) {
                            sectionStatus.lengths[j]=0;
                        }
                        for(int j=0; j<sectionStatus.speeds.length; j++) {
                            sectionStatus.speeds[j]=0;
                        }
                        for(int j=0; j<sectionStatus.speedxlength.length; j++) {
                            for(int k=0; k<sectionStatus.speedxlength[j].length; k++) {
                                sectionStatus.speedxlength[j][k]=0;
                            }
                        }

                        sectionStatus.counting=0;
                        sectionStatus.unclassified=0;
                        sectionStatus.occupancy=0;
                        sectionStatus.speed=0;
                        sectionStatus.maxSpeed=0;
                        sectionStatus.heavyTrucks=0;
                    }

                    // A new total is built each period, with its measurement counts equal to the
                    // number of configured lanes.
                    status.total=new EtdStatusLane();
                    status.total.number=0;
                    status.total.totalMeasurements=information.lLane.size();
                    status.total.correctMeasurements=information.lLane.size();
                    status.total.lengths=new int[information.lLengthClassification.size()];
                    status.total.speeds=new int[information.lSpeedClassification.size()];
                    status.total.speedxlength=new int[information.lSpeedClassification.size()][information.lLengthClassification.size()];
                    for(int j=0; j<status.total.lengths.length; j++) {
                        status.total.lengths[j]=0;
                    }
                    for(int j=0; j<status.total.speeds.length; j++) {
                        status.total.speeds[j]=0;
                    }
                    for(int j=0; j<status.total.speedxlength.length; j++) {
                        for(int k=0; k<status.total.speedxlength[j].length; k++) {
                            status.total.speedxlength[j][k]=0;
                        }
                    }

                    status.total.counting=0;
                    status.total.unclassified=0;
                    status.total.occupancy=0;
                    status.total.speed=0;
                    // The period end becomes the measurement timestamp of the published status.
                    status.setMeasurementTimestamp(Device.getDate(timestampPeriod));

                    //Speed
                    try {
                        // When the file has as many lanes as the configuration, lanes map one to
                        // one. When it has twice as many, each lane is merged with its opposite.
                        // Any other ratio leaves every lane's speeds at zero.
                        int nlanes=etdData.getDeviceInformation().lLane.size();
                        if(nlanes==file.llaneConfiguration.size()) {
                            DIAMOND_Binned binnedSpeed=file.lbinnedSpeed.get(i);
                            for(int l=0; l<file.llaneConfiguration.size(); l++) {
                                int[] speeds=binnedSpeed.valores[l];

                                int total=0;
                                for(int s=0; s<speeds.length; s++) {
                                    // File bins beyond the configured speed classes are dropped
                                    // from both the lane array and the count total.
                                    if(s<status.total.speeds.length) {
                                        status.llane.get(l).speeds[s]=speeds[s];
                                        total+=speeds[s];
                                    }
                                }

                                // Weighted mean: the sum of count times the bin's average speed,
                                // divided by the vehicle count and by 10, then truncated. For
                                // example, 3 vehicles at 500 and 1 at 700 give (1500+700)/4/10 =
                                // 55. With no vehicles the lane speed stays 0.
                                float speed=0;
                                for(int s=0; s<speeds.length; s++) {
                                    speed=speed+speeds[s]*speedBinnedData.bins[s].avgSpeed;
                                }
                                if(total>0) {
                                    status.llane.get(l).speed=(int)(speed/total/10.0f);
                                }
                            }
                        } else if(nlanes*2==file.llaneConfiguration.size()) {
                            // Each lane is merged with its opposite-direction lane
                            DIAMOND_Binned binnedSpeed=file.lbinnedSpeed.get(i);
                            for(int l=0; l<nlanes; l++) {
                                int[] speeds1=binnedSpeed.valores[l];
                                // The opposite lane number is turned into a file index as number
                                // minus 9 plus the lane count. For example, with 2 lanes, 9 maps
                                // to 2 and 10 maps to 3. A negative index keeps the zero-filled
                                // array, so that lane counts only its own bins.
                                int oppositeLane=etd.getDeviceInformation().lLane.get(l).oppositeLane-9+nlanes;
                                int[] speeds2=new int[speeds1.length];
                                if(oppositeLane>=0) {
                                    speeds2=binnedSpeed.valores[oppositeLane];
                                }

                                int total=0;
                                for(int s=0; s<speeds1.length; s++) {
                                    if(s<status.total.speeds.length) {
                                        status.llane.get(l).speeds[s]=speeds1[s]+speeds2[s];
                                        total+=speeds1[s]+speeds2[s];
                                    }
                                }

                                float speed=0;
                                for(int s=0; s<speeds1.length; s++) {
                                    speed=speed+speeds1[s]*speedBinnedData.bins[s].avgSpeed;
                                    speed=speed+speeds2[s]*speedBinnedData.bins[s].avgSpeed;
                                }
                                if(total>0) {
                                    status.llane.get(l).speed=(int)(speed/total/10.0f);
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    //Length
                    try {
                        // The same lane-ratio rule as for speeds decides whether lanes map one to
                        // one or merge with their opposites.
                        int nlanes=etdData.getDeviceInformation().lLane.size();
                        if(nlanes==file.llaneConfiguration.size()) {
                            DIAMOND_Binned binnedLength=file.lbinnedLength.get(i);
                            for(int l=0; l<file.llaneConfiguration.size(); l++) {
                                int total=0;
                                int[] lengths=binnedLength.valores[l];

                                // The relation table is chosen by the number of raw bins: 8, 9 or
                                // 11. Any other count leaves it null, so the first lookup throws
                                // and the catch below leaves the remaining lanes' lengths at zero.
                                DiamondLengthRelation[] relations=null;
                                if(lengths.length==8) {
                                    relations=lengthRelations8;
                                }
                                if(lengths.length==9) {
                                    relations=lengthRelations9;
                                }
                                if(lengths.length==11) {
                                    relations=lengthRelations11;
                                }

                                // Each raw bin is mapped to its class and added to it, so several
                                // raw bins can feed one class. For example, with 9 bins, raw bins
                                // 0 and 2 both go to class 1.
                                for(int s=0; s<lengths.length; s++) {
                                    DiamondLengthRelation relation=getRelation(relations, s);
                                    // Classes at or beyond the configured length classification
                                    // count are skipped and left out of the vehicle count.
                                    if(relation.lublinClassification<status.total.lengths.length) {
                                        status.llane.get(l).lengths[relation.lublinClassification]=status.llane.get(l).lengths[relation.lublinClassification]+lengths[s];
                                        total+=lengths[s];
                                    }
                                }
                                // The lane's vehicle count comes from the length bins, not from
                                // the speed bins.
                                status.llane.get(l).counting=total;
                            }
                        } else if(nlanes*2==file.llaneConfiguration.size()) {
                            DIAMOND_Binned binnedLength=file.lbinnedLength.get(i);
                            for(int l=0; l<nlanes; l++) {
                                int total=0;
                                int[] lengths1=binnedLength.valores[l];
                                int oppositeLane=etd.getDeviceInformation().lLane.get(l).oppositeLane-9+nlanes;
                                int[] lengths2=new int[lengths1.length];
                                if(oppositeLane>=0) {
                                    lengths2=binnedLength.valores[oppositeLane];
                                }

                                DiamondLengthRelation[] relations=null;
                                if(lengths1.length==8) {
                                    relations=lengthRelations8;
                                }
                                if(lengths1.length==9) {
                                    relations=lengthRelations9;
                                }
                                if(lengths1.length==11) {
                                    relations=lengthRelations11;
                                }

                                for(int s=0; s<lengths1.length; s++) {
                                    DiamondLengthRelation relation=getRelation(relations, s);
                                    if(relation.lublinClassification<status.total.lengths.length) {
                                        // The opposite lane's bins are added into the same class
                                        // and to the same count, mirroring the merged speed case.
                                        status.llane.get(l).lengths[relation.lublinClassification]=status.llane.get(l).lengths[relation.lublinClassification]+lengths1[s]+lengths2[s];
                                        total+=lengths1[s]+lengths2[s];
                                    }
                                }
                                status.llane.get(l).counting=total;
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    //Error bins are read but not used
                    try {
                        DIAMOND_Binned binned=file.lbinnedError.get(i);
                    } catch(Exception e) {
                    }

                    // These are called once lane bins and counts are filled. The section and total
                    // figures computed below read whatever these calls leave in the status.
                    Shared.setSectionsData(etdData);
                    Shared.setTotalData(etdData);
                    // If the device was flagged offline, an online message is logged before the
                    // alarm is cleared; a logging failure is only printed.
                    if(etdData.alarms.alarm_offline>0) {
                        String message=art.servers.Shared.getMessage("Etd  online");
                        try {
                            art.servers.Shared.println(((ControllerEtd)art.servers.Shared.getDeviceController(etdData.getIdentifier())).getControllerName(), message);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    etdData.setAlarm("alarm_offline", false);
                    etdData.setAlarm("alarm_invalid", false);
                    // The last update time is set to the period end, the same value as the
                    // measurement timestamp.
                    etdData.setLastTimestampStatusUpdate(etdData.getDeviceStatus().measurementTimestamp);

                    Shared.println(etd.information.name, "3.ANALYSE: period["+i+"] LAST: "+new Date(lastTimestamp).toString()+" PERIOD: "+etdData.getDeviceStatus().getMeasurementTimestamp()+" - DIF: "+(System.currentTimeMillis()-millis));
                    // A non-positive configured limit falls back to the fixed table looked up by
                    // device identifier.
                    int speedLimit=etdData.getDeviceInformation().speedLimit;
                    if(speedLimit<=0) {
                        speedLimit=getSpeedLimit(etd.getIdentifier());
                    }

                    for(int l=0; l<etdData.getDeviceStatus().llane.size(); l++) {
                        EtdStatusLane laneStatus=etdData.getDeviceStatus().llane.get(l);
                        int totalTrucksLane=0;
                        int totalVehiclesLane=laneStatus.counting;

                        // Heavy vehicles are class 1 when there are at most 2 classes, and classes
                        // 3, 4 and 5 when there are at least 7. With 3 to 6 classes none are
                        // counted, so the share stays 0.
                        for(int j=0; j<laneStatus.lengths.length; j++) {
                            if(laneStatus.lengths.length<=2) {
                                if(j==1) {
                                    totalTrucksLane+=laneStatus.lengths[j];
                                }
                            } else if(laneStatus.lengths.length>=7) {
                                if(j==3 || j==4 || j==5) {
                                    totalTrucksLane+=laneStatus.lengths[j];
                                }
                            }
                        }

                        // The last non-empty speed class wins: maxSpeed is the midpoint of the
                        // highest class with vehicles, for example 110 for a 100–120 class.
                        // Overspeed counts every class whose lower limit is at or above the limit;
                        // with a limit of 70, a 70–80 class counts and a 60–70 class does not.
                        laneStatus.overspeedCars=0;
                        for(int k=0; k<laneStatus.speeds.length; k++) {
                            if(laneStatus.speeds[k]>0) {
                                laneStatus.maxSpeed=(etdData.getDeviceInformation().lSpeedClassification.get(k).upperLimit+(double)etdData.getDeviceInformation().lSpeedClassification.get(k).lowerLimit)/2.0;
                                if(etdData.getDeviceInformation().lSpeedClassification.get(k).lowerLimit>=speedLimit) {
                                    laneStatus.overspeedCars=laneStatus.overspeedCars+laneStatus.speeds[k];
                                }
                            }
                        }
                        if(totalVehiclesLane>0) {
                            // Heavy-vehicle share as a percentage truncated to two decimals. For
                            // example, 3 of 7 gives 42.857…, then 4285, then 42.85.
                            laneStatus.heavyTrucks=((float)totalTrucksLane)/((float)totalVehiclesLane)*100.0f;
                            int heavyTrucks=(int)(laneStatus.heavyTrucks*100);
                            laneStatus.heavyTrucks=heavyTrucks/100.0f;
                        }
                        if(laneStatus.maxSpeed>0) {
                            // The maximum speed is truncated to two decimals by the same
                            // scale-by-100 cast.
                            int maxSpeed=(int)(laneStatus.maxSpeed*100);
                            laneStatus.maxSpeed=maxSpeed/100.0;
                        }
                    }

                    // Sections get the same heavy-vehicle, overspeed and maximum-speed derivation
                    // as lanes, based on their own counts and bins.
                    for(int s=0; s<etdData.getDeviceStatus().lsection.size(); s++) {
                        EtdStatusLane sectionStatus=etdData.getDeviceStatus().lsection.get(s);
                        int totalTrucksLane=0;
                        int totalVehiclesLane=sectionStatus.counting;

                        for(int j=0; j<sectionStatus.lengths.length; j++) {
                            if(sectionStatus.lengths.length<=2) {
                                if(j==1) {
                                    totalTrucksLane+=sectionStatus.lengths[j];
                                }
                            } else if(sectionStatus.lengths.length>=7) {
                                if(j==3 || j==4 || j==5) {
                                    totalTrucksLane+=sectionStatus.lengths[j];
                                }
                            }
                        }

                        sectionStatus.overspeedCars=0;
                        for(int k=0; k<sectionStatus.speeds.length; k++) {
                            if(sectionStatus.speeds[k]>0) {
                                sectionStatus.maxSpeed=(etdData.getDeviceInformation().lSpeedClassification.get(k).upperLimit+(double)etdData.getDeviceInformation().lSpeedClassification.get(k).lowerLimit)/2.0;
                                if(etdData.getDeviceInformation().lSpeedClassification.get(k).lowerLimit>=speedLimit) {
                                    sectionStatus.overspeedCars=sectionStatus.overspeedCars+sectionStatus.speeds[k];
                                }
                            }
                        }
                        if(totalVehiclesLane>0) {
                            sectionStatus.heavyTrucks=((float)totalTrucksLane)/((float)totalVehiclesLane)*100.0f;
                            int heavyTrucks=(int)(sectionStatus.heavyTrucks*100);
                            sectionStatus.heavyTrucks=heavyTrucks/100.0f;
                        }
                        if(sectionStatus.maxSpeed>0) {
                            int maxSpeed=(int)(sectionStatus.maxSpeed*100);
                            sectionStatus.maxSpeed=maxSpeed/100.0;
                        }
                    }

                    // The total gets the same derivation once more, from the total's own counts
                    // and bins.
                    EtdStatusLane totalStatus=etdData.getDeviceStatus().total;
                    int totalTrucksLane=0;
                    int totalVehiclesLane=totalStatus.counting;

                    for(int j=0; j<totalStatus.lengths.length; j++) {
                        if(totalStatus.lengths.length<=2) {
                            if(j==1) {
                                totalTrucksLane+=totalStatus.lengths[j];
                            }
                        } else if(totalStatus.lengths.length>=7) {
                            if(j==3 || j==4 || j==5) {
                                totalTrucksLane+=totalStatus.lengths[j];
                            }
                        }
                    }

                    totalStatus.overspeedCars=0;
                    for(int k=0; k<totalStatus.speeds.length; k++) {
                        if(totalStatus.speeds[k]>0) {
                            totalStatus.maxSpeed=(etdData.getDeviceInformation().lSpeedClassification.get(k).upperLimit+(double)etdData.getDeviceInformation().lSpeedClassification.get(k).lowerLimit)/2.0;
                            if(etdData.getDeviceInformation().lSpeedClassification.get(k).lowerLimit>=speedLimit) {
                                totalStatus.overspeedCars=totalStatus.overspeedCars+totalStatus.speeds[k];
                            }
                        }
                    }
                    if(totalVehiclesLane>0) {
                        totalStatus.heavyTrucks=((float)totalTrucksLane)/((float)totalVehiclesLane)*100.0f;
                        int heavyTrucks=(int)(totalStatus.heavyTrucks*100);
                        totalStatus.heavyTrucks=heavyTrucks/100.0f;
                    }
                    if(totalStatus.maxSpeed>0) {
                        int maxSpeed=(int)(totalStatus.maxSpeed*100);
                        totalStatus.maxSpeed=maxSpeed/100.0;
                    }

                    Shared.println(etd.information.name, "4.ANALYSE: period["+i+"] LAST: "+new Date(lastTimestamp).toString()+" PERIOD: "+etdData.getDeviceStatus().getMeasurementTimestamp()+" - DIF: "+(System.currentTimeMillis()-millis)+" - "+new Date(etdoriginal.getLastTimestampStatusUpdate())+" - "+new Date(etdData.getLastTimestampStatusUpdate()));
                    // The clone replaces the original device's state in the model. The published
                    // flag is set only after this call returns without throwing.
                    Shared.model.updateDevice(etdoriginal, etdData);

                    Shared.println(etd.information.name, "5.ANALYSE: period["+i+"] LAST: "+new Date(lastTimestamp).toString()+" PERIOD: "+etdData.getDeviceStatus().getMeasurementTimestamp()+" - DIF: "+(System.currentTimeMillis()-millis)+" - "+new Date(etdoriginal.getLastTimestampStatusUpdate())+" - "+new Date(etdData.getLastTimestampStatusUpdate()));
                    delete=true;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // When no period was newer, the device is still marked online with its alarms cleared. A
        // failure while logging here is not caught and leaves the method.
        if(!delete) {
            if(etd.alarms.alarm_offline>0) {
                String message=art.servers.Shared.getMessage("Etd online");
                art.servers.Shared.println(((ControllerEtd)art.servers.Shared.getDeviceController(etd.getIdentifier())).getControllerName(), message);
            }
            etd.setAlarm("alarm_offline", false);
            etd.setAlarm("alarm_invalid", false);
            Shared.model.updateDevice(etdoriginal, etd);
        }

        // The controller's error count is reset whether or not any period was published; any
        // failure, such as a controller of another type, is ignored.
        try {
            ((ControllerEtd)art.servers.Shared.getDeviceController(etd.getIdentifier())).errorsNumber=0;
            String message="Errors=0";
            art.servers.Shared.println(((ControllerEtd)art.servers.Shared.getDeviceController(etd.getIdentifier())).getControllerName(), message);
        } catch(Exception e) {
        }

        // True when at least one period reached the model.
        return delete;
    }

    /**
     * Eight raw bins to seven classes: raw bins 0–5 map to classes 0–5, and class 6 takes raw bins
     * 6 and 7. The eighth entry keeps default fields; the lookup never reaches it, because every
     * raw bin from 0 to 7 is found in entries 0–6.
     */
    private static DiamondLengthRelation[] createLengthRelations8() {
        DiamondLengthRelation[] result=new DiamondLengthRelation[8];
        for(int i=0; i<result.length; i++) {
            result[i]=new DiamondLengthRelation();
            if(i==0) {
                result[i].lublinClassification=0;
                result[i].realBins=new int[1];
                result[i].realBins[0]=0;
            } else if(i==1) {
                result[i].lublinClassification=1;
                result[i].realBins=new int[1];
                result[i].realBins[0]=1;
            } else if(i==2) {
                result[i].lublinClassification=2;
                result[i].realBins=new int[1];
                result[i].realBins[0]=2;
            } else if(i==3) {
                result[i].lublinClassification=3;
                result[i].realBins=new int[1];
                result[i].realBins[0]=3;
            } else if(i==4) {
                result[i].lublinClassification=4;
                result[i].realBins=new int[1];
                result[i].realBins[0]=4;
            } else if(i==5) {
                result[i].lublinClassification=5;
                result[i].realBins=new int[1];
                result[i].realBins[0]=5;
            } else if(i==6) {
                result[i].lublinClassification=6;
                result[i].realBins=new int[2];
                result[i].realBins[0]=6;
                result[i].realBins[1]=7;
            }
        }
        return result;
    }

    /**
     * Nine raw bins to seven classes: class 0 takes raw bin 1, class 1 takes raw bins 0 and 2,
     * classes 2–5 take raw bins 3–6, and class 6 takes raw bins 7 and 8. The last two entries keep
     * default fields, and no raw bin from 0 to 8 reaches them.
     */
    private static DiamondLengthRelation[] createLengthRelations9() {
        DiamondLengthRelation[] result=new DiamondLengthRelation[9];
        for(int i=0; i<result.length; i++) {
            result[i]=new DiamondLengthRelation();
            if(i==0) {
                result[i].lublinClassification=0;
                result[i].realBins=new int[1];
                result[i].realBins[0]=1;
            } else if(i==1) {
                result[i].lublinClassification=1;
                result[i].realBins=new int[2];
                result[i].realBins[0]=0;
                result[i].realBins[1]=2;
            } else if(i==2) {
                result[i].lublinClassification=2;
                result[i].realBins=new int[1];
                result[i].realBins[0]=3;
            } else if(i==3) {
                result[i].lublinClassification=3;
                result[i].realBins=new int[1];
                result[i].realBins[0]=4;
            } else if(i==4) {
                result[i].lublinClassification=4;
                result[i].realBins=new int[1];
                result[i].realBins[0]=5;
            } else if(i==5) {
                result[i].lublinClassification=5;
                result[i].realBins=new int[1];
                result[i].realBins[0]=6;
            } else if(i==6) {
                result[i].lublinClassification=6;
                result[i].realBins=new int[2];
                result[i].realBins[0]=7;
                result[i].realBins[1]=8;
            }
        }
        return result;
    }

    /**
     * Eleven raw bins to seven classes, held in an 8-entry array. Classes 1, 3, 5 and 6 each take
     * two raw bins (1–2, 4–5, 7–8 and 9–10), and classes 0, 2 and 4 take raw bins 0, 3 and 6.
     * Entry 7 keeps default fields, and no raw bin from 0 to 10 reaches it.
     */
    private static DiamondLengthRelation[] createLengthRelations11() {
        DiamondLengthRelation[] result=new DiamondLengthRelation[8];
        for(int i=0; i<result.length; i++) {
            result[i]=new DiamondLengthRelation();
            if(i==0) {
                result[i].lublinClassification=0;
                result[i].realBins=new int[1];
                result[i].realBins[0]=0;
            } else if(i==1) {
                result[i].lublinClassification=1;
                result[i].realBins=new int[2];
                result[i].realBins[0]=1;
                result[i].realBins[1]=2;
            } else if(i==2) {
                result[i].lublinClassification=2;
                result[i].realBins=new int[1];
                result[i].realBins[0]=3;
            } else if(i==3) {
                result[i].lublinClassification=3;
                result[i].realBins=new int[2];
                result[i].realBins[0]=4;
                result[i].realBins[1]=5;
            } else if(i==4) {
                result[i].lublinClassification=4;
                result[i].realBins=new int[1];
                result[i].realBins[0]=6;
            } else if(i==5) {
                result[i].lublinClassification=5;
                result[i].realBins=new int[2];
                result[i].realBins[0]=7;
                result[i].realBins[1]=8;
            } else if(i==6) {
                result[i].lublinClassification=6;
                result[i].realBins=new int[2];
                result[i].realBins[0]=9;
                result[i].realBins[1]=10;
            }
        }
        return result;
    }

    /**
     * Linear search in which the first entry listing the raw bin wins. Returns null when no entry
     * lists it, and the caller's dereference then throws inside the length block.
     */
    private static DiamondLengthRelation getRelation(DiamondLengthRelation[] relations, int bin) {
        for(int i=0; i<relations.length; i++) {
            for(int j=0; j<relations[i].realBins.length; j++) {
                if(relations[i].realBins[j]==bin) {
                    return relations[i];
                }
            }
        }
        return null;
    }

    /**
     * A line counts as a vehicle when it starts with an asterisk or a digit and contains a colon
     * anywhere. For example, "*1: …" passes and "OK" fails. An empty or null line throws inside
     * the try and gives false.
     */
    private static boolean isVehicleDetection(String response) {
        try {
            int firstChar=response.charAt(0);
            if((firstChar=='*' || (firstChar>='0' && firstChar<='9')) && response.indexOf(":")>-1) {
                return true;
            }
        } catch(Exception e) {
        }
        return false;
    }
    
    /**
     * Fixed table of device identifiers compared ignoring case. An unknown identifier returns 70,
     * and a null identifier throws, is printed, and also returns 70.
     */
    private static int getSpeedLimit(String etdIdentifier) {
        try {
            if(etdIdentifier.equalsIgnoreCase("etd-krzewica-1")) return 90;
            else if(etdIdentifier.equalsIgnoreCase("etd-terespol-1")) return 90;
            else if(etdIdentifier.equalsIgnoreCase("etd-w\u00f3lkaokopska-1")) return 70;
            else if(etdIdentifier.equalsIgnoreCase("etd-\u017cyrzyn-1")) return 70;
            else if(etdIdentifier.equalsIgnoreCase("etd-piaski-1")) return 50;
            else if(etdIdentifier.equalsIgnoreCase("etd-\u0142opienniknadrzeczny-1")) return 50;
            else if(etdIdentifier.equalsIgnoreCase("etd-izbica-1")) return 50;
            else if(etdIdentifier.equalsIgnoreCase("etd-\u0142abuniereforma-1")) return 50;
            else if(etdIdentifier.equalsIgnoreCase("etd-polan\u00f3wka-1")) return 50;
            else if(etdIdentifier.equalsIgnoreCase("etd-hrebenne-1")) return 70;
            else if(etdIdentifier.equalsIgnoreCase("etd-mi\u0119dzyrzecpodlaski-1")) return 100;
            else if(etdIdentifier.equalsIgnoreCase("etd-radzy\u0144podlaski-1")) return 90;
            else if(etdIdentifier.equalsIgnoreCase("etd-sobieszyn-1")) return 70;
            else if(etdIdentifier.equalsIgnoreCase("etd-annopol-1")) return 70;
            else if(etdIdentifier.equalsIgnoreCase("etd-szczebrzeszyn-1")) return 70;
            else if(etdIdentifier.equalsIgnoreCase("etd-mi\u0105czyn-1")) return 70;
            else if(etdIdentifier.equalsIgnoreCase("etd-\u0142\u0119czna-1")) return 70;
            else if(etdIdentifier.equalsIgnoreCase("etd-w\u0142odawa-1")) return 50;
            else if(etdIdentifier.equalsIgnoreCase("etd-wisznice-1")) return 70;
            else if(etdIdentifier.equalsIgnoreCase("etd-s\u0142awatycze-1")) return 50;
            else if(etdIdentifier.equalsIgnoreCase("etd-staraprawda-1")) return 60;
            return 70;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 70;
    }
}
