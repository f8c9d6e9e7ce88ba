/*
 * Rebuilds historical traffic records for an ETD from per-minute period files under the data
 * folder's working directory, re-checking them every 15 minutes. Each pass takes a clone of the
 * controller's device and walks the day folders and their period files. For each file, the status
 * is reset from the device configuration, every detector's counts, speeds and classes are parsed,
 * and the detectors are summed into the device total and into their section. Only periods with no
 * stored historical row for the device identifier and timestamp are pushed to the model. The
 * per-lane, per-section and total status objects on the clone are shared state, reset before each
 * file.
 */
package art.servers.etdserver.controller.ADR5K;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DevicePersistenceHistorical;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.EtdInformation;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.information.EtdInformationLane;
import art.library.model.devices.etd.information.EtdInformationSection;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.utils.common.TimeUtils;
import art.servers.controller.Controller;
import art.servers.etdserver.Shared;
import art.servers.etdserver.configuration.ConfigurationDetail_Etd;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Runs as its own controller thread alongside the ADR5K controller whose device it reads.
 */
public class ControllerEtdDgtEruADR5K_Historical extends Controller
{
	private ConfigurationDetail_Etd detailEtd=null;
	public String name=null;
	private ControllerEtdDgtEruADR5K controllerEtd=null;
	/**
	 * Gates the diagnostic println calls; the constructor sets it only for the device whose ERU
	 * etd number is 6.
	 */
	private boolean PRINT=false;
	
	/**
	 * Builds the thread name from the localized label plus the device name, so trace lines can be
	 * told apart per device.
	 */
	public ControllerEtdDgtEruADR5K_Historical(ControllerEtdDgtEruADR5K controllerEtd,ConfigurationDetail_Etd detailEtd)
	{
		name=Shared.getMessage("Controller etd ADR5K historical")+" "+controllerEtd.getEtd().information.name;
		super.setName(name);

		this.detailEtd=detailEtd;
		this.controllerEtd=controllerEtd;
		
		if( this.controllerEtd.getEtd().getDeviceInformation().connectionEru.etdNumber==6 )
			PRINT=true;
	}
	
	public ConfigurationDetail_Etd getDetailEtd() { return(detailEtd); }

	/**
	 * Loops until the thread is interrupted or the inherited exit flag is set, running one update
	 * pass and then sleeping 15*60000 ms (15 minutes). Any exception from a pass or from the sleep
	 * is ignored, so a bad pass never stops the loop.
	 */
	@Override
	public void run()
	{
		Shared.traceInformation(name,Shared.getMessage("Starting"));
		
		while((isInterrupted()==false)&&(exit==false))
		{
			try { Calendar calendar=Calendar.getInstance(); calendar.setTimeInMillis(System.currentTimeMillis()); calendar.get(Calendar.HOUR_OF_DAY); calendar.get(Calendar.MINUTE); update(); }
			catch(Exception e) {};
			
			try { sleep((long)(15*60000)); } catch(Exception e) {}
		}
		
		Shared.traceInformation(name,Shared.getMessage("Finishing"));
	}
	
	/**
	 * Works on the object returned by Serialization.clone rather than the controller's device, so
	 * the status rebuilt for each file is set on that clone. Failures anywhere in the pass are
	 * swallowed here. run() calls it on its schedule and it may also be called at any time for one
	 * pass more.
	 */
	public void update() throws Exception
	{
		try
		{
			Etd deviceclone=(Etd)Serialization.clone(controllerEtd.getEtd()); 
		
			File fdir=new File(detailEtd.dataFolder+"/working");
			if( PRINT==true ) Shared.println(name,"Generating files: "+detailEtd.scp.address);
			generarFicheros(deviceclone,fdir);
			if( PRINT==true ) Shared.println(name,"Generated files: "+detailEtd.scp.address);
		}
		catch(Exception e) {};			
	}
	
	/**
	 * Treats every subdirectory of the working folder as one day folder; plain files at this level
	 * are ignored.
	 */
	private void generarFicheros(Etd deviceclone,File fdir) throws Exception
	{
		File[] ffechas=fdir.listFiles();
		for (int i=0;i<ffechas.length;i++)
		{
			if( ffechas[i].isDirectory()==true )
				generarFicherosDia(deviceclone,ffechas[i]);
		}
	}
	
