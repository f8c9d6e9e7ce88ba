/*
 * Runs a small HTTP server for interop calls: run accepts sockets and hands each one to its own
 * daemon thread running connection, which parses the request line, headers, query string and body
 * of each request, then passes them to operation. operation looks up the named method by
 * reflection, calls it and writes the answer through answer, which is the only code that writes a
 * full response. The volatile listenerImplementation is the one state shared with other threads,
 * and requests get status 503 until setListenerImplementation has been called. Binding happens in
 * the constructor, so the port is already reserved before run starts.
 */
package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.servers.Shared;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Interop server. Accepts HTTP/1.1 connections on the configured port and answers every request of
 * a connection in turn, until the client closes it or asks for "Connection: close". The query string
 * gives the parameters and the body, if any, the JSON body message. The "operation" parameter
 * names the public method of the listener implementation that takes InteropParameters; its
 * InteropResponse is answered as JSON with status 200, and its error message as text with an error
 * status.
 */
public class ControllerListener extends Controller 
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	private String name = null;
	/**
	 * Bound in the constructor and closed when run leaves its loop, which frees the port.
	 */
	private ServerSocket serverSocket = null;
	
	/**
	 * Null until the server sets it; requests are refused meanwhile.
	 */
	private volatile ListenerImplementation listenerImplementation = null;
	
	
	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************

	/**
	 * Binds the port at once, so a port in use fails the start-up.
	 */
	public ControllerListener(int port) throws Exception 
	{
		name = Shared.getMessage("Controller listener");
		setName(name);
		// A port of 0 lets the system choose a free port, which is why run traces getLocalPort
		// rather than the configured value.
		serverSocket = new ServerSocket(port);
	}
	
	
	// ***************************************************************************************************
	// *** GETTERS & SETTERS ****************************************************************************
	// ***************************************************************************************************

	public void setListenerImplementation(ListenerImplementation listenerImplementation) 
	{
		this.listenerImplementation = listenerImplementation;
	}
	
	
	// ***************************************************************************************************
	// *** METHODS **************************************************************************************
	// ***************************************************************************************************

	@Override
	public void run() 
	{
		Shared.traceInformation(name, Shared.getMessage("Starting"), "" + serverSocket.getLocalPort());
		
		// accept blocks, so this condition is checked again only after a connection arrives or
		// accept throws.
		while (!isInterrupted() && !exit) 
		{
			try 
			{
				Socket socket = serverSocket.accept();
				// One thread per connection keeps a slow client from holding up accept, and the
				// daemon flag stops these threads from keeping the JVM alive.
				Thread connection = new Thread(() -> connection(socket), name + " " + socket.getRemoteSocketAddress());
				connection.setDaemon(true);
				connection.start();
			} 
			catch (Exception exception) 
			{
				// Once the socket is closed, every accept call throws, so looping on would spin
				// forever.
				if (serverSocket.isClosed()) break;
				Shared.printstack(name, exception);
			}
		}
		
		try 
		{
			serverSocket.close();
		} 
		catch (Exception exception) 
		{
		}
		Shared.traceInformation(name, Shared.getMessage("Finishing"));
	}
	
	
	/**
	 * Answers the requests of one connection until it is closed.
	 */
	private void connection(Socket socket) 
	{
		// Try-with-resources closes the socket on every return path, including the silent catch
		// below.
		try (Socket s = socket) 
		{
			InputStream input = new BufferedInputStream(socket.getInputStream());
			OutputStream output = socket.getOutputStream();
			
			while (true) 
			{
				// Request line, e.g. "GET /?operation=getVehicles&etd=etd-1 HTTP/1.1"
				String requestLine = Serialization.readLine(input);
				// Null is taken as the client closing the stream. Blank lines between requests are
				// skipped.
				if (requestLine == null) return;
				if (requestLine.length() == 0) continue;
				String[] request = requestLine.split(" ");
				// The response is written with keepAlive false, so the client is told to close,
				// and the connection ends here.
				if (request.length < 3) 
				{
					answer(output, 400, "Bad Request", "text/plain", requestLine, false);
					return;
				}
				// HTTP/1.1 keeps the connection open by default and other versions close it, until
				// a Connection header changes that.
				boolean keepAlive = request[2].equalsIgnoreCase("HTTP/1.1");
				
				// Headers
				int length = 0;
				boolean expectContinue = false;
				String line;
				while ((line = Serialization.readLine(input)) != null && line.length() > 0) 
				{
					int index = line.indexOf(':');
					if (index <= 0) continue;
					String header = line.substring(0, index).trim();
					String value = line.substring(index + 1).trim();
					// A value that is not a number makes parseInt throw, which ends the connection
					// without an answer.
					if (header.equalsIgnoreCase("Content-Length")) 
						length = Integer.parseInt(value);
					else if (header.equalsIgnoreCase("Connection")) 
						keepAlive = !value.toLowerCase().contains("close") && (keepAlive || value.toLowerCase().contains("keep-alive"));
					else if (header.equalsIgnoreCase("Expect")) 
						expectContinue = value.equalsIgnoreCase("100-continue");
				}
				// The stream ended before the blank line that closes the headers, so no request is
				// answered.
				if (line == null) return;
				
				// Parameters and body
				InteropParameters parameters = new InteropParameters();
				// For example, "/?operation=getVehicles&etd=etd-1" gives operation=getVehicles and
				// etd=etd-1. A pair with no '=' gets an empty value.
				int index = request[1].indexOf('?');
				if (index >= 0) 
				{
					for (String pair : request[1].substring(index + 1).split("&")) 
					{
						if (pair.length() == 0) continue;
						int equals = pair.indexOf('=');
						String parameter = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
						String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
						parameters.addParameter(parameter, value);
					}
				}
				if (length > 0) 
				{
					// The interim 100 Continue is sent only when a body is expected and before
					// reading it, because a client waiting for it holds the body back until then.
					if (expectContinue) 
					{
						output.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.UTF_8));
						output.flush();
					}
					// readNBytes stops early only at end of stream, so a short body means the
					// client left mid-request and gets no answer.
					byte[] body = input.readNBytes(length);
					if (body.length < length) return;
					parameters.setBodyMessage(new String(body, StandardCharsets.UTF_8));
				}
				
				operation(output, parameters, keepAlive);
				
				if (!keepAlive) return;
			}
		} 
		catch (Exception exception) 
		{
			// The client closed the connection or stopped answering
		}
	}
	
	
	/**
	 * Calls the method of the listener implementation named by the "operation" parameter and
	 * answers its response, or the reason why there is none.
	 */
	private void operation(OutputStream output, InteropParameters parameters, boolean keepAlive) throws IOException 
	{
		// Reading the field once keeps the null check and the invoke on the same instance, even if
		// another thread sets it in between.
		ListenerImplementation implementation = listenerImplementation;
		String operation = (String) parameters.getParameterValue("operation");
		if (implementation == null) 
		{
			answer(output, 503, "Service Unavailable", "text/plain", Shared.getMessage("Service not available"), keepAlive);
			return;
		}
		if (operation == null) 
		{
			answer(output, 400, "Bad Request", "text/plain", Shared.getMessage("No operation"), keepAlive);
			return;
		}
		
		Method method = null;
		try 
		{
			// getMethod finds only public methods, inherited ones included, that take exactly one
			// InteropParameters.
			method = implementation.getClass().getMethod(operation, InteropParameters.class);
		} 
		catch (NoSuchMethodException exception) 
		{
		}
		// A method with another return type is answered as not found, the same as a missing one.
		if (method == null || !InteropResponse.class.isAssignableFrom(method.getReturnType())) 
		{
			answer(output, 404, "Not Found", "text/plain", Shared.getMessage("Operation not available") + ": " + operation, keepAlive);
			return;
		}
		
		try 
		{
			InteropResponse response = (InteropResponse) method.invoke(implementation, parameters);
			answer(output, 200, "OK", "application/json", Serialization.toString(response), keepAlive);
		} 
		catch (InvocationTargetException exception) 
		{
			// The cause is what the operation itself threw. The wrapper's own message would hide
			// it.
			answer(output, 500, "Internal Server Error", "text/plain", message(exception.getCause()), keepAlive);
		} 
		catch (Exception exception) 
		{
			answer(output, 500, "Internal Server Error", "text/plain", message(exception), keepAlive);
		}
	}
	
	
	private static String message(Throwable exception) 
	{
		if (exception == null) return "";
		// An exception without a message is answered with its toString text, which names its
		// class.
		return exception.getMessage() != null ? exception.getMessage() : exception.toString();
	}
	
	
	private static void answer(OutputStream output, int code, String reason, String type, String text, boolean keepAlive) throws IOException 
	{
		// Content-Length counts UTF-8 bytes, not characters: "é" adds 2.
		byte[] body = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
		String header = "HTTP/1.1 " + code + " " + reason + "\r\n" +
				"Content-Type: " + type + "; charset=UTF-8\r\n" +
				"Content-Length: " + body.length + "\r\n" +
				"Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n";
		output.write(header.getBytes(StandardCharsets.UTF_8));
		output.write(body);
		output.flush();
	}
}
