/*
 * Plain holder for one vehicle reading: time, lane, speed and occupancy, each a public field
 * starting at zero.
 */
package art.servers.etdserver.protocols.dgt;

public class Vehiculo {
   public long      timestamp = 0;
   public int       lane = 0;
   public double           speed = 0;
   public double           occupancy = 0;
   
   public Vehiculo() {
      
   }
}