	/**
	 * The folder name supplies the yyMMdd part and each period file name the HHmm part of the
	 * measurement time. Files whose combined time is before the fixed cutoff parsed into ts are
	 * skipped.
	 */
	private void generarFicherosDia(Etd deviceclone,File fdirFecha) throws Exception
	{
		if( PRINT==true ) Shared.println(name,"Checking historical day: "+fdirFecha.getName()+" - "+detailEtd.scp.address); 
		SimpleDateFormat sdfh=new SimpleDateFormat("yyMMdd HHmm");
		
		String s="230328 0000";
		long ts=sdfh.parse(s).getTime();
		
		File[] fperiods=fdirFecha.listFiles();
		if( fperiods!=null )
		{
			for(int i=0;i<fperiods.length;i++)
			{
				String filename=fperiods[i].getName().toLowerCase();
				// Skips names containing hh, dd, dbg, .pvr or .prn; only the remaining files are
				// read as period files.
				if( (filename!=null)&&(filename.length()>0)&&(filename.indexOf("hh")<0)&&(filename.indexOf(".pvr")<0)&&
						(filename.indexOf("dd")<0)&&(filename.indexOf(".prn")<0)&&(filename.indexOf("dbg")<0) )
				{
					try
					{
						// For example, a day folder D and a file named 1415 give "D 1415", parsed
						// as 14:15 on day D. Names that do not parse throw and are skipped by the
						// empty catch.
						String date=fdirFecha.getName()+" "+filename;
						
						long measurementTimestamp=sdfh.parse(date).getTime();
						if( measurementTimestamp>=ts )
							readPeriodFile(fperiods[i],deviceclone,measurementTimestamp);
					}
					catch(Exception e) {}						
				}
			}
			
			if( PRINT==true ) Shared.println(name,"Checked historical day: "+fdirFecha.getName()+" - "+detailEtd.scp.address);
		}
	}
	
