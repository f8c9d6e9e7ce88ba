package art.servers.etdserver.protocols.diamond.configuration;

import art.servers.etdserver.protocols.diamond.Diamond_Message;

import java.nio.charset.StandardCharsets;

/**
 * Length bin table of the counter. Lengths are in centimetres.
 *
 * Reply to getLengthBinTable after the echo (hex, no separators), the same on every firmware:
 *
 *   n 2X | n x (minLength 4X, maxLength 4X)
 *
 * The table is read through, so a reply that does not follow this layout throws; the bins are not
 * kept, as the file analysis uses fixed length relations instead.
 */
public class DIAMOND_LengthBinnedData {

    public DIAMOND_LengthBinnedData(String firmwareVersion, String response) throws Exception {
        Diamond_Message message=new Diamond_Message();
        message.setData(response.getBytes(StandardCharsets.ISO_8859_1));
        int numberOfBins=message.get2X();
        for(int i=0; i<numberOfBins; i++) {
            // minLength, maxLength
            message.get4X();
            message.get4X();
        }
    }
}
