/*
 * Turns one traffic data file of NAME=value lines into an EtdStatus for a device. analyseFile
 * first builds an empty status from the device's EtdInformation, with a bean for each configured
 * lane and section, all marked status 7. It then reads every two-part line into a HickvisionData
 * and fills lanes from per-lane tags, matched by LANE_NO. Each lane is added into the total and
 * into its section as counting-weighted sums, which are divided at the end to give volume-weighted
 * means. The file's interval also overwrites the device information's period.
 */
package art.servers.etdserver.protocols.hickvision;

import art.library.model.devices.Device;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdInformation;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.utils.common.NumberUtils;
import art.library.utils.common.TimeUtils;
import art.servers.Shared;
import art.servers.etdserver.controller.ControllerHICKVISION;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;

public class HickvisionAnalyser {
   /**
    * Day/month/year pattern used only by the constructor.
    */
   SimpleDateFormat        sdf = new SimpleDateFormat ("dd/MM/yyyy");
   
   public HickvisionAnalyser (){
      try {
         Calendar calendar2000 = Calendar.getInstance ();
         calendar2000.setTimeInMillis (sdf.parse ("01/01/2000").getTime ());
      }
      catch (Exception ex) {
      }
   }

   /**
    * Returns null when START_TIME is missing or unparseable. Any other exception is logged, and
    * the status built up to that point is returned; that is null only if creating the empty status
    * failed.
    */
   public EtdStatus analyseFile (ControllerHICKVISION controller, Etd clon, File fl) throws Exception{
      EtdStatus beans = null;
      EtdInformation etdInformation = null;
      HashMap<Integer, EtdStatusLane> hlane = null;
      BufferedReader br = null;
      try {
         etdInformation = clon.getDeviceInformation ();
         hlane = new HashMap<Integer, EtdStatusLane> ();
         // hlane and beans.llane hold the same lane objects, so filling a lane through the map
         // also fills the list.
         beans = createEtdStatus (etdInformation, hlane);
         br = new BufferedReader(new InputStreamReader (new FileInputStream (fl)));
         String line = br.readLine ();
         StringTokenizer strtok;
         HickvisionData data;
         data = new HickvisionData ();
         while (line != null) {
            // The tokenizer treats runs of '=' as one delimiter, so "A==5" keeps tag A with value
            // 5. "A=5=6" gives three tokens and "A=" gives one, and both lines are dropped. The
            // tag is not trimmed, so spaces around it stop it matching the constants.
            strtok = new StringTokenizer (line, "=");
            if (strtok.countTokens () == 2) {
               HickvisionFileTagElement tag = new HickvisionFileTagElement ();
               tag.tag = strtok.nextToken ();
               tag.value = strtok.nextToken ().replaceAll (" min", "");
               data.ltags.add (tag);
            }
            
            line = br.readLine ();
         }
         // A number of -1 takes the first START_TIME in the file.
         Long datetime = data.getTagValueDate (HickvisionFileTagElement.TAG_START_TIME, -1);
         if (datetime == null)
            return (null);
         beans.measurementTimestamp = datetime;
         beans.period = etdInformation.period;
         beans.status = 1;
         // The file interval replaces the configured period and is converted from minutes to
         // seconds, e.g. "INTERVAL_TIME=5 min" gives 300. If the tag is absent, intValue fails on
         // null; the catch below logs it and returns the status with only its timestamp and status
         // already set.
         beans.period = data.getTagValueNumber (HickvisionFileTagElement.TAG_INTERVAL_TIME, -1).intValue ();
         beans.period *= 60;
         etdInformation.period = beans.period;

         // Per-lane tags repeat once per lane block, so the i-th occurrence of each tag belongs to
         // lane block i. The lane's identity comes from its LANE_NO value, not from i.
         int nlanes = data.getTagValueNumber (HickvisionFileTagElement.TAG_TOTAL_LANE_NUM, -1).intValue ();
         for (int i = 1; i <= nlanes; i++) {
            int nlano = data.getTagValueNumber (HickvisionFileTagElement.TAG_LANE_NO, i).intValue ();
            int nlanv = data.getTagValueNumber (HickvisionFileTagElement.TAG_LANE_VOLUME, i).intValue ();
            int nlansp = data.getTagValueNumber (HickvisionFileTagElement.TAG_LANE_VELOCITY, i).intValue ();
            // The file value is divided by ten, e.g. 235 becomes 23.5.
            double value = data.getTagValueNumber (HickvisionFileTagElement.TAG_TIME_OCCUPANCY, i) / 10.0;
            // A LANE_NO that is not configured gives null. That block is skipped entirely and adds
            // nothing to totals or sections.
            EtdStatusLane beanLane = hlane.get (nlano);
            if (beanLane != null) {
               beanLane.correctMeasurements = 1;
               beanLane.totalMeasurements = 1;
               beanLane.status = 1;
               beanLane.counting = nlanv;
               beanLane.speed = nlansp;
               beanLane.occupancy = ((float)value);
               int suma = 0;
               // lengths is sized by the configured length classes. Only the first four slots are
               // filled, in the order motorcycle, light, middle, heavy; any further slots stay
               // zero.
               if (beanLane.lengths.length > 0) {
                  beanLane.lengths[0] = data.getTagValueNumber (HickvisionFileTagElement.TAG_MOTORCYCLE, i).intValue ();
                  suma += beanLane.lengths[0];
               }
               if (beanLane.lengths.length > 1) {
                  beanLane.lengths[1] = data.getTagValueNumber (HickvisionFileTagElement.TAG_LIGHT_VEHICLE, i).intValue ();
                  suma += beanLane.lengths[1];
               }
               if (beanLane.lengths.length > 2) {
                  beanLane.lengths[2] = data.getTagValueNumber (HickvisionFileTagElement.TAG_MIDDLE_VEHICLE, i).intValue ();
                  suma += beanLane.lengths[2];
               }
               if (beanLane.lengths.length > 3) {
                  beanLane.lengths[3] = data.getTagValueNumber (HickvisionFileTagElement.TAG_HEAVY_VEHICLE, i).intValue ();
                  suma += beanLane.lengths[3];
               }
               // Vehicles not covered by the class counts, e.g. volume 20 with classes 2+15+1+0
               // gives 2. The result goes negative if the classes add up to more than the volume.
               beanLane.unclassified = beanLane.counting - suma;
               // actualizo datos totales
               beans.total.status = 1;
               beans.total.totalMeasurements += beanLane.totalMeasurements;
               beans.total.correctMeasurements += beanLane.correctMeasurements;
               beans.total.counting += beanLane.counting;
               beans.total.unclassified += beanLane.unclassified;
               // Speed and occupancy are summed weighted by volume and divided after the loop. For
               // example, lanes with 10 vehicles at 50 and 30 at 70 give (500+2100)/40 = 65.
               beans.total.speed += (beanLane.counting * beanLane.speed);
               beans.total.occupancy += (beanLane.counting * beanLane.occupancy);
               // informacion de lengths
               for (int j=0;j<beans.total.lengths.length;j++) {
                  beans.total.lengths[j] += beanLane.lengths[j];
               }
               
               // acumulo información para las secciones
               EtdInformationSection sectionInformation = getSectionInformationLane (etdInformation, beanLane.number);
               if (sectionInformation != null) {
                  EtdStatusLane beanSection = beans.getSection (sectionInformation.number);
                  addLaneToSection (beanLane, beanSection);
               }
            }
         }
         
         // With zero total volume every weighted sum is also zero, so speed and occupancy stay 0
         // and no division by zero happens.
         if (beans.total.counting > 0) {
            beans.total.speed = beans.total.speed / beans.total.counting;
            beans.total.speed = NumberUtils.ajustarDecimales (beans.total.speed, 1);
            beans.total.occupancy = beans.total.occupancy / beans.total.counting;
            beans.total.occupancy = NumberUtils.ajustarDecimales (beans.total.occupancy, 1);
         }
         // Sections with no vehicles keep status 7 and zero values.
         for (EtdStatusLane beanSection : beans.lsection) {
            if (beanSection.counting > 0) {

               beanSection.speed = (beanSection.speed / ((double)beanSection.counting));
               beanSection.speed = NumberUtils.ajustarDecimales (beanSection.speed, 1);
               beanSection.length = (beanSection.length / ((double)beanSection.counting));
               beanSection.distance = (beanSection.distance / ((double)beanSection.counting));
               beanSection.occupancy = (beanSection.occupancy / ((float)beanSection.counting));
               
               beanSection.occupancy = NumberUtils.ajustarDecimales (beanSection.occupancy, 1);
               // Length is divided by ten again after the weighted mean, before rounding to one
               // decimal.
               beanSection.length /= 10;
               beanSection.length = NumberUtils.ajustarDecimales (beanSection.length, 1);
               beanSection.distance = NumberUtils.ajustarDecimales (beanSection.distance, 1);
               
               // Clamps occupancy to 0–100 and length, distance and speed to non-negative values.
               if (beanSection.occupancy > 100)
                  beanSection.occupancy = 100f;
               if (beanSection.occupancy < 0)
                  beanSection.occupancy = 0f;
               if (beanSection.length < 0)
                  beanSection.length = 0;
               if (beanSection.distance < 0)
                  beanSection.distance = 0;
               if (beanSection.speed < 0)
                  beanSection.speed = 0;
            }
         }
      }
      catch (Exception e) {
         art.servers.Shared.printstack(clon.toString(), e);
      }
      finally {
         // br is still null if the failure came before the file was opened; the resulting
         // exception is swallowed here.
         try {
            br.close ();
            br = null;
         }
         catch (Exception ex) {}
      }
      return (beans);
   }
   