	/**
	 * Parses one period file into the clone's status and stores it if that period is not already
	 * in the historical table. Any parse or database error returns 0, and that file is dropped.
	 * The returned total is never incremented.
	 */
	private int readPeriodFile(File fminuto,Etd deviceclone,long measurementTimestamp) throws Exception
	{
		try
		{
		    // A null status, or one whose lane or section count differs from the configuration, is
		    // replaced before initialiseStatus rebuilds the lists.
		    if( deviceclone.status==null )
				deviceclone.status=createEtdStatus(deviceclone);
			
			if( (deviceclone.getDeviceStatus().llane.size()!=deviceclone.getDeviceInformation().lLane.size())||
											(deviceclone.getDeviceStatus().lsection.size()!=deviceclone.getDeviceInformation().lSection.size()) )
				deviceclone.status=createEtdStatus(deviceclone);
		
			if( PRINT==true ) Shared.println(name,"1.readPeriodFile Historical: "+(new Date(measurementTimestamp)).toString()+" - "+fminuto.getAbsolutePath());

			EtdStatus etdStatus=deviceclone.getDeviceStatus();

			initialiseStatus(deviceclone,measurementTimestamp);

			int total=0;

			// The file is a stream of newline-separated numeric tokens read strictly in order. A
			// missing or non-numeric token throws and abandons the whole file.
			String filetext=new String(Files.readAllBytes(fminuto.toPath()));
			StringTokenizer strtok=new StringTokenizer(filetext,"\n");
			
			// The header's own time fields are read only to move past them. The measurement time
			// comes from the folder and file names instead.
			int thisperiod=Integer.parseInt(strtok.nextToken());
			int nyear=Integer.parseInt(strtok.nextToken());
			int month=Integer.parseInt(strtok.nextToken());
			int day=Integer.parseInt(strtok.nextToken());
			int hour=Integer.parseInt(strtok.nextToken());
			int minute=Integer.parseInt(strtok.nextToken());
			int second=Integer.parseInt(strtok.nextToken());
			int millisecond=Integer.parseInt(strtok.nextToken());
			
			etdStatus.period=Integer.parseInt(strtok.nextToken());
			
			int numDiaZoneDescriptor=Integer.parseInt(strtok.nextToken());
			int numDetSimples=Integer.parseInt(strtok.nextToken());
			int numDetDobles=Integer.parseInt(strtok.nextToken());
			int numClasificaciones=Integer.parseInt(strtok.nextToken());
			int numCatLongitud=Integer.parseInt(strtok.nextToken());
			int numCatVelocidad=Integer.parseInt(strtok.nextToken());
			
			if( PRINT==true ) Shared.println(name,"2.readPeriodFile Historical: "+(new Date(measurementTimestamp)).toString()+" - "+numClasificaciones+" - "+numCatLongitud+" - "+numCatVelocidad);
			etdStatus.measurementTimestamp=measurementTimestamp;
			
			// Detectors are numbered 1..numSimples+numDobles in file order, and each is stored as
			// the lane with that number.
			int numDetectores=numDetSimples+numDetDobles;
			
			for(int i=0;i<numDetectores;i++)
			{
				EtdStatusLane laneStatus=etdStatus.getLane(i+1);
				laneStatus.number=i+1;

				// Tokens read into unused locals (lane count, total occupancy and the h-values)
				// still have to be consumed to keep later tokens aligned.
				int numCarriles=Integer.parseInt(strtok.nextToken());
				laneStatus.counting=Integer.parseInt(strtok.nextToken());
				long toccup=Integer.parseInt(strtok.nextToken());
				laneStatus.occupancy=Float.parseFloat(strtok.nextToken());
					
				laneStatus.congestionDetection=(Integer.parseInt(strtok.nextToken())==1)?true:false; 
				laneStatus.wrongWayVehicleDetection=(Integer.parseInt(strtok.nextToken())==1)?true:false;
				// The file's direction value is shifted by one before it is stored.
				laneStatus.direction=Integer.parseInt(strtok.nextToken())+1;

				double hspeed=Double.parseDouble(strtok.nextToken());
				laneStatus.speed=Double.parseDouble(strtok.nextToken());

				double hlength=Double.parseDouble(strtok.nextToken());
				// Length and distance in the file are divided by 10, so a raw 45 becomes 4.5.
				laneStatus.length=Double.parseDouble(strtok.nextToken())/10.0;

				double hdistance=Double.parseDouble(strtok.nextToken());
				laneStatus.distance=Double.parseDouble(strtok.nextToken())/10.0;
				
				// Occupancy is clamped to the range 0..100, and negative length, distance and
				// speed become 0.
				if( laneStatus.occupancy>100 )
					laneStatus.occupancy=100.0f;
				else
					if( laneStatus.occupancy<0 )
						laneStatus.occupancy=0.0f;
				
				if( laneStatus.length<0 )
					laneStatus.length=0;
				
				if( laneStatus.distance<0 )
					laneStatus.distance=0;
				
				if( laneStatus.speed<0 )
					laneStatus.speed=0;
							
				// The cs token is consumed and not used.
				int cs=Integer.parseInt(strtok.nextToken());
				
				// Lane class arrays are resized to the category counts stated in the file. These
				// can differ from the configured sizes used for the total and section arrays.
				laneStatus.lengths=new int[numCatLongitud];
				int classified=0;
				
				for(int j=0;j<numCatLongitud;j++)
				{
					laneStatus.lengths[j]=Integer.parseInt(strtok.nextToken());
					classified+=laneStatus.lengths[j];
				}

				laneStatus.speeds=new int[numCatVelocidad];
				for(int j=0;j<numCatVelocidad;j++)
					laneStatus.speeds[j]=Integer.parseInt(strtok.nextToken());

				// Unclassified vehicles are those counted but not in any length category. For
				// example, counting 20 with lengths [5,10,3] gives classified 18 and unclassified
				// 2.
				laneStatus.unclassified=laneStatus.counting-classified;
				laneStatus.status=1;
				laneStatus.correctMeasurements=1;
				laneStatus.totalMeasurements=1;
				
				addLaneToTotal(laneStatus,etdStatus);
				
				// A lane outside every configured section adds only to the device total.
				EtdInformationSection sectionInformation=getSectionInformationLane(deviceclone.getDeviceInformation(),laneStatus.number);
				if( sectionInformation!=null )
				{
					EtdStatusLane sectionStatus=etdStatus.getSection(sectionInformation.number);
					addLaneToSection(laneStatus,sectionStatus);
				}					
			}
				
			// Calculo media velocidad, ocupacion, longitud y distancia de los canales
			
			if( etdStatus.total.counting>0 )
			{
				// Total speed, occupancy, length and distance were accumulated as sums weighted by
				// counting. Here they become averages truncated to two decimals. For example, 10
				// vehicles at 80 and 30 at 60 give 2600/40=65.0, stored as 65.00, while 64.999
				// would be stored as 64.99.
				int speed=(int)((etdStatus.total.speed/etdStatus.total.counting)*100.0);
				int occupancy=(int)((((double)etdStatus.total.occupancy)/etdStatus.total.counting)*100.0);
				int length=(int)((etdStatus.total.length/etdStatus.total.counting)*100.0);
				int distance=(int)((etdStatus.total.distance/etdStatus.total.counting)*100.0);
				
				etdStatus.total.speed=((double)speed)/100.0;
				etdStatus.total.occupancy=((float)occupancy)/100.0f;
				etdStatus.total.length=((float)length)/100.0f;
				etdStatus.total.distance=((float)distance)/100.0f;
			}
			
			// Sections are averaged the same way. A section whose lanes counted nothing keeps its
			// zero sums.
			for(EtdStatusLane sectionStatus:etdStatus.lsection)
			{
				if( sectionStatus.counting>0 )
				{
					int speed=(int)((sectionStatus.speed/sectionStatus.counting)*100.0);
					int occupancy=(int)((((double)sectionStatus.occupancy)/sectionStatus.counting)*100.0);
					int length=(int)((sectionStatus.length/sectionStatus.counting)*100.0);
					int distance=(int)((sectionStatus.distance/sectionStatus.counting)*100.0);
					
					sectionStatus.speed=((double)speed)/100.0;
					sectionStatus.occupancy=((float)occupancy)/100.0f;
					sectionStatus.length=((float)length)/100.0f;
					sectionStatus.distance=((float)distance)/100.0f;
				}
			}
			
			// A period counts as already stored when a DevicePersistenceHistorical row exists with
			// this identifier and measurement timestamp in milliseconds. Rerunning a pass
			// therefore skips periods already written.
			String where="identifier='"+deviceclone.getIdentifier()+"' AND timestamp="+deviceclone.getDeviceStatus().measurementTimestamp; 

			if( Shared.controllerDatabase.historical_existObject(DevicePersistenceHistorical.class.getCanonicalName(),where)==false )
			{
				if( PRINT==true ) Shared.println(name,"2.readPeriodFile Historical: "+(new Date(measurementTimestamp)).toString()+" Not Exists");
				System.out.println(Serialization.toString(deviceclone.getDeviceStatus()));
				// Only periods missing from the historical table are forced into the model, using
				// the timestamp parsed from the folder and file names.
				Shared.model.forceUpdateDeviceStatus(deviceclone,deviceclone.getDeviceStatus().measurementTimestamp);
			}
			else
				if( PRINT==true ) Shared.println(name,"3.readPeriodFile Historical: "+(new Date(measurementTimestamp)).toString()+" Exists");
				
			// The traffic counter is updated for every period parsed, whether or not it was newly
			// stored.
			ADR5K_Utils.addDataTrafficCounter(deviceclone);
			
			return(total);
		}
		catch(Exception e)
		{
			return(0);
		}			
	}
	
