package art.servers.etdserver.protocols.diamond.file;

/**
 * Counts of one period, indexed [lane column][bin].
 */
public class DIAMOND_Binned {

    public int[][] valores=new int[0][0];

    public DIAMOND_Binned() {
    }
}
