package art.servers.etdserver.controller;

import art.library.model.devices.etd.information.EtdInformationConnection;
import art.library.model.transactions.traces.Trace;
import art.library.utils.common.ArrayUtils;
import art.library.utils.synchro.Mutex;
import art.servers.controller.Controller;
import art.servers.etdserver.Shared;
import art.servers.etdserver.protocols.sicdv.SicdvConstants;
import art.servers.etdserver.protocols.sicdv.SicdvPDU;
import art.servers.etdserver.protocols.sicdv.SicdvProtocolTcpConstructor;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
		this.name = Shared.getMessage("Controller connection SICDV")+" "+controller.device.information.name;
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
    			// The link is dropped so the next loop reconnects
    			try{disconnect();}catch(Exception ex){}
    		}
    		
    		try
    		{
    			sleep(50);
    		}
    		catch (InterruptedException e)
    		{
    			// An interrupt is kept, so the loop ends
    			Thread.currentThread().interrupt();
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
				case SicdvConstants.SICDV_MSG_RESPONSE_REPORT_INTERVAL:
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

	
	/**
	 * Connect to ETD device, at the address and port of its connection information
	 * @throws Exception
	 */
	private void connect() throws Exception
	{
		EtdInformationConnection connection = controller.device.getDeviceInformation().connection;
		try
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(connection.address, connection.port), connection.timeout);
			is = socket.getInputStream();
			os = socket.getOutputStream();
			connected = true;
		}
		catch (Exception e)
		{
			// Wait before the next try so an unreachable device is not retried every 50 ms
			sleep(1000);
			throw e;
		}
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
			
			//Search STX; end of stream (-1) ends the connection
			while (res!=SicdvConstants.SICDV_STX)	if ((res = is.read())<0) throw new EOFException("End of stream");
			
			pdu.stx = res;
			
			//Read data length
			int lenlow = is.read();
			int lenhigh = is.read();
			// Length is little-endian: low byte first, e.g. 0x10 then 0x01 gives 272.
			int len = (lenhigh<<8)+lenlow;
			
			byte[] trama = new byte[len];
			
			// Reads until the whole frame is in, however the stream splits it; only the end of
			// the stream leaves it short.
			int read = is.readNBytes(trama, 0, len);
			
			if (read!=len) throw new Exception("Not fully read");
			
			//Get data
			int index = 0;
	        // Bytes are read unsigned, 0 to 255.
	        pdu.sourceAddress = trama[index++] & 0xFF;
	        pdu.destinationAddress = trama[index++] & 0xFF;
	        pdu.ucIdentifier = (trama[index++] & 0xFF) + ((trama[index++] & 0xFF)<<8);
	        pdu.msgIdentifier = trama[index++] & 0xFF;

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