	/**
	 * Adds one lane reading into the device total, weighting speed, occupancy, length and distance
	 * by the lane's counting so they can later be divided into averages.
	 */
	private void addLaneToTotal(EtdStatusLane laneStatus,EtdStatus etdStatus)
	{
		etdStatus.total.status=1;
		etdStatus.total.correctMeasurements++;
		etdStatus.total.counting+=laneStatus.counting;
		etdStatus.total.speed+=(laneStatus.counting*laneStatus.speed);
		etdStatus.total.occupancy+=(laneStatus.counting*laneStatus.occupancy);
		etdStatus.total.length+=(laneStatus.counting*laneStatus.length);
		etdStatus.total.distance+=(laneStatus.counting*laneStatus.distance);
		etdStatus.total.unclassified+=laneStatus.unclassified;
		
		// Iterating only up to the shorter of the two arrays keeps a mismatch between the file's
		// category counts and the configured sizes from indexing past either array.
		int lenLengths=etdStatus.total.lengths.length;
		if( laneStatus.lengths.length<lenLengths )
			lenLengths=laneStatus.lengths.length;

		int lenSpeeds=etdStatus.total.speeds.length;
		if( laneStatus.speeds.length<lenSpeeds )
			lenSpeeds=laneStatus.speeds.length;

		for(int i=0;i<lenLengths;i++)
			etdStatus.total.lengths[i]+=laneStatus.lengths[i];

		for(int i=0;i<lenSpeeds;i++)
			etdStatus.total.speeds[i]+=laneStatus.speeds[i];
		
		// The lane speedxlength matrix is the zeroed one from initialiseStatus and is not filled
		// from the file, so this adds zeros.
		for(int i=0;i<lenSpeeds;i++)
			for(int j=0;j<lenLengths;j++)
				etdStatus.total.speedxlength[i][j]+=laneStatus.speedxlength[i][j];
		
		// Congestion and wrong-way flags are OR-ed, so one flagged lane flags the whole total.
		if( laneStatus.congestionDetection==true )
			etdStatus.total.congestionDetection=true;
		
		if( laneStatus.wrongWayVehicleDetection==true )
			etdStatus.total.wrongWayVehicleDetection=true;			
	}
	
