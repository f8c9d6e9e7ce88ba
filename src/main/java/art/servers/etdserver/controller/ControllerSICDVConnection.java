package art.servers.etdserver.controller;

import art.library.model.devices.DeviceInformation;
import art.library.model.devices.etd.Etd;
import art.library.model.transactions.traces.Trace;
import art.library.utils.common.ArrayUtils;
import art.library.utils.synchro.Mutex;
import art.servers.controller.Controller;
import art.servers.etdserver.Shared;
import art.servers.etdserver.protocols.sicdv.SicdvPDU;
import art.servers.etdserver.protocols.sicdv.SicdvProtocolTcpConstructor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ControllerSICDVConnection extends Controller
{
	private boolean connected = false;
	private Socket socket = null;
	private InputStream is = null;
	private OutputStream os = null;
	
	private Mutex mutexConnection = new Mutex();
	
	private ControllerSICDV controller = null;
	
	private String name = "";
	
	public ControllerSICDVConnection(ControllerSICDV controller)
	{
		this.controller = controller;
		this.name = Shared.getMessage("Controller connection SICDV")+" "+((DeviceInformation)((Etd)controller.device).information).name;
		setName(name);
	}


	public void run()
	{
    	art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name, art.servers.Shared.getMessage("Starting"), art.servers.Shared.getMessage("Success")), true);
		
    	while (!isInterrupted() && !exit)
    	{
    		try
    		{
    			if (!connected) connect();
    			
        		SicdvPDU pdu = listen();
    			
    			analyzePDU(pdu);
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    		
    		try
    		{
    			sleep(50);
    		}
    		catch (Exception e)
    		{
    			
    		}
    	}

    	art.servers.Shared.println(Trace.getTraceInformation(art.servers.Shared.getApplicationName(), name, art.servers.Shared.getMessage("Finishing"), art.servers.Shared.getMessage("Success")), true);
	}
	
	
	public boolean isConnected()
	{
		return connected;
	}

	private void analyzePDU(SicdvPDU pdu) throws Exception
	{
		try
		{
			//Check this cabinet controller is the destination
			if (pdu.destinationAddress!=252) throw new Exception("Message is not for CC");
			
			switch (pdu.msgIdentifier)
			{
				// Data messages are acknowledged with their ucIdentifier before being queued for
				// the polling thread.
				case 9:
					send(SicdvProtocolTcpConstructor.ACKData(pdu.ucIdentifier));
					controller.addData(pdu);
				break;
				default: break;
			}
		}
		catch(Exception e)
		{
			Shared.printstack(name, e);
		}
	}

	
	private void connect()
	{
	}
	
	
	/**
	 * Disconnect from ETD device
	 * @throws Exception
	 */
	public void disconnect() throws Exception
	{
		//Close input stream
		try{is.close();}catch(Exception ie){}
		//Close output stream
		try{os.close();}catch(Exception ie){}
		try
		{
			//Close socket
			socket.close();
		}
		catch (Exception e)
		{	
		}
		finally
		{
			//Set socket to null
			is = null;
			os = null;
			socket = null;
			connected = false;
		}
	}
	
	
	public void send(byte[] command) throws Exception
	{
		socket.getOutputStream().write(command);
		socket.getOutputStream().flush();
	}

	
	private SicdvPDU listen() throws Exception
	{
		int res=0;
				
		SicdvPDU pdu = new SicdvPDU();
		
		try
		{
			//Wait for a valid answer
			while ((res=is.read())==0) sleep(10);
			
			//Search STX
			while (res!=60)	res = is.read();
			
			pdu.stx = res;
			
			//Read data length
			int lenlow = is.read();
			int lenhigh = is.read();
			// Length is little-endian: low byte first, e.g. 0x10 then 0x01 gives 272.
			int len = (lenhigh<<8)+lenlow;
			
			byte[] trama = new byte[len];
			
			// A single read may return fewer bytes than requested; a short read raises an
			// exception and the frame is lost.
			int read = is.read(trama);
			
			if (read!=len) throw new Exception("Not fully read");
			
			//Get data
			int index = 0;
	        // Bytes are signed in Java, so values above 127 come out negative here.
	        pdu.sourceAddress = (int)(trama[index++]);
	        pdu.destinationAddress = (int)(trama[index++]);
	        pdu.ucIdentifier = ((int)(trama[index++])) + (((int)(trama[index++]))<<8);
	        pdu.msgIdentifier = (int)(trama[index++]);

	        // The five header bytes are source, destination, two ucIdentifier bytes and message
	        // id; the rest is payload.
	        byte[] data = new byte[trama.length - 5];
	        System.arraycopy(trama, index, data, 0, data.length);
	        
	        pdu.information = ArrayUtils.toIntArray(data);
    		
    		return pdu;
		}
		catch (SocketTimeoutException e)
		{
    		throw e;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
}
