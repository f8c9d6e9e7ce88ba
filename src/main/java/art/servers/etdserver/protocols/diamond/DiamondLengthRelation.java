package art.servers.etdserver.protocols.diamond;

/**
 * Links one length classification of the etd to the counter length bins that are added into it.
 */
public class DiamondLengthRelation {

    public int lublinClassification=0;
    public int[] realBins=new int[0];

    public DiamondLengthRelation() {
    }
}
