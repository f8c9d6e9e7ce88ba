/*
 * Base thread that holds one lane accumulator per configured lane. Protocol subclasses feed the
 * lanes from their own link, and callers read each lane's status back through getStatus.
 */
package art.servers.etdserver.protocols.sick;

import art.library.model.devices.etd.information.EtdInformationConnection_SICKLIDAR_Detector;
import art.library.model.devices.etd.status.EtdStatusLane;

import java.util.ArrayList;
import java.util.List;

public class SICK_Detector extends Thread
{
	protected EtdInformationConnection_SICKLIDAR_Detector	detector		= null;
	protected List<SICK_Detector_Lane>						lanes			= new ArrayList<SICK_Detector_Lane>();
	protected String										name			= "";


	public SICK_Detector (EtdInformationConnection_SICKLIDAR_Detector detector)
	{
		this.detector = detector;
		for (int a=0; a<detector.lanes; a++)
			lanes.add(new SICK_Detector_Lane());
	}



	/**
	 * The base has no link, so it reports false; subclasses override this.
	 */
	public boolean isConnected()
	{
		return false;
	}

	public void disconnect()
	{
		// Subclasses close their own link.
	}

	public int getNumberLanes()
	{
		return lanes.size();
	}

	/**
	 * lane is a 0-based index below getNumberLanes(); outside that range, the list throws.
	 */
	public EtdStatusLane getStatus (int lane, long timediff)
	{		
		return lanes.get(lane).getStatus(timediff);
	}
}
