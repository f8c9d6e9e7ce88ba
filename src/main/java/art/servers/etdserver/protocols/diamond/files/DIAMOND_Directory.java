package art.servers.etdserver.protocols.diamond.files;

import art.servers.etdserver.protocols.diamond.Diamond_Message;

import java.nio.charset.StandardCharsets;

/**
 * Stored files of the counter.
 *
 * Reply to getFilesDirectory after the echo (hex, no separators), the same on every firmware:
 *
 *   n 2X | n x number 2X
 *
 * Each number is what retrieveFileData asks for.
 */
public class DIAMOND_Directory {

    public DIAMOND_Subdirectory[] subdirectorios=new DIAMOND_Subdirectory[0];

    public DIAMOND_Directory(String firmwareVersion, String response) throws Exception {
        Diamond_Message message=new Diamond_Message();
        message.setData(response.getBytes(StandardCharsets.ISO_8859_1));
        int count=message.get2X();
        subdirectorios=new DIAMOND_Subdirectory[count];
        for(int i=0; i<count; i++) {
            subdirectorios[i]=new DIAMOND_Subdirectory();
            subdirectorios[i].number=message.get2X();
        }
    }
}
