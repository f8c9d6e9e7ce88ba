/*
 * Holds tag/value pairs in file order and looks them up by tag name, ignoring case. A negative
 * number returns the first match, and n from 1 returns the n-th occurrence, which is how tags
 * repeated once per lane are told apart. Zero never matches, because the count starts at 1. Both
 * lookups give null when that occurrence does not exist.
 */
package art.servers.etdserver.protocols.hickvision;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HickvisionData {
   public List<HickvisionFileTagElement> ltags = new ArrayList<HickvisionFileTagElement> ();
   
   public HickvisionData () {}
   
   public Double getTagValueNumber (String tag, int number) {
      int pos = 0;
      for (HickvisionFileTagElement ele : ltags) {
         if (ele.tag.equalsIgnoreCase (tag)) {
            pos++; 
            if ((number >= 0) && (number != pos))
               continue;
            // A non-numeric value throws NumberFormatException to the caller.
            return (Double.parseDouble (ele.value));
         }      
      }
      return (null);
   }

   public Long getTagValueDate (String tag, int number) {
      // The pattern expects English day and month names, and hours written 1 to 24.
      SimpleDateFormat        sdf = new SimpleDateFormat ("EEE MMM d kk:mm:ss yyyy", Locale.ENGLISH);

      int pos = 0;
      for (HickvisionFileTagElement ele : ltags) {
         if (ele.tag.equalsIgnoreCase (tag)) {
            pos++; 
            if ((number >= 0) && (number != pos))
               continue;
            // A value in the wrong format gives null rather than an exception.
            try {
               return (sdf.parse (ele.value).getTime ());
            }
            catch (Exception ex) {}
            return (null);
         }      
      }
      return (null);
   }
}