	/**
	 * Same weighted accumulation as addLaneToTotal, but into a single section, with
	 * correctMeasurements counting the lanes that reported.
	 */
	private void addLaneToSection(EtdStatusLane laneStatus,EtdStatusLane sectionStatus)
	{
		sectionStatus.status=1;
		sectionStatus.correctMeasurements++;
		sectionStatus.counting+=laneStatus.counting;
		sectionStatus.speed+=(laneStatus.counting*laneStatus.speed);
		sectionStatus.occupancy+=(laneStatus.counting*laneStatus.occupancy);
		sectionStatus.length+=(laneStatus.counting*laneStatus.length);
		sectionStatus.distance+=(laneStatus.counting*laneStatus.distance);
		sectionStatus.unclassified+=laneStatus.unclassified;

		int lenLengths=sectionStatus.lengths.length;
		if( laneStatus.lengths.length<lenLengths )
			lenLengths=laneStatus.lengths.length;

		int lenSpeeds=sectionStatus.speeds.length;
		if( laneStatus.speeds.length<lenSpeeds )
			lenSpeeds=laneStatus.speeds.length;

		for(int i=0;i<lenLengths;i++)
			sectionStatus.lengths[i]+=laneStatus.lengths[i];

		for(int i=0;i<lenSpeeds;i++)
			sectionStatus.speeds[i]+=laneStatus.speeds[i];
		
		for(int i=0;i<lenSpeeds;i++)
			for(int j=0;j<lenLengths;j++)
				sectionStatus.speedxlength[i][j]+=laneStatus.speedxlength[i][j];
		
		if( laneStatus.congestionDetection==true )
			sectionStatus.congestionDetection=true;
		
		if( laneStatus.wrongWayVehicleDetection==true )
			sectionStatus.wrongWayVehicleDetection=true;			
	}	
	
	/**
	 * Returns the first section whose lane list contains the lane number. A lane listed in several
	 * sections contributes only to the first, and a lane in none gives null.
	 */
	private EtdInformationSection getSectionInformationLane(EtdInformation etdInformation,int lane)
	{
		for(EtdInformationSection sectionInformation:etdInformation.lSection)
		{
			for(Integer number:sectionInformation.llane)
			{
				if( number.intValue()==lane )
				{
					return(sectionInformation);
				}
			}
		}
		
		return(null);		
	}

