/*
 * One NAME=value pair read from a traffic data file, plus the tag names the analyser looks up,
 * matched ignoring case.
 */
package art.servers.etdserver.protocols.hickvision;

public class HickvisionFileTagElement {
   public static final String        TAG_TYPE = "TYPE";
   public static final String        TAG_INTERVAL_TIME = "INTERVAL_TIME";
   public static final String        TAG_START_TIME = "START_TIME";
   public static final String        TAG_TOTAL_LANE_NUM = "TOTAL_LANE_NUM";
   
   /**
    * Per-lane tags appear once per lane block in the file.
    */
   public static final String        TAG_LANE_NO = "LANE_NO";
   public static final String        TAG_LANE_VOLUME = "LANE_VOLUME";
   public static final String        TAG_LANE_VELOCITY = "LANE_VELOCITY";
   public static final String        TAG_HEADWAY_TIME = "HEADWAY_TIME";
   public static final String        TAG_HEADWAY_DISTANCE = "HEADWAY_DISTANCE";
   public static final String        TAG_SPACE_OCCUPANCY = "SPACE_OCCUPANCY";
   public static final String        TAG_TIME_OCCUPANCY = "TIME_OCCUPANCY";
   
   /**
    * These class counts fill lengths slots 0 to 3 in this order.
    */
   public static final String        TAG_MOTORCYCLE = "MOTORCYCLE";
   public static final String        TAG_LIGHT_VEHICLE = "LIGHT_VEHICLE";
   public static final String        TAG_MIDDLE_VEHICLE = "MIDDLE_VEHICLE";
   public static final String        TAG_HEAVY_VEHICLE = "HEAVY_VEHICLE";
   

   public String                     tag = null;
   /**
    * Stored with " min" removed, so an interval becomes a bare number.
    */
   public String                     value = null;
   
   
   public HickvisionFileTagElement () {}
}