   /**
    * Returns the first section whose lane list contains the lane number, or null. slane is
    * unboxed, so values are compared, not references.
    */
   private EtdInformationSection getSectionInformationLane (EtdInformation etdInformation, int lane) {
      EtdInformationSection sectionInformation = null;
      
      for (EtdInformationSection section : etdInformation.lSection) {
         for (Integer slane : section.llane) {
            if (slane == lane) {
               sectionInformation = section;
               break;
            }
         }
         if (sectionInformation != null) {
            break;
         }
      }
      
      return (sectionInformation);
   }
   
   /**
    * Adds one lane into its section. Volume and class counts are summed directly, while speed,
    * occupancy, length and distance are summed weighted by volume for later averaging.
    * totalMeasurements counts the lanes added. The lane arrays must be at least as long as the
    * section arrays; createEtdStatus sizes both from the same configuration lists.
    */
   private void addLaneToSection (EtdStatusLane beanLane, EtdStatusLane beanSection) {
      beanSection.status = 1;
      beanSection.totalMeasurements++;
      beanSection.correctMeasurements++;
      beanSection.counting += beanLane.counting;
      beanSection.speed += (beanLane.counting * beanLane.speed);
      beanSection.occupancy += (beanLane.counting * beanLane.occupancy);
      beanSection.length += (beanLane.counting * beanLane.length);
      beanSection.distance += (beanLane.counting * beanLane.distance);
      beanSection.unclassified += beanLane.unclassified;
      
      for (int i=0;i<beanSection.lengths.length;i++) {
         beanSection.lengths[i] += beanLane.lengths[i];
      }
      for (int i=0;i<beanSection.speeds.length;i++) {
         beanSection.speeds[i] += beanLane.speeds[i];
      }
      for (int i=0;i<beanSection.speedxlength.length;i++) {
         for (int j=0;j<beanSection.speedxlength[i].length;j++) {
            beanSection.speedxlength[i][j] += beanLane.speedxlength[i][j];
         }
      }
      // Flags are only ever set, so one lane raising a flag marks the whole section.
      if (beanLane.congestionDetection)
         beanSection.congestionDetection = true;
      if (beanLane.wrongWayVehicleDetection)
         beanSection.wrongWayVehicleDetection = true;
   }
   
