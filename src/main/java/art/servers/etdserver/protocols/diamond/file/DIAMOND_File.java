package art.servers.etdserver.protocols.diamond.file;

import java.util.ArrayList;
import java.util.List;

/**
 * Binned data file of the counter, as downloaded with retrieveFileOpenData or retrieveFileData.
 *
 * File layout (bytes, multi-byte fields big-endian):
 *
 *   header : lanes u8 | speedBins u8 | lengthBins u8
 *   period : start u32 (epoch seconds)
 *            | lanes x speedBins  counts u16 (lane column by lane column)
 *            | lanes x lengthBins counts u16 (lane column by lane column)
 *
 * Periods follow the header one after another, oldest first, up to the end of the file; a last
 * period cut short is ignored, and a file shorter than the header holds no periods. The lane
 * columns are either the etd lanes in order, or those lanes followed by their opposite lanes.
 * The file carries no error bins.
 */
public class DIAMOND_File {

    public List<Long> ltimestamps=new ArrayList<Long>();
    public List<DIAMOND_Binned> lbinnedSpeed=new ArrayList<DIAMOND_Binned>();
    public List<DIAMOND_Binned> lbinnedLength=new ArrayList<DIAMOND_Binned>();
    public List<DIAMOND_Binned> lbinnedError=new ArrayList<DIAMOND_Binned>();
    /**
     * One entry per lane column: the column number, starting at 1.
     */
    public List<Integer> llaneConfiguration=new ArrayList<Integer>();

    private int[] content=null;
    private int index=0;

    public DIAMOND_File(int[] content) {
        this.content=content;
        if(content.length<3) {
            return;
        }

        int lanes=readByte();
        int speedBins=readByte();
        int lengthBins=readByte();
        for(int l=0; l<lanes; l++) {
            llaneConfiguration.add(l+1);
        }

        int periodLength=4+lanes*speedBins*2+lanes*lengthBins*2;
        while(content.length-index>=periodLength) {
            ltimestamps.add(readInt()*1000L);
            lbinnedSpeed.add(readBinned(lanes, speedBins));
            lbinnedLength.add(readBinned(lanes, lengthBins));
        }
    }

    private DIAMOND_Binned readBinned(int lanes, int bins) {
        DIAMOND_Binned binned=new DIAMOND_Binned();
        binned.valores=new int[lanes][bins];
        for(int l=0; l<lanes; l++) {
            for(int b=0; b<bins; b++) {
                binned.valores[l][b]=readShort();
            }
        }
        return binned;
    }

    private int readByte() {
        return content[index++]&0xFF;
    }

    private int readShort() {
        return (readByte()<<8)+readByte();
    }

    /**
     * Unsigned 32-bit value, returned as long so that times after 2038 stay positive.
     */
    private long readInt() {
        return ((long)readShort()<<16)+readShort();
    }
}
