/*
 * Holds process-wide static state for the server and rolls per-lane traffic measurements up into
 * section and device totals. getControllerDPS searches the shared lcontrollerDPS registry by
 * identifier, ignoring case. setSectionsData and setTotalData each read lane status entries of an
 * Etd and write counting, unclassified, the lane count and count-weighted mean speed and occupancy
 * into status objects in place. They do not depend on each other. Both add lane histograms onto
 * whatever the target arrays already hold.
 */
package art.servers.etdserver;

import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.etdserver.controller.ControllerDPS;

import java.util.ArrayList;
import java.util.List;

public class Shared extends art.servers.Shared 
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	public static List<ControllerDPS> lcontrollerDPS = new ArrayList<ControllerDPS>();
	
	
	/**
	 * When true, ControllerDPS.logger prints every received vehicle, subject to the deviceLog
	 * filter.
	 */
	public static boolean logDPS = false;
	/**
	 * When non-null, ControllerDPS prints trace lines only for DPS identifiers containing this
	 * text, or for vehicles whose device equals it ignoring case.
	 */
	public static String deviceLog = null;
	
	public static String etdLog = null;

	// ***************************************************************************************************
	// *** GETTERS & SETTERS ****************************************************************************
	// ***************************************************************************************************	

	
	public static Model getModel() 
	{
		// The inherited model must be this package's Model, or the cast throws ClassCastException.
		return (Model)model;
	}
	
	
	/**
	 * Returns null when no controller matches; a controller whose configured identifier is null
	 * makes the scan throw NullPointerException.
	 */
	public static ControllerDPS getControllerDPS(String identifier) 
	{
		for(ControllerDPS controller: lcontrollerDPS) {
			if (controller.getConfigurationDPS().identifier.equalsIgnoreCase(identifier)) {
				return controller;
			}
		}
		
		return null;
	}
	

	
	// ***************************************************************************************************
	// *** METHODS **************************************************************************************
	// ***************************************************************************************************
	
	public static void setSectionsData(Etd etdData) {
		// Any exception ends the whole pass silently, so sections processed before it keep their
		// new values and later ones keep their old ones.
		try {
			List<EtdStatusLane> lstatusSection = etdData.getDeviceStatus().lsection;
			// Each section status is paired with its configuration by number, and the
			// configuration's llane list names the lanes whose status feeds it.
			for(EtdStatusLane sectionStatus: lstatusSection) {				
				EtdInformationSection sectionInformation = etdData.getDeviceInformation().getSection(sectionStatus.number);
				int totalCounting = 0;
				double totalSpeed = 0;
				double totalOccupancy = 0;
				int totalUnclassified = 0;
				for(Integer lane:sectionInformation.llane) {
					EtdStatusLane laneStatus = etdData.getDeviceStatus().getLane(lane);
					totalCounting += laneStatus.counting;
					// Speed and occupancy are summed weighted by vehicle count, giving a
					// volume-weighted mean; lanes with 10 vehicles at 90 and 30 at 110 give
					// (900+3300)/40 = 105.
					totalSpeed += laneStatus.counting * laneStatus.speed;
					totalOccupancy += laneStatus.counting * laneStatus.occupancy;
					totalUnclassified += laneStatus.unclassified;
					// The per-bin try means a lane array shorter than the section array skips the
					// missing bins instead of aborting the section.
					for(int l=0; l<sectionStatus.lengths.length; l++)  {try { sectionStatus.lengths[l] = sectionStatus.lengths[l] + laneStatus.lengths[l];}catch(Exception e){}}
					for(int l=0; l<sectionStatus.speeds.length; l++)  {try { sectionStatus.speeds[l] = sectionStatus.speeds[l] + laneStatus.speeds[l];}catch(Exception e){}}
					for(int l=0; l<sectionStatus.speedxlength.length; l++) {
						for(int s=0; s<sectionStatus.speedxlength[l].length; s++)
						{try { sectionStatus.speedxlength[l][s] = sectionStatus.speedxlength[l][s] + laneStatus.speedxlength[l][s];}catch(Exception e){}}
					}					
				}

				sectionStatus.counting = totalCounting;
				sectionStatus.unclassified = totalUnclassified;
				// Both measurement counts are the configured lane count, whatever the lane data
				// holds.
				sectionStatus.totalMeasurements = sectionInformation.llane.size();
				sectionStatus.correctMeasurements = sectionInformation.llane.size();
				
				// Reset first so a section with no vehicles reports 0 instead of dividing by zero,
				// which for doubles would yield NaN.
				sectionStatus.speed = 0d;
				sectionStatus.occupancy = 0;
				if (totalCounting>0) {
					// Speed and occupancy keep their fraction, e.g. 191/2 gives 95.5.
					sectionStatus.speed = totalSpeed/totalCounting;
					sectionStatus.occupancy = (float)(totalOccupancy/totalCounting);
				}				
			}
		}catch(Exception e) {
		}
	}	
	
	
	public static void setTotalData(Etd etdData) {
		try {
			// The device total status object is updated in place.
			EtdStatusLane total = etdData.getDeviceStatus().total;
			int totalCounting = 0;
			double totalSpeed = 0;
			double totalOccupancy = 0;
			int totalUnclassified = 0;
			List<EtdStatusLane> lstatusLane = etdData.getDeviceStatus().llane;
			for(EtdStatusLane laneStatus: lstatusLane) {				
				totalCounting += laneStatus.counting;
				totalSpeed += laneStatus.counting * laneStatus.speed;
				totalOccupancy += laneStatus.counting * laneStatus.occupancy;
				totalUnclassified += laneStatus.unclassified;
				// Here the loop runs over the lane's bins, so lane bins beyond the end of the
				// total array are skipped through the caught exception.
				for(int l=0; l<laneStatus.lengths.length; l++)  {try { total.lengths[l] = total.lengths[l] + laneStatus.lengths[l];}catch(Exception e){}}
				for(int l=0; l<laneStatus.speeds.length; l++)  {try { total.speeds[l] = total.speeds[l] + laneStatus.speeds[l];}catch(Exception e){}}
				for(int l=0; l<laneStatus.speedxlength.length; l++) 
				{
					for(int s=0; s<laneStatus.speedxlength[l].length; s++)
					{try { total.speedxlength[l][s] = total.speedxlength[l][s] + laneStatus.speedxlength[l][s];}catch(Exception e){}}
				}				
			}

			total.counting = totalCounting;
			total.unclassified = totalUnclassified;
			// The lane count comes from the device information list, not from the number of lane
			// status entries summed above.
			total.totalMeasurements = etdData.getDeviceInformation().lLane.size();
			total.correctMeasurements = etdData.getDeviceInformation().lLane.size();
			total.speed = 0d;
			total.occupancy = 0;
			// Same zero-count guard as for sections, leaving speed and occupancy at 0 when no
			// vehicles were counted.
			if (totalCounting>0) {
				total.speed = totalSpeed/totalCounting;
				total.occupancy = (float)(totalOccupancy/totalCounting);
			}
		}catch(Exception e) {
		}
	}
}