   /**
    * Builds the empty status: every bean has status 7 and class arrays sized by the configured
    * classifications. speedxlength is 0x0, so the matching loop in addLaneToSection does nothing.
    * The timestamp comes from TimeUtils.thisperiod for the configured period and is later replaced
    * by START_TIME. hlane is filled as a side effect, keyed by lane number; a duplicate number
    * keeps only the last bean in the map, but both stay in llane.
    */
   private EtdStatus createEtdStatus (EtdInformation etdInformation, HashMap<Integer, EtdStatusLane> hlane) throws Exception {
      EtdStatus beans;
      try {
         EtdStatusLane beanSection;
         beans = new EtdStatus ();
         beans.period = etdInformation.period;
         beans.setMeasurementTimestamp (Device.getDate (TimeUtils.thisperiod (etdInformation.period)));
         beans.status = 7;
         beans.total = new EtdStatusLane ();
         beans.total.status = 7;
         beans.total.lengths = new int[etdInformation.lLengthClassification.size ()];
         beans.total.speeds = new int[etdInformation.lSpeedClassification.size ()];
         beans.total.speedxlength = new int[0][0];
         for (EtdInformationLane infoLane : etdInformation.lLane) {
            EtdStatusLane beanLane = new EtdStatusLane ();
            beanLane.number = infoLane.number;
            beanLane.status = 7;

            beanLane.lengths = new int[etdInformation.lLengthClassification.size ()];
            beanLane.speeds = new int[etdInformation.lSpeedClassification.size ()];
            beanLane.speedxlength = new int[0][0];
            
            hlane.put (infoLane.number, beanLane);
            beans.llane.add (beanLane);
         }
         
         // creacion de la informacion de secciones
         for (EtdInformationSection infoSection : etdInformation.lSection) {
            beanSection = new EtdStatusLane ();
            beanSection.number = infoSection.number;
            beanSection.status = 7;
            
            beanSection.lengths = new int[etdInformation.lLengthClassification.size ()];
            beanSection.speeds = new int[etdInformation.lSpeedClassification.size ()];
            beanSection.speedxlength = new int[0][0];
            
            beans.lsection.add (beanSection);
         }
      }
      catch (Exception e) {
         throw (e);
      }
      return (beans);
   }
}
