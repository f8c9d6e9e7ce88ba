/*
 * Builds and takes apart SKP3 frames, and turns a device's replies into alarm flags and per-lane
 * traffic figures on an Etd. Outgoing data goes through crc and createMessage, which wrap it as
 * flag, data, checksum, flag. Incoming frames go through getData, which strips that wrapping and
 * undoes the value escaping in unapplyMask. The analyse methods call reset and then check on an
 * SKP3_Message before reading it, verify the serial number and answer code against the Etd, and
 * then write into the Etd's alarms or its EtdStatus. The traffic analyser resizes and zeroes the
 * lane, section and total records before filling them, so each call replaces the previous period
 * rather than adding to it, and it falls back to getSpeedLimit when the device has no speed limit
 * configured.
 */
package art.servers.etdserver.protocols.skp3;

import art.library.model.devices.Device;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdInformation;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.etdserver.Shared;

import java.util.HashMap;

/**
 * Holds only static methods and constants and keeps no state of its own between calls; everything
 * it changes lives in the Etd and the message passed in.
 */
public class SKP3_ProtocolAnalyser
{
	/**
	 * Escape value: in a received frame it is followed by 93 or 94, which unapplyMask turns back
	 * into 125 or 126 respectively.
	 */
	public static final int MASK_CHAR = 125;
	/**
	 * Delimiter that createMessage places at both ends of a frame; getData skips index 0 to drop
	 * the opening one.
	 */
	public static final int FLAG_CHAR = 126;	
		
	/**
	 * Expects a whole frame laid out as createMessage builds it: opening flag, payload, checksum,
	 * closing flag. For an 8-value frame the copy keeps indices 1 to 5 and drops the opening flag,
	 * the checksum and the closing flag. A 3-value frame gives an empty payload; anything shorter
	 * makes the array size negative and throws NegativeArraySizeException, which is not caught
	 * here.
	 */
	public static int[] getData(int[] command)
	{
		//Copy without flag in the begining a end and crc
		int [] result = new int[command.length - 3];
		// The wrapping is removed first, so unapplyMask only ever sees the escaped payload and
		// never the delimiters at the ends.
		System.arraycopy (command, 1, result, 0, result.length);
		
		return unapplyMask(result);
	}
	
	/**
	 * Replaces each two-value escape sequence with the single value it encodes. A first pass sizes
	 * the output and a second pass fills it. Example: [5, 125, 94, 7] sizes to 3 and yields [5,
	 * 126, 7].
	 */
	public static int[] unapplyMask(int[] command)
	{
		try 
		{
			
			// Each MASK_CHAR adds nothing to the size, because its decrement cancels its own
			// increment; the value after it then adds one, so each escape pair counts as a single
			// output value.
			int newLength = 0;
			for (int i = 0; i < command.length; i++) 
			{
				if (command[i] == MASK_CHAR) 
				{
					newLength--;
				}
				newLength++;
			}
			
			
			// The size assumes every MASK_CHAR has exactly one partner value after it, which the
			// second loop skips with i++.
			int[] result = new int[newLength];
			int index = 0;
			
			// Every value is scanned, the first and last too. A MASK_CHAR in the last place has no
			// value after it and throws.
			for (int i = 0; i < command.length; i++) 
			{
				if (command[i] == MASK_CHAR) 
				{
					// Only the partner values 93 and 94 write anything; for any other partner the
					// pair produces no output value.
					if (command[i + 1] == 93) // maska
					{
						result[index++] = MASK_CHAR;
					} 
					else if (command[i + 1] == 94) // flaga
					{
						result[index++] = FLAG_CHAR;
					}
					
					// Skips the partner value so it is not copied again as ordinary data on the
					// next iteration.
					i++;	
				} 
				else 
				{
					// Values other than MASK_CHAR, including FLAG_CHAR, pass through unchanged.
					result[index++] = command[i];
				}
			}
			
			return result;
		} 
		catch (Exception e) 
		{
			// Any failure here, such as a MASK_CHAR with no value after it, returns the input
			// unchanged instead of throwing.
			return command;
		}
	}
	
	/**
	 * Wraps command as FLAG_CHAR, the command values, the given crc, FLAG_CHAR, so the result is
	 * always three values longer than command. For [1, 2] with crc 3 it returns [126, 1, 2, 3,
	 * 126]. Values are copied as given with no escaping. getData expects this same layout when it
	 * strips a received frame.
	 */
	public static int[] createMessage(int[] command, int crc)
	{
		int [] result = new int [command.length + 3];

		int index = 0;
		result [index ++] = FLAG_CHAR;
		
		for (int i = 0; i < command.length; i ++)
		{
			result [index ++] = command [i];
		}
		
		result [index ++] = crc;
		
		result [index] = FLAG_CHAR;

		return result;
	}
	
	/**
	 * The checksum is the plain sum of all values reduced modulo 256. For example, [1, 2, 255]
	 * sums to 258 and gives 2, and an empty array gives 0.
	 */
	public static int crc(int[] command)
	{
		int crc = 0;
		
		for (int i = 0; i < command.length; i ++)
		{
			crc += command [i];
		}
		
		return crc % 256;
	}
	
	/**
	 * Returns the first readShortHigh value after reset and check. Unlike the other analysers it
	 * compares nothing against an Etd and reads no answer code. Any exception from check reaches
	 * the caller.
	 */
	public static int analyseReadSerialNumberResponse(SKP3_Message message) throws Exception
	{
		//Reset message properties
		message.reset();
		
		//Check data
		message.check();
		
		//Read serial number
		int serialNumber = message.readShortHigh();
		
		return serialNumber;
	}
	
