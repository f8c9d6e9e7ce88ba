/*
 * Background thread that reads the local clock every 30 seconds and ends the whole JVM through
 * System.exit when the time is 00:00 or 12:00. The 30-second sleep is shorter than the matched
 * minute, so a check normally lands inside it.
 */
package art.servers.etdserver.protocols.diamond;

import java.util.Calendar;

public class Test extends Thread {

   public void run ()
   {
      while (true) {
         try {
            Calendar                cal = Calendar.getInstance();
            
            cal.setTimeInMillis(System.currentTimeMillis());
            if ((cal.get(Calendar.HOUR_OF_DAY) == 0) &&
                  (cal.get(Calendar.MINUTE) == 0)){
               System.exit (0);
            }
            else if ((cal.get(Calendar.HOUR_OF_DAY) == 12) &&
                  (cal.get(Calendar.MINUTE) == 0)){
               System.exit (0);
            }
         }
         catch (Exception ex) {}
         finally {
            try {
               // Exceptions from the clock check and from this sleep are both swallowed, so the
               // loop keeps running.
               sleep(30000);
            }
            catch (Exception ex) {}
         }
      }
   }
}
