package art.servers.etdserver.protocols.diamond;

import java.nio.charset.StandardCharsets;

/**
 * One reply of the Diamond counter, read through an internal cursor. A reply has no framing of its
 * own: it is every byte that arrives before the line goes silent for the socket timeout.
 *
 * Reply layout (ASCII):
 *
 *   [CR/LF ...] echo fields [CR/LF ...]
 *
 * - echo is the command as sent, without its closing CR (see Diamond_ProtocolConstructor). A
 *   refused command is answered with "ERR" in place of the echo.
 * - fields are fixed-width upper or lower case hex numbers with nothing between them, read with
 *   get1X, get2X, get4X and get6X (1, 2, 4 and 6 digits), in the order each command defines.
 *
 * File transfers are binary: after the open-data reply, each NACK or ACK is answered with one
 * 132-byte XMODEM packet (SOH 01, block, 255 - block, 128 data bytes, sum of the data modulo 256),
 * and XMODEMEND with one ACK byte.
 */
public class Diamond_Message {

    private static final String ERROR="ERR";

    private byte[] data=new byte[0];
    private int index=0;

    public Diamond_Message() {
    }

    /**
     * Keeps the whole reply as data, cursor at its start.
     */
    public void setData(byte[] data) {
        this.data=data;
        this.index=0;
    }

    /**
     * Keeps only what follows the echo of the command, without the line ends around it, so the
     * first field is under the cursor. A reply that does not start with the echo is kept whole.
     */
    public void setData(byte[] data, byte[] command) {
        int start=skipLineEnds(data, 0);
        byte[] echo=getEcho(command);
        if(startsWith(data, start, echo)) {
            start=skipLineEnds(data, start+echo.length);
        } else {
            start=0;
        }
        byte[] result=new byte[data.length-start];
        System.arraycopy(data, start, result, 0, result.length);
        setData(result);
    }

    /**
     * The data as text, one character per byte.
     */
    public String getResponseString() {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    public byte[] getDataByte() {
        return data;
    }

    /**
     * The data as unsigned values, so 0xFF is 255.
     */
    public int[] getDataInt() {
        int[] result=new int[data.length];
        for(int i=0; i<data.length; i++) {
            result[i]=data[i]&0xFF;
        }
        return result;
    }

    public int length() {
        return data.length;
    }

    /**
     * Throws when the counter refused the command ("ERR" at the start of the reply).
     */
    public void checkError() throws Exception {
        int start=skipLineEnds(data, 0);
        if(startsWith(data, start, ERROR.getBytes(StandardCharsets.ISO_8859_1))) {
            throw new Exception("Counter error: "+getResponseString().trim());
        }
    }

    /**
     * Throws when the reply does not start with the echo of the command.
     */
    public void checkCommand(byte[] reply, byte[] command) throws Exception {
        if(!startsWith(reply, skipLineEnds(reply, 0), getEcho(command))) {
            throw new Exception("Counter answer does not correspond to command");
        }
    }

    public int get1X() throws Exception {
        return getX(1);
    }

    public int get2X() throws Exception {
        return getX(2);
    }

    public int get4X() throws Exception {
        return getX(4);
    }

    public int get6X() throws Exception {
        return getX(6);
    }

    /**
     * Reads the next digits hex digits, for example "00FF" with 4 digits gives 255. Running past the
     * end or meeting a character that is not hex throws.
     */
    private int getX(int digits) throws Exception {
        if(index+digits>data.length) {
            throw new Exception("Counter answer too short");
        }
        String value=new String(data, index, digits, StandardCharsets.ISO_8859_1);
        index+=digits;
        return Integer.parseInt(value, 16);
    }

    /**
     * The command without its closing CR or LF; for a lone CR this is empty.
     */
    private static byte[] getEcho(byte[] command) {
        int length=command.length;
        while(length>0 && (command[length-1]=='\r' || command[length-1]=='\n')) {
            length--;
        }
        byte[] result=new byte[length];
        System.arraycopy(command, 0, result, 0, length);
        return result;
    }

    private static int skipLineEnds(byte[] data, int start) {
        while(start<data.length && (data[start]=='\r' || data[start]=='\n')) {
            start++;
        }
        return start;
    }

    private static boolean startsWith(byte[] data, int start, byte[] prefix) {
        if(start+prefix.length>data.length) {
            return false;
        }
        for(int i=0; i<prefix.length; i++) {
            if(data[start+i]!=prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
