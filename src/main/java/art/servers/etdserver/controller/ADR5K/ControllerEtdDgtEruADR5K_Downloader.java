/*
 * Downloads a device's data folder over SCP and turns each finished day's raw hour files into
 * per-lane text exports. run() wakes about once a minute and calls update() at 02:00, or on every
 * pass when EtdServer.generateAlways is set. update() copies the remote folder into dataFolder,
 * then walks each day folder under dataFolder/working. Each day folder not named with today's
 * yyMMdd date gets one export file per lane, written only when that file is missing or empty. Each
 * record comes from a space-separated line of a file whose name contains "hh.pvr".
 */
package art.servers.etdserver.controller.ADR5K;

import art.servers.EtdServer;
import art.servers.controller.Controller;
import art.servers.etdserver.Shared;
import art.servers.etdserver.configuration.ConfigurationDetail_Etd;
import art.servers.etdserver.scp.SCP;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
  * Etd Downloader ADR 5K
  */

public class ControllerEtdDgtEruADR5K_Downloader extends Controller {
	
	/**
	 * Supplies scp, dataFolder, exportDataFolder, header, lanes and pk to every pass.
	 */
	private ConfigurationDetail_Etd detailEtd = null;
	
	public String name = null;
	
	public ControllerEtdDgtEruADR5K_Downloader(String n,ConfigurationDetail_Etd detailEtd) {
		// The same text becomes the thread name and the prefix of every trace line.
		this.name = Shared.getMessage("Controller etd ADR5K downloader") + " " + n;
		this.setName(name);
		this.detailEtd = detailEtd;
	}
	
	public ConfigurationDetail_Etd getDetailEtd() {return detailEtd;}
	
	@Override
	public void run() {

		Shared.traceInformation(name, Shared.getMessage("Starting"));
		
		// Exceptions from update are swallowed, so one failed pass does not end the loop.
		while (!this.isInterrupted() && !exit) {
			try {
				// Update once a day at 02:00, or on every pass when generateAlways is set
				Calendar cal = Calendar.getInstance();				
				cal.setTimeInMillis(System.currentTimeMillis());				
				
				int hour = cal.get(Calendar.HOUR_OF_DAY), minutes = cal.get(Calendar.MINUTE);							
				
				
				if (hour == 2 && minutes == 00 || EtdServer.generateAlways) {
					update();
				}
			}
			catch (Exception ex) {
			}
			
			try {
				sleep(60000);
			} catch (Exception ex) {
			}
		}	
		
		Shared.traceInformation(name, Shared.getMessage("Finishing"));		
	}	
	
	/**
	 * One download and export pass; run() calls it on its schedule and it may also be called at
	 * any time for one pass more.
	 */
	public void update() throws Exception {

		File fdir = null;
		SCP scp = new SCP (detailEtd.scp);
		try {			
			String rfolder = "/usr/local/etd/bin/working";
			scp.connect();
			Shared.println(name, "Connected Etd: " + detailEtd.scp.address);
			Shared.println(name, "Downloading data: " + detailEtd.scp.address);
			
			new File(detailEtd.dataFolder).mkdirs();
			scp.downloadFolder(rfolder, new File(detailEtd.dataFolder));
			
			Shared.println(name, "Downloaded data: " + detailEtd.scp.address);
			
			scp.disconnect();
			
			Shared.println(name, "Disconnected: " + detailEtd.scp.address);
			
			// Day folders are read from the downloaded copy, not from the remote host.
			fdir = new File(detailEtd.dataFolder+"/working");
			
			Shared.println(name, "Generating files: " + detailEtd.scp.address);
			
			generarFicheros(fdir);
			
			Shared.println(name, "Generated files: " + detailEtd.scp.address);			
			
		} catch (Exception ex) {
			Shared.println(name, "Not generated files: " + ex + " - " + detailEtd.scp.address);
		} finally {
			// The session is also closed when the download fails after connecting.
			scp.disconnect();
		}
		
	}
	
	private void generarFicheros(File fdir) throws Exception {
		
		File[] ffechas = fdir.listFiles();
		// listFiles returns null when the local working folder is missing; any exception here is
		// reported by update.
		for (int i=0; i<ffechas.length; i++) {
			// Plain files at the top of the working folder are ignored.
			if (ffechas[i].isDirectory())
				generarFicherosDia(ffechas[i]);		
		}
		
	}
	