	/**
	 * Resets the clone's status before each period file, so readings never carry over from the
	 * previous file. The lane and section lists are always cleared and rebuilt from the
	 * configuration, so the first block only matters when the status is null.
	 */
	private void initialiseStatus(Etd deviceclone, long tsperiod)
	{
		if( deviceclone.getDeviceStatus()==null )
		{
			deviceclone.status=new EtdStatus();
			
			for(EtdInformationLane laneInformation:deviceclone.getDeviceInformation().lLane)
			{
				EtdStatusLane laneStatus=new EtdStatusLane();

				laneStatus.number=laneInformation.number;
				laneStatus.correctMeasurements=1;
				laneStatus.totalMeasurements=1;
				
				deviceclone.getDeviceStatus().llane.add(laneStatus);
			}
			
			for(EtdInformationSection sectionInformation:deviceclone.getDeviceInformation().lSection)
			{
				EtdStatusLane sectionStatus=new EtdStatusLane();

				sectionStatus.number=sectionInformation.number;
				sectionStatus.correctMeasurements=0;
				sectionStatus.totalMeasurements=0;
				
				deviceclone.getDeviceStatus().lsection.add(sectionStatus);
			}
			
			deviceclone.getDeviceStatus().total=new EtdStatusLane();			
		}
		
		if( deviceclone.getDeviceStatus().total==null )
			deviceclone.getDeviceStatus().total=new EtdStatusLane();
		
		deviceclone.getDeviceStatus().llane.clear();
		deviceclone.getDeviceStatus().lsection.clear();
		
		for(EtdInformationLane laneInformation:deviceclone.getDeviceInformation().lLane)
		{
			EtdStatusLane laneStatus=new EtdStatusLane();

			laneStatus.number=laneInformation.number;
			// Lanes and sections start at status 7 and zero correct measurements; parsed detectors
			// later overwrite lanes with status 1.
			laneStatus.status=7;
			laneStatus.totalMeasurements=0;
			laneStatus.correctMeasurements=0;

			laneStatus.lengths=new int[deviceclone.getDeviceInformation().lLengthClassification.size()];
			for(int l=0;l<laneStatus.lengths.length;l++)
				laneStatus.lengths[l]=0;

			laneStatus.speeds=new int[deviceclone.getDeviceInformation().lSpeedClassification.size()];
			for(int s=0;s<laneStatus.speeds.length;s++)
				laneStatus.speeds[s]=0;
			
			// Class matrices are sized speed categories by length categories from the
			// configuration and zero-filled.
			laneStatus.speedxlength=new int[deviceclone.getDeviceInformation().lSpeedClassification.size()][deviceclone.getDeviceInformation().lLengthClassification.size()];
			for(int s=0;s<laneStatus.speeds.length;s++)
				for(int l=0;l<laneStatus.lengths.length;l++)
					laneStatus.speedxlength[s][l]=0;
							
			deviceclone.getDeviceStatus().llane.add(laneStatus);
		}
		
		for(EtdInformationSection sectionInformation:deviceclone.getDeviceInformation().lSection)
		{
			EtdStatusLane sectionStatus=new EtdStatusLane();

			sectionStatus.number=sectionInformation.number;
			sectionStatus.status=7;
			// The expected measurement count of a section is the number of lanes configured in it,
			// and for the total it is the number of configured lanes.
			sectionStatus.totalMeasurements=sectionInformation.llane.size();
			sectionStatus.correctMeasurements=0;
			
			sectionStatus.lengths=new int[deviceclone.getDeviceInformation().lLengthClassification.size()];
			for(int l=0;l<sectionStatus.lengths.length;l++)
				sectionStatus.lengths[l]=0;

			sectionStatus.speeds=new int[deviceclone.getDeviceInformation().lSpeedClassification.size()];
			for(int s=0;s<sectionStatus.speeds.length;s++)
				sectionStatus.speeds[s]=0;
			
			sectionStatus.speedxlength=new int[deviceclone.getDeviceInformation().lSpeedClassification.size()][deviceclone.getDeviceInformation().lLengthClassification.size()];
			for(int s=0;s<sectionStatus.speeds.length;s++)
				for(int l=0;l<sectionStatus.lengths.length;l++)
					sectionStatus.speedxlength[s][l]=0;
			
			deviceclone.getDeviceStatus().lsection.add(sectionStatus);
		}
		
		
		deviceclone.getDeviceStatus().total.status=7;
		deviceclone.getDeviceStatus().total.correctMeasurements=0;
		deviceclone.getDeviceStatus().total.totalMeasurements=deviceclone.getDeviceInformation().lLane.size();
		deviceclone.getDeviceStatus().total.counting=0;
		deviceclone.getDeviceStatus().total.distance=0.0;
		deviceclone.getDeviceStatus().total.length=0.0;
		deviceclone.getDeviceStatus().total.occupancy=0.0f;
		deviceclone.getDeviceStatus().total.speed=0.0;					
		deviceclone.getDeviceStatus().total.unclassified=0;
		deviceclone.getDeviceStatus().total.wrongWayVehicleDetection=false;
		deviceclone.getDeviceStatus().total.congestionDetection=false;
				
		deviceclone.getDeviceStatus().total.lengths=new int[deviceclone.getDeviceInformation().lLengthClassification.size()];
		for(int l=0;l<deviceclone.getDeviceStatus().total.lengths.length;l++)
			deviceclone.getDeviceStatus().total.lengths[l]=0;

		deviceclone.getDeviceStatus().total.speeds=new int[deviceclone.getDeviceInformation().lSpeedClassification.size()];
		for(int s=0;s<deviceclone.getDeviceStatus().total.speeds.length;s++)
			deviceclone.getDeviceStatus().total.speeds[s]=0;
		
		deviceclone.getDeviceStatus().total.speedxlength=new int[deviceclone.getDeviceInformation().lSpeedClassification.size()][deviceclone.getDeviceInformation().lLengthClassification.size()];
		for(int s=0;s<deviceclone.getDeviceStatus().total.speeds.length;s++)
			for(int l=0;l<deviceclone.getDeviceStatus().total.lengths.length;l++)
				deviceclone.getDeviceStatus().total.speedxlength[s][l]=0;

		// The period and measurement timestamp are set from the configuration and the file's time.
		// readPeriodFile later overwrites the period from the file header and the timestamp with
		// the raw milliseconds.
		deviceclone.getDeviceStatus().period=deviceclone.getDeviceInformation().period;
		deviceclone.getDeviceStatus().setMeasurementTimestamp(Device.getDate(tsperiod));
	}
	
