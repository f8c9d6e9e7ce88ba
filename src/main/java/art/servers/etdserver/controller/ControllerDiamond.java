/*
 * Polls a traffic counter over a TCP socket on its own thread and publishes the results into the
 * shared device model. Each cycle of run opens a socket, and update then runs a fixed session on a
 * serialized clone of the device. The session resets the link, connects, sends the password,
 * starts collecting, reads the length bins and builds the speed bins locally. It then downloads
 * the open data file packet by packet, checks the counter clock and disconnects. Every exchange
 * goes through read, which sends a command and treats the socket read timeout as the end of the
 * reply frame. The socket fields, connected, firstTime and the inherited error counter are shared
 * state that only this thread touches.
 */
package art.servers.etdserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdInformation;
import art.library.model.devices.etd.information.EtdClassification;
import art.library.model.transactions.traces.Trace;
import art.servers.etdserver.Shared;
import art.servers.etdserver.protocols.diamond.Diamond_Message;
import art.servers.etdserver.protocols.diamond.Diamond_ProtocolAnalyser;
import art.servers.etdserver.protocols.diamond.Diamond_ProtocolConstructor;
import art.servers.etdserver.protocols.diamond.configuration.DIAMOND_LengthBinnedData;
import art.servers.etdserver.protocols.diamond.configuration.DIAMOND_SpeedBinnedData;
import art.servers.etdserver.protocols.diamond.file.DIAMOND_File;
import art.servers.etdserver.protocols.diamond.files.DIAMOND_Directory;
import art.servers.etdserver.protocols.diamond.files.DIAMOND_Subdirectory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class ControllerDiamond extends ControllerEtd {

	private SimpleDateFormat sdh = new SimpleDateFormat("HH:mm");

	/**
	 * True only between a successful connect and the next disconnect; run reconnects whenever it
	 * is false.
	 */
	private boolean connected = false;
	private Socket socket = null;
	private InputStream is = null;
	private OutputStream os = null;

	private long lastTimestamp = 0;
	/**
	 * connect logs the connection details only while this is not 1, then sets it to 1.
	 */
	private int status = 3;

	/**
	 * Forces the first offline or online log line even when the alarm state has not changed;
	 * update and online both clear it.
	 */
	private boolean firstTime = true;

	private long lastOffline = System.currentTimeMillis();

	public ControllerDiamond(Etd etd) {
		super(etd);
		device = etd;
		// The name is also the thread name, so traces from this controller carry the device name.
		name = Shared.getMessage("Controller etd") + " "
				+ etd.information.name;
		super.setName(name);
	}

	@Override
	public void run() {

		art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name,
				art.servers.Shared.getMessage("Starting"), art.servers.Shared.getMessage("Success")), true);
		// Setting status to 1 here means connect treats the controller as already reported.
		status = 1;
		while (!(this.isInterrupted()) && !(this.exit)) {
			long startTimestamp = System.currentTimeMillis();

			try {

				if (art.servers.Shared.isServerEnabled()) {
					if (!connected)
						connect();
					// update disconnects in its finally block, so the next cycle sees connected
					// false and opens a fresh socket.
					update();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (startTimestamp > System.currentTimeMillis())
				startTimestamp = System.currentTimeMillis(); // system clock went backwards

			// polling is in seconds and the window starts before update, so the 15 s pause and the
			// session count against it. For example, with polling 60 and a 20 s session, the wait
			// below lasts about 40 s; a session longer than the window means no wait at all.
			long stopTimestamp = startTimestamp + device.getDeviceInformation().polling
					* 1000;
			// The wait uses 50 ms steps so a set exit flag ends it within one step.
			while ((System.currentTimeMillis() < stopTimestamp)
					&& !(this.exit))
				try {
					this.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt is kept and ends the wait, so the loop ends
					Thread.currentThread().interrupt();
					break;
				}

			// A device removed from the model stops the thread after the current cycle.
			if (!art.servers.Shared.model.existsDevice(device.getIdentifier())) {
				art.servers.Shared.println(name,
						art.servers.Shared.getMessage("Device no longer exists"));
				exit = true;
			}
		}

		art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name,
				art.servers.Shared.getMessage("Finishing"), art.servers.Shared.getMessage("Success")), true);
	}

	private void update() throws Exception {

		// All changes go to this clone and reach the model only through updateDevice(device,
		// etdclone) in offline, online or the analyser calls.
		Etd etdclone = Serialization
				.clone(device);

		try {

			// A fixed 15 s pause runs before every session; an interrupt here throws and is
			// handled as a failed cycle.
			this.sleep(15 * 1000);

			EtdInformation etdInformation = etdclone.getDeviceInformation();
			// Ends any session the counter may still hold from an earlier cycle before a new one
			// starts.
			disconnectCounter();
			connectCounter(etdclone);
			sendPassword(etdInformation.connection.password);
			startCollecting(etdclone);
			DIAMOND_LengthBinnedData lengthBinnedData = getLengthBinTable(etdclone);
			DIAMOND_SpeedBinnedData speedBinnedData = getSpeedBinTable(etdclone);
			// The bin tables must be read before the file download because the analyser needs both
			// to decode the file content.
			retrieveFileOpenData(etdclone, lengthBinnedData, speedBinnedData);
			checkDatetime(etdclone);

			disconnectCounter();

		} catch (Exception exception) {

			// An error is only logged when the clone is not yet offline, or on the first cycle, so
			// a dead counter does not log every cycle.
			if (etdclone.alarms.alarm_offline <= 0 || firstTime) {

				firstTime = false;
				art.servers.Shared.println(name, exception);

			}

			offline(etdclone);

		} finally {
			try {
				disconnect();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * errorsNumber and maxErrorsNumber come from the superclass; the count only returns to 0 in
	 * online. For example, with a maximum of 3, the third consecutive failure returns true.
	 */
	private boolean isError() {

		errorsNumber++;
		if (errorsNumber >= maxErrorsNumber)
			return true;
		return false;
	}

	private void offline(Etd etdclone) throws Exception {

		System.out.println(device.getIdentifier() + " 1.Offline "
				+ device.getAlarm("alarm_offline") + " - "
				+ device.getDeviceStatus().status);

		// An online device is only marked offline after enough consecutive failures, unless it is
		// already offline or its status is one of 4, 5, 6 or 8.
		if (isError()
				|| device.getAlarm("alarm_offline") > 0
				|| device.getDeviceStatus().status == 5
				|| device.getDeviceStatus().status == 8
				|| device.getDeviceStatus().status == 6
				|| device.getDeviceStatus().status == 4) {
			// Other alarms are cleared only on the change into offline, so an already offline
			// device keeps its alarm set.
			if (etdclone.getAlarm("alarm_offline") <= 0)
				etdclone.getDeviceAlarms().clear();
			etdclone.setAlarm("alarm_offline", true);

			System.out.println(device.getIdentifier() + " 2.Offline "
					+ etdclone.getAlarm("alarm_offline") + " - "
					+ etdclone.getDeviceStatus().status);

			Shared.model.updateDevice(device, etdclone);

			System.out.println(device.getIdentifier() + " 3.Offline "
					+ device.getAlarm("alarm_offline") + " - "
					+ device.getDeviceStatus().status);
		}
	}

	/**
	 * Resets the failure count, clears the offline and invalid alarms on the clone and publishes
	 * it, logging only on a change from offline or on the first call.
	 */
	private void online(Etd etdclone) throws Exception {

		errorsNumber = 0;

		if (etdclone.alarms.alarm_offline > 0 || firstTime) {
			firstTime = false;
			String message = art.servers.Shared.getMessage("Etd online");
			art.servers.Shared.println(name, message);
		}

		System.out.println(device.getIdentifier() + " 1.Online "
				+ device.getAlarm("alarm_offline") + " - "
				+ device.getDeviceStatus().status);

		etdclone.setAlarm("alarm_offline", false);
		etdclone.setAlarm("alarm_invalid", false);

		System.out.println(device.getIdentifier() + " 2.Online "
				+ etdclone.getAlarm("alarm_offline") + " - "
				+ etdclone.getDeviceStatus().status);

		Shared.model.updateDevice(device, etdclone);

		System.out.println(device.getIdentifier() + " 3.Online "
				+ device.getAlarm("alarm_offline") + " - "
				+ device.getDeviceStatus().status);
	}

	private void connectCounter(Etd etdclone) throws Exception {
		byte[] command = Diamond_ProtocolConstructor
				.connectCounter();
		// No error check is made here; the reply is only used to read the firmware version, and a
		// parse failure is ignored.
		Diamond_Message response = read(command);

		try {
			updateVersion(etdclone, response.getResponseString());
		} catch (Exception exception) {
		}
	}

	/**
	 * Sends three end-of-session commands, each in its own try, so a failed one does not stop the
	 * rest; the counter may have no open session at all.
	 */
	private void disconnectCounter() {
		try {
			byte[] command = Diamond_ProtocolConstructor
					.disconnectCounter();
			read(command);
		} catch (Exception exception) {
		}

		try {
			byte[] command = Diamond_ProtocolConstructor.XMODEMEND();
			read(command);
		} catch (Exception exception) {
		}

		try {
			byte[] command = Diamond_ProtocolConstructor.CR();
			read(command);
		} catch (Exception exception) {
		}

	}

	private void sendPassword(String password) throws Exception {
		byte[] command = Diamond_ProtocolConstructor
				.sendPasswordCounter(password);
		Diamond_Message response = read(command);
		// Any failed check throws out to update, which reports the cycle as offline.
		response.checkError();
		Diamond_ProtocolAnalyser
				.analyseSendPasswordResponse(response);
	}

	private DIAMOND_LengthBinnedData getLengthBinTable(
			Etd etdclone) throws Exception {

		byte[] command = Diamond_ProtocolConstructor
				.getLengthBinTable();
		Diamond_Message response = read(command);
		response.checkError();
		// checkCommand compares the reply text with the command sent; the data bytes are then
		// wrapped with the command in a new message for parsing.
		response.checkCommand(response.getResponseString().getBytes(), command);

		Diamond_Message message = new Diamond_Message();
		message.setData(response.getDataByte(), command);

		// The parse depends on firmwareVersion, which updateVersion fills from the connect reply.
		DIAMOND_LengthBinnedData lengthBinnedData = Diamond_ProtocolAnalyser
				.analyseGetLengthBinTableResponse(
						etdclone.getDeviceInformation().firmwareVersion,
						message);
		return lengthBinnedData;
	}

	private DIAMOND_SpeedBinnedData getSpeedBinTable(
			Etd etdclone) throws Exception {

		byte[] command = Diamond_ProtocolConstructor
				.getSpeedBinTable();
		Diamond_Message response = read(command);
		response.checkError();
		// The reply is still read and checked, so a failing counter aborts the session here even
		// though its bin data is not used.
		response.checkCommand(response.getResponseString().getBytes(), command);

		Diamond_Message message = new Diamond_Message();
		message.setData(response.getDataByte(), command);

		// The speed bins are built locally instead of parsed from the response
		DIAMOND_SpeedBinnedData speedBinnedData = createSpeedBinTable();

		EtdInformation etdInformation = etdclone
				.getDeviceInformation();

		// The list is rebuilt on each cycle so bins from earlier cycles do not pile up.
		etdInformation.lSpeedClassification.clear();
		for (int i = 0; i < speedBinnedData.numberOfBins; i++) {
			// Bin limits are tenths of km/h, so 505 becomes 50.5 km/h; classification identifiers
			// start at 1.
			float minSpeed = speedBinnedData.bins[i].minSpeed / 10.0F;
			float maxSpeed = speedBinnedData.bins[i].maxSpeed / 10.0F;

			EtdClassification classification = new EtdClassification();
			classification.identifier = i + 1;
			classification.description = "" + minSpeed + Shared.getMessage(" km/h")
					+ " - " + maxSpeed + Shared.getMessage(" km/h");
			classification.lowerLimit = minSpeed;
			classification.upperLimit = maxSpeed;
			etdInformation.lSpeedClassification.add(classification);
		}

		return speedBinnedData;
	}

	private DIAMOND_Directory getFilesDirectory(Etd etdclone)
			throws Exception {
		byte[] command = Diamond_ProtocolConstructor
				.getFilesDirectory();
		Diamond_Message response = read(command);
		response.checkError();
		response.checkCommand(response.getResponseString().getBytes(), command);

		Diamond_Message message = new Diamond_Message();
		message.setData(response.getDataByte(), command);
		// The directory is parsed against the clone, not the published device.
		DIAMOND_Directory directory = Diamond_ProtocolAnalyser
				.analyseGetFilesDirectoryResponse(etdclone,
						message);
		return directory;
	}

	/**
	 * Failures are ignored so the session continues even if the counter refuses the command.
	 */
	private void startCollecting(Etd etdclone) {

		try {
			byte[] command = Diamond_ProtocolConstructor
					.startCollecting();
			Diamond_Message response = read(command);
			response.checkError();
			response.checkCommand(response.getResponseString().getBytes(),
					command);
		} catch (Exception ex) {
		}
	}

	private void stopCollecting() {

		try {
			byte[] command = Diamond_ProtocolConstructor
					.stopCollecting();
			Diamond_Message response = read(command);
			response.checkError();
			response.checkCommand(response.getResponseString().getBytes(),
					command);
		} catch (Exception ex) {
		}
	}

	private void checkDatetime(Etd etdclone) {

		try {
			byte[] command = Diamond_ProtocolConstructor
					.getSystemStatusCounter();
			Diamond_Message response = read(command);
			// The server time is taken right after the reply arrives, so the comparison below does
			// not include the network wait.
			long timestamp = System.currentTimeMillis();
			response.checkError();
			response.checkCommand(response.getResponseString().getBytes(),
					command);

			Diamond_Message message = new Diamond_Message();
			message.setData(response.getDataByte(), command);

			long timeDifference = 0;
			long currenttime = 0;
			boolean collecting = false;
			// Firmware whose version text contains "5." carries an extra Read Page field and an
			// extra 4-byte field before the clock, so the two branches skip different prefixes.
			if (etdclone.getDeviceInformation().firmwareVersion.indexOf("5.") > -1) {

				message.get6X(); // Last Free Pages
				message.get2X(); // Posición Lectura
				message.get2X(); // Posición Escritura
				message.get2X(); // Read Page
				message.get4X(); // Tiempo de garantía desconexión ETD (ms)
				message.get4X(); // Tiempo de muestreo (cada cuantos ms se hace
									// muestreo)
				message.get4X(); // Tiempo máximo de toma de datos (garantizando
									// memoria para esos datos)
				message.get6X(); // Tiempo desde el sistema en el momento de
									// inicio de la recolección
				message.get6X(); // Tiempo desde el sistema en el momento del
									// último data send
				message.get1X(); // 1 = No hay línea; 2 = Hay línea
				// The second one-digit field equal to 1 marks that the counter is collecting,
				// which decides below whether collection is stopped before the clock is set.
				collecting = (message.get1X() == 1);

				int hour = message.get2X(); // Hora
				int minute = message.get2X(); // Minuto
				int seconds = message.get2X(); // Seconds
				int mseconds = message.get2X(); // mseconds

				int month = message.get2X(); // Mes
				int date = message.get2X(); // Día
				int year = message.get2X(); // Año
				message.get2X(); // Día de la semana

				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, seconds);
				calendar.set(Calendar.MILLISECOND, mseconds);
				// The counter sends a two-digit year and a one-based month, while Calendar months
				// start at 0. The other fields come from the local Calendar instance, including
				// its time zone.
				calendar.set(Calendar.YEAR, year + 2000);
				calendar.set(Calendar.MONTH, month - 1);
				calendar.set(Calendar.DATE, date);

				currenttime = calendar.getTimeInMillis();
				timeDifference = Math.abs(currenttime - timestamp);

			} else {
				message.get6X(); // Last Free Pages
				message.get2X(); // Posición Lectura
				message.get2X(); // Posición Escritura
				message.get4X(); // Tiempo de garantía desconexión ETD (ms)
				message.get4X(); // Tiempo de muestreo (cada cuantos ms se hace
									// muestreo)
				message.get6X(); // Tiempo desde el sistema en el momento de
									// inicio de la recolección
				message.get6X(); // Tiempo desde el sistema en el momento del
									// último data send
				message.get1X(); // 1 = No hay línea; 2 = Hay línea
				collecting = (message.get1X() == 1);

				int hour = message.get2X(); // Hora
				int minute = message.get2X(); // Minuto
				int seconds = message.get2X(); // Seconds
				int mseconds = message.get2X(); // mseconds

				int month = message.get2X(); // Mes
				int date = message.get2X(); // Día
				int year = message.get2X(); // Año
				message.get2X(); // Día de la semana

				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, seconds);
				calendar.set(Calendar.MILLISECOND, mseconds);
				calendar.set(Calendar.YEAR, year + 2000);
				calendar.set(Calendar.MONTH, month - 1);
				calendar.set(Calendar.DATE, date);

				currenttime = calendar.getTimeInMillis();
				timeDifference = Math.abs(currenttime - timestamp);

			}

			// A gap of one minute or more resets the counter clock. For example, counter 12:00:30
			// against server 12:01:45 gives 75000 ms, which triggers the update.
			if (timeDifference >= 60000) {
				Shared.println(device.information.name,
						("Datetime incorrect: " + new Date(timestamp)
								.toString() + " - "
								+ new Date(currenttime).toString() + " - DIF: "
								+ timeDifference + " - Collecting?: " + collecting));
				
				if(collecting)
					stopCollecting();
				
				updateDatetimeCounter();
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * A failure here is only logged, so a clock that cannot be set does not mark the device
	 * offline.
	 */
	private void updateDatetimeCounter() {
		try {
			byte[] command = Diamond_ProtocolConstructor
					.sendDatetimeCounter();
			Diamond_Message response = read(command);
			response.checkError();
			response.checkCommand(response.getResponseString().getBytes(),
					command);
			Shared.println(device.information.name,
					("Datetime updated OK"));
		} catch (Exception e) {
			e.printStackTrace();
			Shared.println(device.information.name, e);

		}
	}

	private void retrieveFilesDirectoryOld(Etd etdclone,
			DIAMOND_Directory directory,
			DIAMOND_LengthBinnedData lengthBinnedData,
			DIAMOND_SpeedBinnedData speedBinnedData) throws Exception {

		// A failure on one subdirectory is printed and the loop moves on to the next.
		for (int i = 0; i < directory.subdirectorios.length; i++) {
			try {
				DIAMOND_Subdirectory subdirectory = directory.subdirectorios[i];
				retrieveFileDataOld(etdclone, subdirectory.number, lengthBinnedData,
						speedBinnedData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unused")
	private void retrieveFileDataOld(Etd etdclone,
			int number, DIAMOND_LengthBinnedData lengthBinnedData,
			DIAMOND_SpeedBinnedData speedBinnedData) throws Exception {

		byte[] command = Diamond_ProtocolConstructor
				.retrieveFileData(number);
		Diamond_Message response = read(command);
		response.checkError();
		response.checkCommand(response.getResponseString().getBytes(), command);

		Diamond_Message message = new Diamond_Message();
		message.setData(response.getDataByte(), command);
		// The file length comes first in the reply and decides when the packet loop below stops.
		int filelen = message.get6X();
		command = Diamond_ProtocolConstructor.NACK();
		byte[] ack = Diamond_ProtocolConstructor.ACK();
		byte[] xmodemEnd = Diamond_ProtocolConstructor.XMODEMEND();
		int downloaded = 0;
		int packetLen = 132;
		// The buffer starts at one packet, or smaller for short files, and growBuffer enlarges it
		// as data arrives.
		int[] filecontent = new int[Math.min(filelen, packetLen)];

		// The first NACK asks the counter to start sending packets.
		Diamond_Message pck = read(command);

		do {

			if (pck.length() == packetLen) {
				int chunk = Math.min(pck.length() - 4, filelen - downloaded);
				filecontent = growBuffer(filecontent, downloaded + chunk, filelen);
				System.arraycopy(pck.getDataInt(), 3, filecontent, downloaded,
						chunk);
				downloaded += chunk;
				if (downloaded < filelen)
					pck = read(ack);
			} else
				pck = read(command);
		} while (downloaded < filelen);
		read(xmodemEnd);

		DIAMOND_File file = new DIAMOND_File(filecontent);
		Diamond_ProtocolAnalyser.analyseRetrieveFileDataContent(
				device,
				etdclone, file, lengthBinnedData, speedBinnedData);
	}

	/**
	 * Downloads the file that is still open on the counter, passes it to the analyser and, at
	 * minute 00 only, deletes the files on the counter. Any error in the transfer marks the clone
	 * offline here and is not rethrown, so update still runs checkDatetime.
	 */
	private void retrieveFileOpenData(Etd etdclone,
			DIAMOND_LengthBinnedData lengthBinnedData,
			DIAMOND_SpeedBinnedData speedBinnedData) throws Exception {

		long millis = System.currentTimeMillis();

		try {

			byte[] command = Diamond_ProtocolConstructor
					.retrieveFileOpenData();
			Diamond_Message response = read(command);
			response.checkError();
			response.checkCommand(response.getResponseString().getBytes(),
					command);

			Diamond_Message message = new Diamond_Message();
			message.setData(response.getDataByte(), command);
			int filelen = message.get6X();
			
			Shared.println(device.information.name, "File len: " + filelen);
			
			command = Diamond_ProtocolConstructor.NACK();
			byte[] ack = Diamond_ProtocolConstructor.ACK();
			byte[] xmodemEnd = Diamond_ProtocolConstructor.XMODEMEND();
			int downloaded = 0;
			int packetLen = 132;
			// The buffer starts at one packet, or smaller for short files, and grows as data
			// arrives.
			int[] filecontent = new int[Math.min(filelen, packetLen)];

			// The first NACK asks the counter to start sending packets.
			Diamond_Message pck = read(command);

			do {

				// Only a full 132-byte packet is accepted: 3 header bytes, 128 data bytes and one
				// trailing byte. Any other length is asked for again with NACK. For example,
				// filelen 300 takes chunks of 128, 128 and 44, and the buffer grows 132, 264, 300.
				if (pck.length() == packetLen) {
					int chunk = Math.min(pck.length() - 4,
							filelen - downloaded);
					filecontent = growBuffer(filecontent, downloaded + chunk,
							filelen);
					System.arraycopy(pck.getDataInt(), 3, filecontent,
							downloaded, chunk);
					downloaded += chunk;
					// No ACK is sent after the last chunk; the loop ends and XMODEMEND closes the
					// transfer. With filelen 0 the loop runs once, copies nothing and stops.
					if (downloaded < filelen)
						pck = read(ack);
				} else
					pck = read(command);

			} while (downloaded < filelen);

			read(xmodemEnd);
			
			Shared.println(device.information.name, "1.END DOWNLOADING FILE: " + filelen + " - DIF: " + (System.currentTimeMillis() - millis));
				

			DIAMOND_File file = new DIAMOND_File(filecontent);
			boolean delete = Diamond_ProtocolAnalyser
					.analyseRetrieveFileDataContent(
							device,
							etdclone, file, lengthBinnedData,
							speedBinnedData);
			
			Shared.println(device.information.name, "2.END DOWNLOADING FILE: " + filelen + " - DEL: " + delete + " - DIF: " + (System.currentTimeMillis() - millis));

			// The open file is deleted only at minute 00
			if (delete) {

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());

				Shared.println(device.information.name,
						("3.END DOWNLOADING FILE: " + filelen + " - DEL: "
								+ delete + " - DIF: " + (System
								.currentTimeMillis() - millis)) + " - MIN: "
								+ calendar.get(Calendar.MINUTE));

				// The minute is checked at the moment the download ends, so the deletion only
				// happens on a cycle that finishes within minute 00.
				if (calendar.get(Calendar.MINUTE) == 0) {
					try {
						deleteAllFiles();
						String msg = Shared
								.getMessage("Open file deleted correctly");
						Shared.println(
								device.information.name,
								msg);
					} catch (Exception e) {
						// A failed delete is only logged, so the cycle is not reported offline.
						Shared.println(
								device.information.name, e);
					}
				}
			}

		} catch (Exception e) {
			offline(etdclone);
			Shared.println(device.information.name, e);
		}
	}

	/**
	 * Grows the buffer by doubling, capped at the file length, so at most a few copies are made.
	 * For example, buffer 264, required 300 and limit 300 gives min(300, max(300, 528)) = 300.
	 */
	private static int[] growBuffer(int[] buffer, int required, int limit) {
		if (required <= buffer.length)
			return buffer;
		return Arrays.copyOf(buffer,
				Math.min(limit, Math.max(required, buffer.length * 2)));
	}

	private void deleteAllFiles() throws Exception {
		byte[] command = Diamond_ProtocolConstructor
				.deleteFilesDate();
		Diamond_Message response = read(command);
		response.checkError();
		response.checkCommand(response.getResponseString().getBytes(), command);
	}

	private void updateVersion(Etd etdclone, String connectionString) {

		try {

			// The three characters after "PHO#" or "UNI#" are read as hundredths, so "PHO#512"
			// gives 512 / 100 = 5.12. A short string or non-digit text throws and is ignored.
			int index = connectionString.indexOf("PHO#");
			if (index < 0)
				index = connectionString.indexOf("UNI#");

			if (index > -1) {
				String sversion = connectionString.substring(index + 4,
						index + 7);
				int version = Integer.parseInt(sversion);
				float f = version / (float) 100;

				// A firmware version already set in the device information is never overwritten.
				if (etdclone.getDeviceInformation().firmwareVersion == null
						|| etdclone.getDeviceInformation().firmwareVersion
								.length() == 0)
					etdclone.getDeviceInformation().firmwareVersion = "" + f;
			}

		} catch (Exception e) {
		}
	}

	private void connect() {

		try {

			if (socket != null && connected)
				return;

			socket = new Socket(device.getDeviceInformation().connection.address,
					device.getDeviceInformation().connection.port);
			// The connection timeout is also the read timeout that receive uses to find the end of
			// each reply frame.
			socket.setSoTimeout(device.getDeviceInformation().connection.timeout);
			is = socket.getInputStream();
			os = socket.getOutputStream();
			connected = true;

			if (status != 1) {
				String message = Shared
						.getMessage("Connected, address = %1, port = %2, timeout = %3");
				message = message.replace("%1",
						device.getDeviceInformation().connection.address);
				message = message.replace("%2",
						"" + device.getDeviceInformation().connection.port);
				message = message.replace("%3",
						"" + device.getDeviceInformation().connection.timeout);
				Shared.println(device.information.name,
						message);
				status = 1;
			}

		} catch (Exception e) {
			// When the connect fails the fields are reset, so the first command in update fails in
			// send and the cycle is reported offline.
			try {
				disconnect();
			} catch (Exception ee) {
			}
		}
	}

	/**
	 * Each close has its own try so one failure does not leave the other resources open; the
	 * fields are then cleared for the next connect.
	 */
	private void disconnect() throws Exception {

		try {
			is.close();
		} catch (Exception e) {
		}

		try {
			os.close();
		} catch (Exception e) {
		}

		try {
			socket.close();
		} catch (Exception e) {
		}

		is = null;
		os = null;
		socket = null;
		connected = false;
	}

	private Diamond_Message read(byte[] command) throws Exception {

		try {

			// An empty command sends nothing and only waits for the next frame.
			if (command.length > 0)
				send(command);
			return receive();
		} catch (Exception exception) {
			throw exception;
		}
	}

	private void send(byte[] command) throws Exception {

		try {

			socket.getOutputStream().write(command);
			socket.getOutputStream().flush();
		} catch (Exception exception) {

			// A write failure drops the connection so the next cycle reconnects, then rethrows to
			// the caller.
			disconnect();
			throw exception;

		}
	}

	private Diamond_Message receive() throws Exception {

		boolean salir = false;

		int res = 0;
		byte[] trama = null;
		int longitud = 0;
		int apuntador = 0;

		try {

			// Leading zero bytes are skipped with a 10 ms pause each; the first nonzero byte
			// starts the frame.
			while ((res = is.read()) == 0) {
				sleep(10);
			}

			trama = new byte[0xFFFF];
			trama[apuntador] = (byte) res;
			apuntador++;

			res = is.read();

			// The frame has no length field, so bytes are collected until the read times out.
			// Every reply therefore takes at least the connection timeout to arrive.
			while (true) {
				trama[apuntador] = (byte) res;
				apuntador++;

				res = is.read();
			}

		} catch (SocketTimeoutException exception) {
			// The read timeout marks the end of the frame
			if (apuntador > 0) {
				longitud = apuntador;
				byte[] resultado = new byte[longitud];
				System.arraycopy(trama, 0, resultado, 0, longitud);
				Diamond_Message message = new Diamond_Message();
				message.setData(resultado);
				return message;
			} else {
				// A timeout before any nonzero byte means no reply, and it is thrown to the
				// caller.
				throw exception;
			}
		} catch (Exception exception) {
			throw exception;
		}
	}

	private DIAMOND_SpeedBinnedData createSpeedBinTable() throws Exception {

		DIAMOND_SpeedBinnedData speedBinnedData = new DIAMOND_SpeedBinnedData();
		// The speed bins are fixed at 17 with this file name, and the limits themselves come from
		// createBins.
		speedBinnedData.numberOfBins = 17;
		speedBinnedData.fileName = "POLONIA.SPD";
		speedBinnedData.createBins();

		return speedBinnedData;
	}

}