	private void generarFicherosDia(File fdirFecha) throws Exception {

		long total=0l;		
		Shared.println(name, "Generating day: " + fdirFecha.getName() + " - " + detailEtd.scp.address);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		
		
		// Slot i holds the writer for lane i+1; a null slot means that lane's records are dropped.
		BufferedWriter[] writers = new BufferedWriter[detailEtd.lanes];
		try {
		
			new File(detailEtd.exportDataFolder + "/" + fdirFecha.getName()).mkdirs();
			// For example, exportDataFolder "/exp", header "AB" and day "240105" give
			// "/exp/240105/AB240105_01_01.txt" for lane 1.
			String filename = detailEtd.exportDataFolder + "/" + fdirFecha.getName() + "/" + detailEtd.header + fdirFecha.getName().replaceAll("-", "");
			for (int i=0; i<writers.length; i++)
			{
				File file = new File(filename+"_01_" + String.format("%02d", i+1)+".txt");
				// An already filled export is never overwritten. Today's folder still gets empty
				// files created here, which a later pass reopens.
				if (!file.exists() || file.length() <= 0L)
					writers[i] = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename+"_01_" + String.format("%02d", i+1)+".txt")));
			}
		
			File[] fhoras = fdirFecha.listFiles();															
			if (fhoras == null) {
				Shared.println(name, "Not day directory: " + fdirFecha.getName() + " : " +total + " - " + detailEtd.scp.address);
				return;
			}			
		
			String fecha = sdf.format(Long.valueOf(System.currentTimeMillis()));
		
			// The day folder name must match yyMMdd for today's folder to be recognised and
			// skipped.
			if (!fecha.equalsIgnoreCase(fdirFecha.getName())) {								
			
				for (int i=0; i<fhoras.length; i++){
					total += generarFicherosHora(fhoras[i],fdirFecha.getName(),writers);	
				}
				for (int i=0; i<writers.length; i++)
				{
					if (writers[i] != null)
					{
						writers[i].flush();
						writers[i].close();
						writers[i] = null;					
					}
				}					
			
				Shared.println(name, "Generated day: " + fdirFecha.getName() + " : " + total + " - " + detailEtd.scp.address);
			
			} else {
				Shared.println(name, "Not generated current day: " + fdirFecha.getName() + " : " + total + " - " + detailEtd.scp.address);	
			
			}
		} finally {
			// Closes the writers that the generated day above did not: today's folder, a folder that
			// cannot be listed, or an exception while reading an hour file.
			for (int i=0; i<writers.length; i++)
				if (writers[i] != null) writers[i].close();
		}
		
	}
		
	private int generarFicherosHora(File fHora,String fecha,BufferedWriter[] writers) throws Exception{
		int total = 0;
		if (fHora.getName().toLowerCase().indexOf("hh.pvr") > -1) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat sdh = new SimpleDateFormat("HH:mm:ss");
			// sdt reads only a time of day, and sdh writes it back without milliseconds:
			// "134502250" becomes "13:45:02".
			SimpleDateFormat sdt = new SimpleDateFormat("HHmmssSSS");
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fHora)));
			try {
				String line = reader.readLine();
				while (line != null) {
					try {
						// Expected tokens are time, lane, length and speed. A short or malformed
						// line throws and is skipped by the catch below without being counted.
						StringTokenizer strtok = new StringTokenizer(line," ");										
						long fechaMedida = sdt.parse(strtok.nextToken()).getTime();										
						int carril = Integer.parseInt(strtok.nextToken());
						int longitud = Integer.parseInt(strtok.nextToken());
						int velocidad = Integer.parseInt(strtok.nextToken());										
						
						String hora = sdh.format(new Date(fechaMedida));					
						String scarril = String.format("%02d", carril);
						String svelocidad = String.format("%04d", velocidad);
						String slongitud = String.format("%04d", longitud);
						
						// The line is counted before the write. A lane with no open writer, or one
						// outside 1..lanes, is still counted but not written.
						total++;
						
						// With pk "12.3", lane 2, day "240105", speed 87 and length 45, this gives
						// "12.3;01;02;240105;13:45:02;0087;0045;".
						String msg = detailEtd.pk + ";01;" + scarril + ";" + fecha + ";" + hora + ";" + svelocidad + ";" + slongitud + ";";
						
						if (writers[carril-1] != null)
						{
								writers[carril-1].write(msg);
							writers[carril-1].newLine();
							// Each line is flushed, so records already written stay on disk if a
							// later line or file fails.
							writers[carril-1].flush();
						}					
					}
					catch (Exception e){
					}
					line = reader.readLine();
				}
			} finally {
				try {reader.close();} catch (Exception e){}
			}
				
		}
		return total ;
	}	
  

}
