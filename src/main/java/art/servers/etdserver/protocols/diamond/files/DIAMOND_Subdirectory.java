package art.servers.etdserver.protocols.diamond.files;

/**
 * One stored file of the counter, known by its number.
 */
public class DIAMOND_Subdirectory {

    public int number=0;

    public DIAMOND_Subdirectory() {
    }
}
