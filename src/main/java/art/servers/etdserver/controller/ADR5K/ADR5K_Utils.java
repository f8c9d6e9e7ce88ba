package art.servers.etdserver.controller.ADR5K;

import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.persistence.Persistence;
import art.servers.Shared;

import java.rmi.ServerException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Contains methods for Etd ADR 5K sensor.
 */
public class ADR5K_Utils {

	/**
	 * Adds data traffic counter information.
	 * 
	 * @param etd Etd device.
	 * 
	 * @throws ServerException
	 */
	public static void addDataTrafficCounter(Etd etd) throws ServerException {
		Connection  connection = null;		
        // A separate connection is opened from the first historical persistence's parameters, and
        // it is closed before returning.
        PreparedStatement 		statement = null;
        		
		try {				
			Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);			
			Class.forName(persistence.parameters.driver);
            connection = DriverManager.getConnection(persistence.parameters.connectionString, persistence.parameters.user, persistence.parameters.password); 
			connection.setAutoCommit(true); 
			EtdStatus status = etd.getDeviceStatus();				
			// Each lane is inserted on its own, so an error on one lane is swallowed and the loop
			// moves on to the next lane.
			for (EtdStatusLane statusLane : status.llane)
			{
				try
				{
					// The existence check and ON CONFLICT DO NOTHING both keep a repeated etd,
					// timestamp and lane from being stored twice.
					if (!existsDataTrafficCounter(connection, etd.getIdentifier(), status.measurementTimestamp, statusLane.number))
					{
						String sql = "INSERT INTO data_traffic_periods (etd, datetime, lane, counting, avgspeed, avgoccupancy, avglength, avgdistance, " +
						"lengthclassification, speedclassification) VALUES (?,?,?,?,?,?,?,?,?,?) ON CONFLICT DO NOTHING";
						statement = connection.prepareStatement(sql);
						statement.setString(1, etd.getIdentifier());
						// The timestamp is shifted by toUTC, so the SELECT in
						// existsDataTrafficCounter must shift it the same way or the lookup will
						// miss the row.
						statement.setTimestamp(2, new Timestamp(toUTC(status.measurementTimestamp)));
						statement.setInt(3, statusLane.number);
						statement.setInt(4, statusLane.counting);
						statement.setDouble(5, statusLane.speed);
						statement.setDouble(6, statusLane.occupancy);
						statement.setDouble(7, statusLane.length);
						statement.setDouble(8, statusLane.distance);
						
						// Boxing the int arrays gives createArrayOf the Object[] that it needs for
						// the INTEGER array columns.
						List<Integer> listLengths = new ArrayList<Integer>();
						for (int length : statusLane.lengths)						
							listLengths.add(length);	
						Array inArrayLengths = connection.createArrayOf("INTEGER", listLengths.toArray());
						
						List<Integer> listSpeeds = new ArrayList<Integer>();
						for (int speed : statusLane.speeds)						
							listSpeeds.add(speed);	
						Array inArraySpeeds = connection.createArrayOf("INTEGER", listSpeeds.toArray());

						statement.setArray(9, inArrayLengths);
						statement.setArray(10, inArraySpeeds);						
						
						statement.executeUpdate();						
					}
				}
				catch (Exception ex)
				{
					
				}
				finally
				{											
					// This is closed after every lane because a new statement is prepared on each
					// pass through the loop.
					try {statement.close();} catch (Exception ex){}		
				}				
			}									
		} catch (Exception ex) {			
		} finally {				
			try {statement.close();} catch (Exception ex){}			
			try {connection.close();} catch (Exception ex){}
		}
	}
	
	/**
	 * Checks whether a traffic period exists for a specific etd, time and lane.
	 *  
	 * @param connection Database connection.
	 * @param etdId Etd identifier.
	 * @param time Timestamp.
	 * @param lane Lane. 
	 * 
	 * @return True if the traffic period exists, false otherwise or on error.
	 * 
	 * @throws ServerException
	 */
	public static boolean existsDataTrafficCounter(Connection connection, String etdId, long time, int lane) throws ServerException {
		ResultSet resultset = null;
		PreparedStatement statement = null;
		 					      
    	try {
    		
    		// Strings select
		    String select = "SELECT counting FROM data_traffic_periods WHERE etd=? AND datetime=? AND lane=?";

			// Create statement
			statement = connection.prepareStatement(select);
            statement.setString(1, etdId);		 
            statement.setTimestamp(2, new Timestamp(toUTC(time)));
            statement.setInt(3, lane);		             

			// Execute query
			resultset = statement.executeQuery();
			// A row that matches is enough, and the counting value is never read.
			return resultset.next();
    	}
    	
    	catch (Exception ex) {		 									    		
    	} finally {
	    	try {resultset.close();} catch (Exception ex){}
	    	try {statement.close();} catch (Exception ex){}	    	
    	}

    	// This is reached on any error, so a failed check counts as "not present" and the caller
    	// goes on to insert.
    	return false;
 	}
	
	/**
	 * Converts time to UTC.
	 * 
	 * @param time Time.
	 * 
	 */
	public static Long toUTC(Long time) {
		// A null time is passed through unchanged.
		if (time == null)
			return null;

		// The GMT text carries its zone designator, so parsing it back in the default zone gives
		// the same instant, as ListenerImplementation.toUTC does.
		try {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		    String utcTime = dateFormat.format(time);			
		    dateFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
			return dateFormat.parse(utcTime).getTime();
		}
		catch (Exception e){
			// If parsing fails, the original value is returned without any shift.
			return time;
		}
	}		
}
