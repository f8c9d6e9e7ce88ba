package art.servers.etdserver.protocols.diamond.configuration;

import art.servers.etdserver.protocols.diamond.Diamond_Message;

import java.nio.charset.StandardCharsets;

/**
 * Speed bin table of the counter. Speeds are in tenths of km/h, so 800 is 80 km/h.
 *
 * Reply to getSpeedBinTable after the echo (hex, no separators):
 *
 *   n 2X | n x (minSpeed 4X, maxSpeed 4X)
 *
 * The average speed of a bin is the middle of its limits.
 */
public class DIAMOND_SpeedBinnedData {

    public int numberOfBins=0;
    public String fileName=null;
    public SpeedBin[] bins=new SpeedBin[0];

    /**
     * One speed bin, limits and average in tenths of km/h.
     */
    public static class SpeedBin {
        public int minSpeed=0;
        public int maxSpeed=0;
        public int avgSpeed=0;

        public SpeedBin(int minSpeed, int maxSpeed) {
            this.minSpeed=minSpeed;
            this.maxSpeed=maxSpeed;
            this.avgSpeed=(minSpeed+maxSpeed)/2;
        }
    }

    public DIAMOND_SpeedBinnedData() {
    }

    public DIAMOND_SpeedBinnedData(String response) throws Exception {
        Diamond_Message message=new Diamond_Message();
        message.setData(response.getBytes(StandardCharsets.ISO_8859_1));
        numberOfBins=message.get2X();
        bins=new SpeedBin[numberOfBins];
        for(int i=0; i<numberOfBins; i++) {
            int minSpeed=message.get4X();
            int maxSpeed=message.get4X();
            bins[i]=new SpeedBin(minSpeed, maxSpeed);
        }
    }

    /**
     * 17 bins (POLONIA.SPD): 16 bins of 10 km/h from 0 to 160 km/h, then 160 to 250 km/h.
     */
    public void createBins() {
        numberOfBins=17;
        bins=new SpeedBin[numberOfBins];
        for(int i=0; i<numberOfBins-1; i++) {
            bins[i]=new SpeedBin(i*100, (i+1)*100);
        }
        bins[numberOfBins-1]=new SpeedBin(1600, 2500);
    }

    /**
     * 16 bins (DEFAULTX.SPD): 15 bins of 10 km/h from 0 to 150 km/h, then 150 to 250 km/h.
     */
    public void createBinsOld() {
        numberOfBins=16;
        bins=new SpeedBin[numberOfBins];
        for(int i=0; i<numberOfBins-1; i++) {
            bins[i]=new SpeedBin(i*100, (i+1)*100);
        }
        bins[numberOfBins-1]=new SpeedBin(1500, 2500);
    }
}