	/**
	 * Zeroes every field of the total and reallocates its class arrays to the configured category
	 * sizes. It expects etdStatus.total to be non-null.
	 */
	private void emptyTotal(Etd deviceclone,EtdStatus etdStatus)
	{
		etdStatus.total.totalMeasurements=0;
		etdStatus.total.correctMeasurements=0;
		etdStatus.total.status=7;
		etdStatus.total.counting=0;
		etdStatus.total.speed=0.0;					
		etdStatus.total.occupancy=0.0f;
		etdStatus.total.length=0.0;
		etdStatus.total.distance=0.0;
		etdStatus.total.unclassified=0;
		etdStatus.total.congestionDetection=false;
		etdStatus.total.wrongWayVehicleDetection=false;
		
		etdStatus.total.lengths=new int[deviceclone.getDeviceInformation().lLengthClassification.size()];
		for(int l=0;l<etdStatus.total.lengths.length;l++)
			etdStatus.total.lengths[l]=0;

		etdStatus.total.speeds=new int[deviceclone.getDeviceInformation().lSpeedClassification.size()];
		for(int s=0;s<etdStatus.total.speeds.length;s++)
			etdStatus.total.speeds[s]=0;

		etdStatus.total.speedxlength=new int[deviceclone.getDeviceInformation().lSpeedClassification.size()][deviceclone.getDeviceInformation().lLengthClassification.size()];
		for(int s=0;s<etdStatus.total.speeds.length;s++)
			for(int l=0;l<etdStatus.total.lengths.length;l++)
				etdStatus.total.speedxlength[s][l]=0;
	}
	
	/**
	 * Builds a fresh status with one empty entry per configured lane and section, timed to the
	 * current period. readPeriodFile uses it only when the existing status is missing or its list
	 * sizes no longer match the configuration.
	 */
	private EtdStatus createEtdStatus(Etd device) throws Exception
	{
		try
		{
			EtdStatus status=new EtdStatus();
			
			status.period=device.getDeviceInformation().period;						
			status.setMeasurementTimestamp(Device.getDate(TimeUtils.thisperiod(device.getDeviceInformation().period)));
			
			emptyTotal(device,status);
			
			status.llane.clear();
			status.lsection.clear();
			
			if( PRINT==true ) Shared.println(name,"1.CreateEtdStatus Lanes info: "+device.getDeviceInformation().lLane.size());
			for(EtdInformationLane laneInformation:device.getDeviceInformation().lLane)
			{
				EtdStatusLane laneStatus=new EtdStatusLane();
				laneStatus.number=laneInformation.number;
				status.llane.add(laneStatus);
			}

			if( PRINT==true ) Shared.println(name,"2.CreateEtdStatus Lanes status: "+status.llane.size());
			
			for(EtdInformationSection sectionInformation:device.getDeviceInformation().lSection)
			{
				EtdStatusLane laneStatus=new EtdStatusLane();
				laneStatus.number=sectionInformation.number;
				status.lsection.add(laneStatus);
			}
			
			return(status);
		}
		catch(Exception e)
		{
			// Rethrows unchanged, so a failure here reaches readPeriodFile's catch and skips that
			// file.
			throw e;
		}		
	}
}