	/**
	 * Reads a status reply and turns its error list into alarm flags on the Etd. The serial number
	 * read from the message must match the device's serialNumber, compared case-insensitively with
	 * its decimal form: a read value of 1234 matches "1234" but not "01234". The answer code must
	 * be 12. Either mismatch throws with text from Shared.getMessage before any alarm is touched.
	 * Each error entry is a pair of readShortHigh values, a group and an error code. Alarms found
	 * are set true and recorded. After the loop, every known alarm that was not recorded is set
	 * false, so the alarm set reflects only this reply.
	 */
	public static void analyseReadStatusResponse(Etd etd, SKP3_Message message) throws Exception
	{
		//Reset message properties
		message.reset();
		
		//Check data
		message.check();
		
		//Read serial number
		int serial = message.readShortHigh();

		//Compare serial number
		if(!etd.getDeviceInformation().serialNumber.equalsIgnoreCase("" + serial))
			throw new Exception(Shared.getMessage("Message serial number incorrect"));
		
		//Read code
		int commandCode = message.readByte();
		
		//Compare code
		if(commandCode != 12)
			throw new Exception(Shared.getMessage("Message answer code does not correspond to command"));
		
		//Read number of payload data
		int errorCount = message.readByte();
		
		//Active alarms
		HashMap<String, String> hactiveAlarms = new HashMap<String, String>();
		
		//Loop
		for (int i = 0; i < errorCount; i++) 
		{
			// The try is per entry: an exception while reading or handling one entry is swallowed
			// and the loop moves on to the next count, so the method still reaches the clearing
			// step after the loop.
			try
			{
				//Read first part of identifier
				int errorCfg = message.readShortHigh();
				
				//Read second part of identifier
				int error = message.readShortHigh();
				
				//Analyse first identifier
				switch(errorCfg)
				{
					//DEBUG
					case 0:
					// Group 0 raises no alarm. Group values are matched exactly, so a value that
					// combines several groups, such as 3, matches no case and is ignored as well.
					break;
					
					//MEMORY
					case 1:
					{
						// Within each group only the listed error codes set an alarm; any other
						// code is ignored, records nothing, and so does not keep any alarm on.
						switch(error)
						{
							//MEMORY ERROR
							case 65535:
							{
								etd.setAlarm("alarm_reading_error_memory", true);
								// Recording the name in hactiveAlarms is what stops the clearing
								// step after the loop from switching this alarm back off;
								// putIfAbsent makes a repeated entry harmless.
								hactiveAlarms.putIfAbsent("alarm_reading_error_memory", "alarm_reading_error_memory");
							}
							break;
						}
					}
					// Each group ends with its own break, so one group's codes never fall through
					// into the next group's case.
					break;
					
					//RAM
					case 2:
					{
						switch(error)
						{
							// The RAM group distinguishes three codes, each with its own alarm;
							// the same set-and-record pair is repeated for every handled code in
							// every group.
							case 65533: // Error zwarcia na linii adresowej pamieci RAM
							{
								etd.setAlarm("alarm_ram_short_circuit_address", true);
								hactiveAlarms.putIfAbsent("alarm_ram_short_circuit_address", "alarm_ram_short_circuit_address");
							}
							break;
							
							case 65534: // Error zwarcia na linii danych pamieci RAM
							{
								etd.setAlarm("alarm_ram_short_circuit_data", true);
								hactiveAlarms.putIfAbsent("alarm_ram_short_circuit_data", "alarm_ram_short_circuit_data");
							}
							break;
								
							case 65535: // Error niezainicjowanej pamieci RAM
							{
								etd.setAlarm("alarm_ram_uninitialized", true);
								hactiveAlarms.putIfAbsent("alarm_ram_uninitialized", "alarm_ram_uninitialized");
							}
							break;
						}
					}
					break;
					
					//FRAM
					case 8:
					{
						switch(error)
						{
							case 65534: // Error braku komunikacji modułu pamieci FRAM 
							{
								etd.setAlarm("alarm_fram_lack_communication", true);
								hactiveAlarms.putIfAbsent("alarm_fram_lack_communication", "alarm_fram_lack_communication");
							}
							break;
								
							case 65535: // Error niezainicjowanej pamieci FRAM
							{
								etd.setAlarm("alarm_fram_uninitialized", true);
								hactiveAlarms.putIfAbsent("alarm_fram_uninitialized", "alarm_fram_uninitialized");
							}
							break;
						}
					}
					break;
					
					//FLASH
					case 4:
					{
						switch(error)
						{
							case 65533: // Niezgodna wersja FLASH
							{
								etd.setAlarm("alarm_flash_model_error", true);
								hactiveAlarms.putIfAbsent("alarm_flash_model_error", "alarm_flash_model_error");
							}
							break;
							
							case 65534: // Error braku komunikacji modułu Flash 
							{
								etd.setAlarm("alarm_flash_lack_communication", true);
								hactiveAlarms.putIfAbsent("alarm_flash_lack_communication", "alarm_flash_lack_communication");
							}
							break;
								
							case 65535: // Error niezainicjowanej pamieci FLASH
							{
								etd.setAlarm("alarm_flash_uninitialized", true);
								hactiveAlarms.putIfAbsent("alarm_flash_uninitialized", "alarm_flash_uninitialized");
							}
							break;
						}
					}
					break;
					
					//RTC
					case 16:
					{
						switch(error)
						{
							case 65534: // Error braku komunikacji modułu RTC 
							{
								etd.setAlarm("alarm_rtc_lack_communication", true);
								hactiveAlarms.putIfAbsent("alarm_rtc_lack_communication", "alarm_rtc_lack_communication");
							}
							break;
								
							case 65535: // Error niezainicjowanego modułu RTC
							{
								etd.setAlarm("alarm_rtc_uninitialized", true);
								hactiveAlarms.putIfAbsent("alarm_rtc_uninitialized", "alarm_rtc_uninitialized");
							}
							break;
						}
					}
					break;
					
					//WIZNET
					case 32:
					{
						switch(error)
						{
							case 65533: // Error braku komunikacji sterownika Wiznet 
							{
								etd.setAlarm("alarm_wiznet_no_communication", true);
								hactiveAlarms.putIfAbsent("alarm_wiznet_no_communication", "alarm_wiznet_no_communication");
							}
							break;
								
							case 65535: // Error niezainicjowania sterownika Wiznet
							{
								etd.setAlarm("alarm_wiznet_uninitialized", true);
								hactiveAlarms.putIfAbsent("alarm_wiznet_uninitialized", "alarm_wiznet_uninitialized");
							}
							break;
						}
					}
					break;
					
					//CHANNEL HARDWARE
					case 64:
					{
						switch(error)
						{
							case 65528: //Error braku miejsca w buforze danych
							{
								etd.setAlarm("alarm_cpld_hw_lack_buffer_space", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_hw_lack_buffer_space", "alarm_cpld_hw_lack_buffer_space");
							}
							break;
								
							case 65529: //Error w kolejnosci danych
							{
								etd.setAlarm("alarm_cpld_hw_lack_buffer_space", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_hw_lack_buffer_space", "alarm_cpld_hw_lack_buffer_space");
							}
							break;
								
							case 65530: //Error przepelenienia buforow ramek
							{
								etd.setAlarm("alarm_cpld_hw_overflow", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_hw_overflow", "alarm_cpld_hw_overflow");
							}
							break;
								
							case 65531: //Error w stanie bitowym ramki
							{
								etd.setAlarm("alarm_cpld_hw_unknown_state", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_hw_unknown_state", "alarm_cpld_hw_unknown_state");
							}
							break;
								
							case 65532: //Bledna komenda
							{
								etd.setAlarm("alarm_cpld_hw_unknown_command", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_hw_unknown_command", "alarm_cpld_hw_unknown_command");
							}
							break;
								
							case 65533: //Przekroczony limit bufora odpowiedzi
							{
								etd.setAlarm("alarm_cpld_hw_exceeded_limit", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_hw_exceeded_limit", "alarm_cpld_hw_exceeded_limit");
							}
							break;
								
							case 65534: //Error zapisu do rejestrow
							{
								etd.setAlarm("alarm_cpld_hw_write_error", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_hw_write_error", "alarm_cpld_hw_write_error");
							}
							break;
								
							case 65535: //Nieznany Error
							{
								etd.setAlarm("alarm_cpld_hw_unknown_error", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_hw_unknown_error", "alarm_cpld_hw_unknown_error");
							}
							break;
						}
					}
					break;
					
					//CHANNEL SOFTWARE
					case 128:
					{
						switch(error)
						{
							case 65528: //Error braku miejsca w buforze danych
							{
								etd.setAlarm("alarm_cpld_sw_lack_buffer_space", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_sw_lack_buffer_space", "alarm_cpld_sw_lack_buffer_space");
							}
							break;
								
							case 65529: //Error w kolejnosci danych
							{
								etd.setAlarm("alarm_cpld_sw_lack_buffer_space", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_sw_lack_buffer_space", "alarm_cpld_sw_lack_buffer_space");
							}
							break;
								
							case 65530: //Error przepelenienia buforow ramek
							{
								etd.setAlarm("alarm_cpld_sw_overflow", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_sw_overflow", "alarm_cpld_sw_overflow");
							}
							break;
								
							case 65531: //Error w stanie bitowym ramki
							{
								etd.setAlarm("alarm_cpld_sw_unknown_state", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_sw_unknown_state", "alarm_cpld_sw_unknown_state");
							}
							break;
								
							case 65532: //Bledna komenda
							{
								etd.setAlarm("alarm_cpld_sw_unknown_command", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_sw_unknown_command", "alarm_cpld_sw_unknown_command");
							}
							break;
								
							case 65533: //Przekroczony limit bufora odpowiedzi
							{
								etd.setAlarm("alarm_cpld_sw_exceeded_limit", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_sw_exceeded_limit", "alarm_cpld_sw_exceeded_limit");
							}
							break;
								
							case 65534: //Error zapisu do rejestrow
							{
								etd.setAlarm("alarm_cpld_sw_write_error", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_sw_write_error", "alarm_cpld_sw_write_error");
							}
							break;
								
							case 65535: //Nieznany Error
							{
								etd.setAlarm("alarm_cpld_sw_unknown_error", true);
								hactiveAlarms.putIfAbsent("alarm_cpld_sw_unknown_error", "alarm_cpld_sw_unknown_error");
							}
							break;
						}
					}
					break;
				}
			}
			catch(Exception e){}
		}
		
		etd.getDeviceAlarms();		
		// Clears each alarm this method can raise unless this reply reported it; with errorCount
		// 0, every one of them is set false.
		if(!hactiveAlarms.containsKey("alarm_reading_error_memory")) etd.setAlarm("alarm_reading_error_memory", false);
		if(!hactiveAlarms.containsKey("alarm_ram_uninitialized")) etd.setAlarm("alarm_ram_uninitialized", false);
		if(!hactiveAlarms.containsKey("alarm_ram_short_circuit_data")) etd.setAlarm("alarm_ram_short_circuit_data", false);
		if(!hactiveAlarms.containsKey("alarm_ram_short_circuit_address")) etd.setAlarm("alarm_ram_short_circuit_address", false);
		if(!hactiveAlarms.containsKey("alarm_flash_uninitialized")) etd.setAlarm("alarm_flash_uninitialized", false);
		if(!hactiveAlarms.containsKey("alarm_flash_lack_communication")) etd.setAlarm("alarm_flash_lack_communication", false);
		if(!hactiveAlarms.containsKey("alarm_flash_model_error")) etd.setAlarm("alarm_flash_model_error", false);
		if(!hactiveAlarms.containsKey("alarm_fram_uninitialized")) etd.setAlarm("alarm_fram_uninitialized", false);
		if(!hactiveAlarms.containsKey("alarm_fram_lack_communication")) etd.setAlarm("alarm_fram_lack_communication", false);
		if(!hactiveAlarms.containsKey("alarm_rtc_uninitialized")) etd.setAlarm("alarm_rtc_uninitialized", false);
		if(!hactiveAlarms.containsKey("alarm_rtc_lack_communication")) etd.setAlarm("alarm_rtc_lack_communication", false);
		if(!hactiveAlarms.containsKey("alarm_wiznet_uninitialized")) etd.setAlarm("alarm_wiznet_uninitialized", false);
		if(!hactiveAlarms.containsKey("alarm_wiznet_no_communication")) etd.setAlarm("alarm_wiznet_no_communication", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_hw_unknown_error")) etd.setAlarm("alarm_cpld_hw_unknown_error", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_hw_write_error")) etd.setAlarm("alarm_cpld_hw_write_error", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_hw_exceeded_limit")) etd.setAlarm("alarm_cpld_hw_exceeded_limit", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_hw_unknown_command")) etd.setAlarm("alarm_cpld_hw_unknown_command", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_hw_unknown_state")) etd.setAlarm("alarm_cpld_hw_unknown_state", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_hw_overflow")) etd.setAlarm("alarm_cpld_hw_overflow", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_hw_lack_buffer_space")) etd.setAlarm("alarm_cpld_hw_lack_buffer_space", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_sw_unknown_error")) etd.setAlarm("alarm_cpld_sw_unknown_error", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_sw_write_error")) etd.setAlarm("alarm_cpld_sw_write_error", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_sw_exceeded_limit")) etd.setAlarm("alarm_cpld_sw_exceeded_limit", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_sw_unknown_command")) etd.setAlarm("alarm_cpld_sw_unknown_command", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_sw_unknown_state")) etd.setAlarm("alarm_cpld_sw_unknown_state", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_sw_overflow")) etd.setAlarm("alarm_cpld_sw_overflow", false);
		if(!hactiveAlarms.containsKey("alarm_cpld_sw_lack_buffer_space")) etd.setAlarm("alarm_cpld_sw_lack_buffer_space", false);
		// alarm_lanes is never put into hactiveAlarms in this method, so each call sets it false.
		if(!hactiveAlarms.containsKey("alarm_lanes")) etd.setAlarm("alarm_lanes", false);
	}
	
	/**
	 * Reads one period of traffic counts and writes them into the Etd's lane, section and total
	 * records. After the serial-number check and the answer-code check (32 here), it skips a type
	 * byte, a flags byte and a measurement identifier, then reads a timestamp and the number of
	 * records. It then makes the lane and section lists match the configured lanes and sections,
	 * zeroes all figures, fills the lane figures from the records and derives unclassified counts.
	 * Shared then handles the sections and totals. Finally it computes heavy-truck share,
	 * overspeed count and maximum speed for every lane, every section and the total.
	 */
	public static void analyseReadCurrentTrafficDataPeriodResponse(Etd etd, SKP3_Message message) throws Exception
	{
		//Reset message properties
		message.reset();
				
		//Check data
		message.check();
		
		//Read serial number
		int serial = message.readShortHigh();

		//Compare serial number
		if(!etd.getDeviceInformation().serialNumber.equalsIgnoreCase("" + serial))
			throw new Exception(Shared.getMessage("Message serial number incorrect"));
		
		//Read code
		int commandCode = message.readByte();
		
		//Compare code
		if(commandCode != 32)
			throw new Exception(Shared.getMessage("Message answer code does not correspond to command"));
		
		//Read command type => Measured code
		message.readByte();
		
		//Flags
		message.readByte();
		
		//Measurement identifier
		message.readShortHigh();
		
		//Timestamp
		int ts = message.readIntHigh();
		// The timestamp arrives in seconds. Casting to long before multiplying by 1000 keeps large
		// values from overflowing int: 3,000,000 seconds gives 3,000,000,000 ms, which would not
		// fit in an int.
		long timestamp = ((long)ts) * 1000;
		
		//Id's
		int idsCount = message.readByte();		
		
		//Etd Status
		EtdStatus status = etd.getDeviceStatus();
		
		//Period
		status.period = etd.getDeviceInformation().period;
		
		//Device information
		EtdInformation information = etd.getDeviceInformation();
		
		//Update timestamp
		Device.getTimestamp(status.getMeasurementTimestamp());
		// The measurement time stored in the status comes from the device's reply, not from the
		// local clock.
		status.setMeasurementTimestamp(Device.getDate(timestamp));
		Shared.println(etd.information.name, "1.Timestamp Period: " + status.getMeasurementTimestamp());
		
		//Add lanes if need it
		if(status.llane.size() < information.lLane.size())
		{
			// New lanes are appended after the existing ones and take their numbers from the
			// configured lane at the same index, so status.llane ends up the same length as
			// information.lLane and in the same order.
			for(int i = status.llane.size(); i < information.lLane.size(); i ++)
			{
				EtdStatusLane laneStatus = new EtdStatusLane();
				laneStatus.number = information.lLane.get(i).number;
				// Both measurement counters are 1 for every lane in a period reply; the clearing
				// loop below sets the same values for lanes that already existed.
				laneStatus.totalMeasurements = 1;
				laneStatus.correctMeasurements = 1;
				laneStatus.lengths = new int [information.lLengthClassification.size()];
				laneStatus.speeds = new int [information.lSpeedClassification.size()];
				// speedxlength is indexed [speed class][length class]; for example, 17 speed
				// classes and 2 length classes give a 17 by 2 matrix.
				laneStatus.speedxlength = new int [information.lSpeedClassification.size()][information.lLengthClassification.size()];
				status.llane.add(laneStatus);
			}
		}
		//Remove extra lanes
		else if(status.llane.size() > information.lLane.size())
		{
			// Removes the last element until the sizes match; i only counts the removals, and the
			// index removed is always the current last one.
			for(int i = status.llane.size() - 1; i >= information.lLane.size(); i --)
		    {
		    	status.llane.remove(status.llane.size() - 1);
		    }
		}
		
		// Clear all measurements
		for (int i = 0; i < status.llane.size(); i++) 
		{
			// Every lane is zeroed, whether new or kept, so figures from the previous period never
			// carry over. This matters because the length identifiers below add to the existing
			// value rather than overwrite it. The matrix test comes before the lengths and speeds
			// resizes on purpose: run afterwards, both sizes would already match and a matrix with
			// the old dimensions would survive.
			EtdStatusLane laneStatus = status.llane.get(i);
			
			//Period data
			laneStatus.totalMeasurements = 1;
			laneStatus.correctMeasurements = 1;
			
			//Bidimensional [x] [y]
			if(laneStatus.lengths.length != information.lLengthClassification.size() || laneStatus.speeds.length != information.lSpeedClassification.size())
				laneStatus.speedxlength = new int[information.lSpeedClassification.size()] [information.lLengthClassification.size()];
			
			//Length classes
			if(laneStatus.lengths.length != information.lLengthClassification.size())
				laneStatus.lengths = new int[information.lLengthClassification.size()];
			
			//Speed classes
			if(laneStatus.speeds.length != information.lSpeedClassification.size())
				laneStatus.speeds = new int[information.lSpeedClassification.size()];
			
			//Lengths
			for (int j = 0; j < laneStatus.lengths.length; j++) 
			{
				// Arrays that keep their size are reused and zeroed in place rather than
				// reallocated.
				laneStatus.lengths[j] = 0;
			}
			
			//Speeds
			for (int j = 0; j < laneStatus.speeds.length; j++) 
			{
				laneStatus.speeds[j] = 0;
			}
			
			//Xy
			for (int j = 0; j < laneStatus.speedxlength.length; j++)
			{
				for (int k = 0; k < laneStatus.speedxlength[j].length; k++)
				{
					laneStatus.speedxlength[j][k] = 0;
				}
			}
			
			// Scalar figures are reset too; overspeedCars is not reset here, but it is set to 0
			// again just before it is summed below.
			laneStatus.counting = 0;
			laneStatus.unclassified = 0;
			laneStatus.occupancy = 0.0f;
			laneStatus.speed = 0.0;
			laneStatus.maxSpeed = 0.0;
			laneStatus.heavyTrucks = 0.0f;
		}
		
		//Add sections if need it
		if(status.lsection.size() < information.lSection.size())
		{
			// Sections follow the same add-or-trim rule as lanes, keyed on information.lSection.
			// Unlike new lanes, new sections leave their measurement counters as the EtdStatusLane
			// constructor sets them.
			for(int i = status.lsection.size(); i < information.lSection.size(); i ++)
			{
				EtdStatusLane sectionStatus = new EtdStatusLane();
				sectionStatus.number = information.lSection.get(i).number;
				sectionStatus.lengths = new int [information.lLengthClassification.size()];
				sectionStatus.speeds = new int [information.lSpeedClassification.size()];
				sectionStatus.speedxlength = new int [information.lSpeedClassification.size()][information.lLengthClassification.size()];
				status.lsection.add(sectionStatus);
			}
		}
		//Remove an extra section
		else if(status.lsection.size() > information.lSection.size())
		{
			for(int i = status.lsection.size() - 1; i >= information.lSection.size(); i --)
		    {
		    	status.lsection.remove(status.lsection.size() - 1);
		    }
		}
				
		//Clear all sections
		for (int i = 0; i < status.lsection.size(); i++) 
		{
			// Same clearing as for lanes, including the matrix test before the array resizes;
			// section measurement counters are not touched here.
			EtdStatusLane sectionStatus = status.lsection.get(i);
			
			//Bidimensional [x] [y]
			if(sectionStatus.lengths.length != information.lLengthClassification.size() || sectionStatus.speeds.length != information.lSpeedClassification.size())
				sectionStatus.speedxlength = new int[information.lSpeedClassification.size()] [information.lLengthClassification.size()];
			
			//Length classes
			if(sectionStatus.lengths.length != information.lLengthClassification.size())
				sectionStatus.lengths = new int[information.lLengthClassification.size()];
			
			//Speed classes
			if(sectionStatus.speeds.length != information.lSpeedClassification.size())
				sectionStatus.speeds = new int[information.lSpeedClassification.size()];
			
			//Lengths
			for (int j = 0; j < sectionStatus.lengths.length; j++) 
			{
				sectionStatus.lengths[j] = 0;
			}
			
			//Speeds
			for (int j = 0; j < sectionStatus.speeds.length; j++) 
			{
				sectionStatus.speeds[j] = 0;
			}
			
			//Xy
			for (int j = 0; j < sectionStatus.speedxlength.length; j++)
			{
				for (int k = 0; k < sectionStatus.speedxlength[j].length; k++)
				{
					sectionStatus.speedxlength[j][k] = 0;
				}
			}
			
			sectionStatus.counting = 0;
			sectionStatus.unclassified = 0;
			sectionStatus.occupancy = 0.0f;
			sectionStatus.speed = 0.0;
			sectionStatus.maxSpeed = 0.0;
			sectionStatus.heavyTrucks = 0.0f;
		}
		
		//Total road data
		status.total = new EtdStatusLane();
		// status.total is replaced by a new object on every call rather than cleared, so any
		// reference held to the previous total keeps the old figures.
		status.total.number = 0;
		// Both counters equal the number of configured lanes, for example 2 for a two-lane device.
		status.total.totalMeasurements = information.lLane.size();
		status.total.correctMeasurements = information.lLane.size();
		
		// The total's arrays are sized from the configured classes, the same way as the lanes, so
		// the truck, overspeed and max-speed rules below index them identically.
		status.total.lengths = new int[information.lLengthClassification.size()];
		status.total.speeds = new int[information.lSpeedClassification.size()];
		status.total.speedxlength = new int[information.lSpeedClassification.size()][information.lLengthClassification.size()];
				
		//Lengths
		for (int j = 0; j < status.total.lengths.length; j++) 
		{
			status.total.lengths[j] = 0;
		}
				
		//Speeds
		for (int j = 0; j < status.total.speeds.length; j++) 
		{
			status.total.speeds[j] = 0;
		}
		
		//Xy
		for (int j = 0; j < status.total.speedxlength.length; j++)
		{
			for (int k = 0; k < status.total.speedxlength[j].length; k++)
			{
				status.total.speedxlength[j][k] = 0;
			}
		}
		
		// maxSpeed and heavyTrucks are not set here, so they start from whatever the EtdStatusLane
		// constructor gives.
		status.total.counting = 0;
		status.total.unclassified = 0;
		status.total.occupancy = 0.0f;
		status.total.speed = 0.0;
		
		//Fill data
		Shared.println(etd.information.name, "2.Ids Count: " + idsCount);
		// Records are read strictly in sequence, so each record must be consumed in full
		// (identifier, one byte, one readShortHigh value) even when its identifier is not handled;
		// otherwise the next record would be misaligned.
		for (int i = 0; i < idsCount; i++)
		{
			// A fresh SKP3_TrafficData per record holds the decoded identifier, cfg and value.
			SKP3_TrafficData data = new SKP3_TrafficData();
			data.identifier = message.readShortHigh();
			
			// High nibble is the configuration, low nibble extends the value to 20 bits
			int aux = message.readByte();
			// Example: an aux byte of 0x25 followed by a value of 1000 gives cfg 2 and a value of
			// 1000 + (5 << 16) = 328680.
			data.cfg = ((aux >> 4) & 0xF);
			data.value = message.readShortHigh();
			data.value += ((aux & 0xF) << 16);
			
			// The reads above sit outside this try, so a failed read ends the method with an
			// exception. The try covers only the assignment. A missing lane (get(1) on a one-lane
			// device) or a class index beyond the speeds or lengths array throws there; that
			// record is dropped, and the next one is still read in step.
			try {
				// Each identifier maps to a lane (index 0 or 1) and a field; identifiers not
				// listed are consumed and ignored.
				switch(data.identifier)
				{
					//Total vehicles lane 1
					case 49:
					{
						// Counts and class values are cast to int, while the mean speeds in cases
						// 77 and 78 keep the double value.
						status.llane.get(0).counting = (int)data.getValue();
					}
					break;
						
					//Total vehicles lane 2
					case 51:
					{
						status.llane.get(1).counting = (int)data.getValue();	
					}
					break;
					
					//Vehicles speed lane 1
					case 77:
					{
						status.llane.get(0).speed = data.getValue();	
					}
					break;
					
					//Vehicles speed lane 2
					case 78:
					{
						status.llane.get(1).speed = data.getValue();	
					}
					break;
					
					//Speed class 1 lane 1
					case 330:
					{
						// Speed class slots are written by index and overwritten, so a repeated
						// identifier keeps only its last value. Class indices reach 16, so a
						// speeds array needs at least 17 entries for every case to land.
						status.llane.get(0).speeds[1] = (int)data.getValue();	
					}
					break;
					
					//Speed class 1 lane 2
					case 331:
					{
						status.llane.get(1).speeds[1] = (int)data.getValue();	
					}
					break;
					
					//Speed class 2 lane 1
					case 332:
					{
						status.llane.get(0).speeds[2] = (int)data.getValue();	
					}
					break;
					
					//Speed class 2 lane 2
					case 333:
					{
						status.llane.get(1).speeds[2] = (int)data.getValue();	
					}
					break;
					
					//Speed class 0 lane 1
					case 334:
					{
						status.llane.get(0).speeds[0] = (int)data.getValue();	
					}
					break;
					
					//Speed class 0 lane 2
					case 335:
					{
						status.llane.get(1).speeds[0] = (int)data.getValue();	
					}
					break;
					
					//Speed class 5 lane 1
					case 336:
					{
						status.llane.get(0).speeds[5] = (int)data.getValue();	
					}
					break;
					
					//Speed class 5 lane 2
					case 337:
					{
						status.llane.get(1).speeds[5] = (int)data.getValue();	
					}
					break;
					
					//Speed class 6 lane 1
					case 338:
					{
						status.llane.get(0).speeds[6] = (int)data.getValue();	
					}
					break;
					
					//Speed class 6 lane 2
					case 339:
					{
						status.llane.get(1).speeds[6] = (int)data.getValue();	
					}
					break;
					
					//Speed class 3 lane 1
					case 63:
					{
						status.llane.get(0).speeds[3] = (int)data.getValue();	
					}
					break;
					
					//Speed class 3 lane 2
					case 64:
					{
						status.llane.get(1).speeds[3] = (int)data.getValue();	
					}
					break;
					
					//Speed class 4 lane 1
					case 65:
					{
						status.llane.get(0).speeds[4] = (int)data.getValue();	
					}
					break;
					
					//Speed class 4 lane 2
					case 66:
					{
						status.llane.get(1).speeds[4] = (int)data.getValue();	
					}
					break;
					
					//Speed class 7 lane 1
					case 376:
					{
						status.llane.get(0).speeds[7] = (int)data.getValue();	
					}
					break;
					
					//Speed class 7 lane 2
					case 408:
					{
						status.llane.get(1).speeds[7] = (int)data.getValue();	
					}
					break;
					
					//Speed class 8 lane 1
					case 377:
					{
						status.llane.get(0).speeds[8] = (int)data.getValue();	
					}
					break;
					
					//Speed class 8 lane 2
					case 409:
					{
						status.llane.get(1).speeds[8] = (int)data.getValue();	
					}
					break;
					
					//Speed class 9 lane 1
					case 378:
					{
						status.llane.get(0).speeds[9] = (int)data.getValue();	
					}
					break;
					
					//Speed class 9 lane 2
					case 410:
					{
						status.llane.get(1).speeds[9] = (int)data.getValue();	
					}
					break;
					
					//Speed class 10 lane 1
					case 379:
					{
						status.llane.get(0).speeds[10] = (int)data.getValue();	
					}
					break;
					
					//Speed class 10 lane 2
					case 411:
					{
						status.llane.get(1).speeds[10] = (int)data.getValue();	
					}
					break;
					
					//Speed class 11 lane 1
					case 380:
					{
						status.llane.get(0).speeds[11] = (int)data.getValue();	
					}
					break;
					
					//Speed class 11 lane 2
					case 412:
					{
						status.llane.get(1).speeds[11] = (int)data.getValue();	
					}
					break;
					
					//Speed class 12 lane 1
					case 381:
					{
						status.llane.get(0).speeds[12] = (int)data.getValue();	
					}
					break;
					
					//Speed class 12 lane 2
					case 413:
					{
						status.llane.get(1).speeds[12] = (int)data.getValue();	
					}
					break;
					
					//Speed class 13 lane 1
					case 382:
					{
						status.llane.get(0).speeds[13] = (int)data.getValue();	
					}
					break;
					
					//Speed class 13 lane 2
					case 414:
					{
						status.llane.get(1).speeds[13] = (int)data.getValue();	
					}
					break;
					
					//Speed class 14 lane 1
					case 383:
					{
						status.llane.get(0).speeds[14] = (int)data.getValue();	
					}
					break;
					
					//Speed class 14 lane 2
					case 415:
					{
						status.llane.get(1).speeds[14] = (int)data.getValue();	
					}
					break;
					
					//Speed class 15 lane 1
					case 384:
					{
						status.llane.get(0).speeds[15] = (int)data.getValue();	
					}
					break;
					
					//Speed class 15 lane 2
					case 416:
					{
						status.llane.get(1).speeds[15] = (int)data.getValue();	
					}
					break;
					
					//Speed class 16 lane 1
					case 385:
					{
						status.llane.get(0).speeds[16] = (int)data.getValue();	
					}
					break;
					
					//Speed class 16 lane 2
					case 417:
					{
						status.llane.get(1).speeds[16] = (int)data.getValue();	
					}
					break;
					
					//Total vehicles length 1 lane 1
					case 7:
					{
						// Length classes add to the current value instead of overwriting it,
						// because two identifiers feed the same slot: 7 and 195 both add into lane
						// 0 class 0, and 9 and 515 both add into lane 1 class 0. For example, 40
						// from identifier 7 and 10 from identifier 195 give lengths[0] = 50.
						status.llane.get(0).lengths[0] = status.llane.get(0).lengths[0] + (int)data.getValue();	
					}
					break;
						
					//Total vehicles length 1 lane 2
					case 9:
					{
						status.llane.get(1).lengths[0] = status.llane.get(1).lengths[0] + (int)data.getValue();
					}
					break;
					
					//Total vehicles length 1 lane 1
					case 195:
					{
						// Identifiers 195 and 196 fill length classes 0 and 1 of lane 0, and 515
						// and 516 do the same for lane 1; a lengths array needs at least 2 entries
						// for these to land.
						status.llane.get(0).lengths[0] = status.llane.get(0).lengths[0] + (int)data.getValue();	
					}
					break;
					
					//Total vehicles length 2 lane 1
					case 196:
					{
						status.llane.get(0).lengths[1] = status.llane.get(0).lengths[1] + (int)data.getValue();	
					}
					break;
					
					//Total vehicles length 1 lane 2
					case 515:
					{
						status.llane.get(1).lengths[0] = status.llane.get(1).lengths[0] + (int)data.getValue();	
					}
					break;
					
					//Total vehicles length 2 lane 2
					case 516:
					{
						status.llane.get(1).lengths[1] = status.llane.get(1).lengths[1] + (int)data.getValue();	
					}
					break;
				}
			} catch (Exception e) {}
		}
		
		//Unclassified vehicles
		try 
		{
			// Unclassified is the lane count minus the sum of its length classes, floored at 0.
			// Counting 100 with lengths [60, 30] gives 10; counting 50 with lengths summing to 60
			// gives 0.
			for(EtdStatusLane laneStatus : status.llane)
			{
				int classified = 0;
				for(int i = 0; i < laneStatus.lengths.length; i ++)
				{
					classified += laneStatus.lengths[i];
				}
				
				laneStatus.unclassified = laneStatus.counting - classified;
				if(laneStatus.unclassified < 0) laneStatus.unclassified = 0;
			}
		}
		catch (Exception e) {}
		
		//Sections data 
		Shared.setSectionsData(etd);
		
		//Total data
		Shared.setTotalData(etd);
	
		//Speed limit
		int speedLimit = etd.getDeviceInformation().speedLimit;
		// A configured limit of 0 or less falls back to the fixed table in getSpeedLimit, keyed by
		// the device identifier.
		if(speedLimit <= 0)
			speedLimit = getSpeedLimit(etd.getIdentifier());
		
		//Lanes
		for(int l = 0; l < status.llane.size(); l ++)
		{
			// The section and total loops below apply the same rules; each record is worked out
			// from its own counting, lengths and speeds.
			EtdStatusLane laneStatus = status.llane.get(l);
			
			//Total trucks
			int totalTrucksLane = 0;
			int totalVehiclesLane = laneStatus.counting;
			// Which length classes count as trucks depends on how many classes there are. With 2
			// or fewer, only class 1 counts; with 7 or more, classes 3, 4 and 5 count; with 3 to
			// 6, none do, so heavyTrucks then comes out as 0.
			for(int j = 0; j < laneStatus.lengths.length; j ++)
			{
				//Segment classification
				if(laneStatus.lengths.length <= 2)
				{
					if(j == 1)
						totalTrucksLane += laneStatus.lengths[j];
				}
				else if(laneStatus.lengths.length >= 7)
				{
					if(j == 3 || j == 4 || j == 5)
						totalTrucksLane += laneStatus.lengths[j];
				}
			}
			
			//Overspeed and max speed
			laneStatus.overspeedCars = 0;
			// The loop goes through the classes in ascending index and overwrites maxSpeed at each
			// non-empty class. maxSpeed therefore ends as the midpoint of the highest-index class
			// with any vehicles, for example 100 for a class from 90 to 110. If no class has
			// vehicles, it keeps the 0 set during clearing.
			for(int k = 0; k < laneStatus.speeds.length; k ++)
			{
				if(laneStatus.speeds[k] > 0)
				{
					laneStatus.maxSpeed = ((double)etd.getDeviceInformation().lSpeedClassification.get(k).upperLimit + (double)etd.getDeviceInformation().lSpeedClassification.get(k).lowerLimit) / 2.0;
					
					// A class counts as overspeed when its lower limit is at or above speedLimit:
					// with a limit of 70, a class from 70 to 80 counts and a class from 60 to 70
					// does not.
					if(etd.getDeviceInformation().lSpeedClassification.get(k).lowerLimit >= speedLimit)
						laneStatus.overspeedCars += laneStatus.speeds[k];
				}
			}
			
			//Heavy trucks
			if(totalVehiclesLane > 0)
			{
				// heavyTrucks is a percentage truncated, not rounded, to two decimals: 7 trucks
				// out of 30 vehicles gives 23.333..., then 2333, then 23.33. With no vehicles the
				// division is skipped and the cleared 0 stays.
				laneStatus.heavyTrucks = (float)totalTrucksLane / (float)totalVehiclesLane * 100.0f;
				int heavyTrucks = (int)(laneStatus.heavyTrucks * 100.0f);
				laneStatus.heavyTrucks = (float)heavyTrucks / 100.0f;
			}
			
			//Max speed
			if(laneStatus.maxSpeed > 0.0)
			{
				// Truncated to two decimals the same way; a midpoint such as 97.5 stays 97.5,
				// since 9750 / 100.0 = 97.5.
				int maxSpeed = (int)(laneStatus.maxSpeed * 100.0);
				
				laneStatus.maxSpeed = (double)maxSpeed / 100.0;
			}
		}
		
		//Sections
		for(int s = 0; s < status.lsection.size(); s ++)
		{
			// Sections use the same truck, overspeed, heavy-truck and max-speed rules as lanes,
			// applied to whatever Shared.setSectionsData left in each section.
			EtdStatusLane sectionStatus = status.lsection.get(s);
			
			//Total trucks
			int totalTrucksLane = 0;
			int totalVehiclesLane = sectionStatus.counting;
			for(int j = 0; j < sectionStatus.lengths.length; j ++)
			{
				//Segment classification
				if(sectionStatus.lengths.length <= 2)
				{
					if(j == 1)
						totalTrucksLane += sectionStatus.lengths[j];
				}
				else if(sectionStatus.lengths.length >= 7)
				{
					if(j == 3 || j == 4 || j == 5)
						totalTrucksLane += sectionStatus.lengths[j];
				}
			}
			
			//Overspeed and max speed
			sectionStatus.overspeedCars = 0;
			for(int k = 0; k < sectionStatus.speeds.length; k ++)
			{
				if(sectionStatus.speeds[k] > 0)
				{
					sectionStatus.maxSpeed = ((double)etd.getDeviceInformation().lSpeedClassification.get(k).upperLimit + (double)etd.getDeviceInformation().lSpeedClassification.get(k).lowerLimit) / 2.0;
					
					if(etd.getDeviceInformation().lSpeedClassification.get(k).lowerLimit >= speedLimit)
						sectionStatus.overspeedCars += sectionStatus.speeds[k];
				}
			}
			
			//Heavy trucks
			if(totalVehiclesLane > 0)
			{
				sectionStatus.heavyTrucks = (float)totalTrucksLane / (float)totalVehiclesLane * 100.0f;
				int heavyTrucks = (int)(sectionStatus.heavyTrucks * 100.0f);
				sectionStatus.heavyTrucks = (float)heavyTrucks / 100.0f;
			}
			
			//Max speed
			if(sectionStatus.maxSpeed > 0.0)
			{
				int maxSpeed = (int)(sectionStatus.maxSpeed * 100.0);
				
				sectionStatus.maxSpeed = (double)maxSpeed / 100.0;
			}
		}
		
		//Total road data
		EtdStatusLane totalStatus = status.total;
		
		//Total trucks
		int totalTrucksLane = 0;
		// The total record goes through the same steps. Because it is a fresh object, its maxSpeed
		// stays at its initial value unless some speed class holds vehicles.
		int totalVehiclesLane = totalStatus.counting;
		for(int j = 0; j < totalStatus.lengths.length; j ++)
		{
			//Segment classification
			if(totalStatus.lengths.length <= 2)
			{
				if(j == 1)
					totalTrucksLane += totalStatus.lengths[j];
			}
			else if(totalStatus.lengths.length >= 7)
			{
				if(j == 3 || j == 4 || j == 5)
					totalTrucksLane += totalStatus.lengths[j];
			}
		}
		
		//Overspeed and max speed
		totalStatus.overspeedCars = 0;
		for(int k = 0; k < totalStatus.speeds.length; k ++)
		{
			if(totalStatus.speeds[k] > 0)
			{
				totalStatus.maxSpeed = ((double)etd.getDeviceInformation().lSpeedClassification.get(k).upperLimit + (double)etd.getDeviceInformation().lSpeedClassification.get(k).lowerLimit) / 2.0;
				
				if(etd.getDeviceInformation().lSpeedClassification.get(k).lowerLimit >= speedLimit)
					totalStatus.overspeedCars += totalStatus.speeds[k];
			}
		}
		
		//Heavy trucks
		if(totalVehiclesLane > 0)
		{
			totalStatus.heavyTrucks = (float)totalTrucksLane / (float)totalVehiclesLane * 100.0f;
			int heavyTrucks = (int)(totalStatus.heavyTrucks * 100.0f);
			totalStatus.heavyTrucks = (float)heavyTrucks / 100.0f;
		}
		
		//Max speed
		if(totalStatus.maxSpeed > 0.0)
		{
			int maxSpeed = (int)(totalStatus.maxSpeed * 100.0);
			
			totalStatus.maxSpeed = (double)maxSpeed / 100.0;
		}
	}
	
	/**
	 * Looks up a fixed speed limit by device identifier, compared case-insensitively. Identifiers
	 * with non-ASCII letters are written with Unicode escapes. Any identifier not in the list gets
	 * 70.
	 */
	private static int getSpeedLimit(String etdIdentifier)
	{
		try 
		{
			if(etdIdentifier.equalsIgnoreCase("etd-krzewica-1")) return 90;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-terespol-1")) return 90;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-w\u00f3lkaokopska-1")) return 70;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-\u017cyrzyn-1")) return 70;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-piaski-1")) return 50;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-\u0142opienniknadrzeczny-1")) return 50;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-izbica-1")) return 50;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-\u0142abuniereforma-1")) return 50;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-polan\u00f3wka-1")) return 50;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-hrebenne-1")) return 70;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-mi\u0119dzyrzecpodlaski-1")) return 100;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-radzy\u0144podlaski-1")) return 90;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-sobieszyn-1")) return 70;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-annopol-1")) return 70;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-szczebrzeszyn-1")) return 70;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-mi\u0105czyn-1")) return 70;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-\u0142\u0119czna-1")) return 70;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-w\u0142odawa-1")) return 50;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-wisznice-1")) return 70;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-s\u0142awatycze-1")) return 50;
			
			else if(etdIdentifier.equalsIgnoreCase("etd-staraprawda-1")) return 60;
			
			// Reached when no identifier in the list matched.
			return 70;
		}
		catch (Exception e)
		{
			// A null identifier throws on the first comparison; the stack trace is printed and the
			// method falls through to the same default of 70.
			e.printStackTrace();
		}
		
		return 70;
	}
}
