package art.servers.etdserver.protocols.diamond.configuration;

import art.servers.etdserver.protocols.diamond.Diamond_Message;

import java.nio.charset.StandardCharsets;

/**
 * Length bin table of the counter. Lengths are in centimetres.
 *
 * Reply to getLengthBinTable after the echo (hex, no separators), the same on every firmware:
 *
 *   n 2X | n x (minLength 4X, maxLength 4X)
 */
public class DIAMOND_LengthBinnedData {

    public int numberOfBins=0;
    public LengthBin[] bins=new LengthBin[0];

    /**
     * One length bin, limits in centimetres.
     */
    public static class LengthBin {
        public int minLength=0;
        public int maxLength=0;

        public LengthBin() {
        }
    }

    public DIAMOND_LengthBinnedData(String firmwareVersion, String response) throws Exception {
        Diamond_Message message=new Diamond_Message();
        message.setData(response.getBytes(StandardCharsets.ISO_8859_1));
        numberOfBins=message.get2X();
        bins=new LengthBin[numberOfBins];
        for(int i=0; i<numberOfBins; i++) {
            bins[i]=new LengthBin();
            bins[i].minLength=message.get4X();
            bins[i].maxLength=message.get4X();
        }
    }
}
