/*
 * Accumulates vehicle passages for one lane from 0/1 state changes and reports count and occupancy
 * for a period. update records a vehicle on each change to 0, using the time of the last change to
 * 1. getStatus reports and then clears the recorded vehicles. Both hold the write lock, because
 * the detector thread updates while another thread reads.
 */
package art.servers.etdserver.protocols.sick;

import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.model.devices.etd.status.EtdStatusVehicle;
import art.library.utils.synchro.Mutex;

import java.util.ArrayList;
import java.util.List;

public class SICK_Detector_Lane
{
	public int					status = 7;
	public boolean				active = false;
	public int					currentState = 0;

	private long				last1 = System.currentTimeMillis();

	private List<EtdStatusVehicle>		vehicles = new ArrayList<EtdStatusVehicle>();

	private Mutex				mutex = new Mutex();


	public void update (int state)
	{
		mutex.lockWrite();

		long now = System.currentTimeMillis();
		try
		{
			// Repeated states are ignored, so only transitions count; a state other than 0 or 1 is
			// stored but starts or ends no vehicle.
			if (currentState != state)
			{
				active = (state == 1)?true:false;
				if (state == 1)
					last1 = now;  // Store timing
				else if (state == 0)
				{
					EtdStatusVehicle vehicle = new EtdStatusVehicle();
					vehicle.timestamp = last1;
					vehicle.toccupancy = now - vehicle.timestamp;
					vehicles.add(vehicle);
				}
				currentState = state;
			}
		}
		catch (Exception ex) {;}
		finally
		{
			mutex.releaseWrite();
		}
	}

	public EtdStatusLane getStatus (long timediff)
	{
		long now = System.currentTimeMillis();
		mutex.lockWrite();

		EtdStatusLane status = new EtdStatusLane();
		try
		{
			status.status = this.status;
			status.totalMeasurements = 1;
			status.correctMeasurements = 1;
			status.counting = vehicles.size();
			status.vehicles = new ArrayList<EtdStatusVehicle>();  status.vehicles.addAll(vehicles);
			long toccupancy = 0;
			for (EtdStatusVehicle vehicle : vehicles)
				toccupancy += vehicle.toccupancy;
			// A vehicle still present adds its time so far, and moving last1 to now makes the next
			// period count only the rest.
			if (currentState == 1)
				toccupancy += now - last1;
			last1 = now;
			// timediff is the period length in ms. For example, 1234 ms occupied over 60000 ms
			// gives 2.0566%, which is truncated to 2.0 and capped at 100.
			status.occupancy = (float)toccupancy/timediff*100;
			status.occupancy = (int)(status.occupancy*10) / (float)10;
			status.occupancy = Math.min(status.occupancy, 100);
		}
		catch (Exception ex) {;}
		finally
		{
			// Clearing in finally means each vehicle is reported once, even if building the status
			// threw.
			vehicles.clear();
			mutex.releaseWrite();
		}

		return status;
	}
}
