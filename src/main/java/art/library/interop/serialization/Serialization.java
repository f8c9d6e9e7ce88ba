package art.library.interop.serialization;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * JSON serialization of the whole project and the calling side of interop.
 * 
 * Every object is written under its root element: the @JsonRootName of its class, or the simple
 * class name when it has none, e.g. {"Configuration":{...}}. Reading expects the same wrapper, so
 * whatever toString writes, deserialize reads back. Unknown properties are ignored.
 * 
 * Interop runs over HTTP/1.1: the parameters go in the query string of "/", the body (if any) is
 * the JSON text of the request, and the answer is 200 with the InteropResponse JSON, or another
 * status whose text is thrown as a SerializationException.
 */
public class Serialization 
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.configure(SerializationFeature.WRAP_ROOT_VALUE, true)
			.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
	
	
	// ***************************************************************************************************
	// *** SERIALIZATION ********************************************************************************
	// ***************************************************************************************************

	public static <T> T deserialize(Class<T> c, String json) throws SerializationException 
	{
		try 
		{
			return mapper.readValue(json, c);
		} 
		catch (Exception exception) 
		{
			throw new SerializationException(exception.getMessage(), exception);
		}
	}
	
	
	public static <T> T deserialize(Class<T> c, File file) throws SerializationException 
	{
		try 
		{
			return mapper.readValue(file, c);
		} 
		catch (Exception exception) 
		{
			throw new SerializationException(exception.getMessage(), exception);
		}
	}
	
	
	/**
	 * Writes indented JSON; the parent folder must exist.
	 */
	public static void serialize(Object object, File file) throws SerializationException 
	{
		try 
		{
			mapper.writerWithDefaultPrettyPrinter().writeValue(file, object);
		} 
		catch (Exception exception) 
		{
			throw new SerializationException(exception.getMessage(), exception);
		}
	}
	
	
	public static String toString(Object object) throws SerializationException 
	{
		try 
		{
			return mapper.writeValueAsString(object);
		} 
		catch (Exception exception) 
		{
			throw new SerializationException(exception.getMessage(), exception);
		}
	}
	
	
	public static String toPrettyString(Object object) throws SerializationException 
	{
		try 
		{
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
		} 
		catch (Exception exception) 
		{
			throw new SerializationException(exception.getMessage(), exception);
		}
	}
	
	
	/**
	 * Deep copy through JSON into an object of the same runtime class. A copy that fails throws an
	 * unchecked IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T clone(T object) 
	{
		if (object == null) return null;
		try 
		{
			return (T) mapper.readValue(mapper.writeValueAsBytes(object), object.getClass());
		} 
		catch (IOException exception) 
		{
			throw new IllegalArgumentException(exception.getMessage(), exception);
		}
	}
	
	
	// ***************************************************************************************************
	// *** INTEROP **************************************************************************************
	// ***************************************************************************************************

	/**
	 * Sends one request on an open socket and leaves the socket open for the next one. Returns the
	 * InteropResponse.
	 */
	public static Object invoke(String method, InteropParameters parameters, Socket socket) throws SerializationException 
	{
		try 
		{
			return request(method, parameters, socket, true);
		} 
		catch (SerializationException exception) 
		{
			throw exception;
		} 
		catch (Exception exception) 
		{
			throw new SerializationException(exception.getMessage(), exception);
		}
	}
	
	
	/**
	 * Opens a connection for this request only; the timeout (ms) applies to connecting and to each
	 * read. Returns the InteropResponse.
	 */
	public static Object invoke(String method, InteropParameters parameters, String address, int port, int timeout) throws SerializationException 
	{
		try (Socket socket = new Socket()) 
		{
			socket.connect(new InetSocketAddress(address, port), timeout);
			socket.setSoTimeout(timeout);
			return request(method, parameters, socket, false);
		} 
		catch (SerializationException exception) 
		{
			throw exception;
		} 
		catch (Exception exception) 
		{
			throw new SerializationException(exception.getMessage(), exception);
		}
	}
	
	
	private static InteropResponse request(String method, InteropParameters parameters, Socket socket, boolean keepAlive) throws Exception 
	{
		// Request
		StringBuilder query = new StringBuilder();
		for (InteropParameter parameter : parameters.getParameters()) 
		{
			if (parameter.name == null || parameter.value == null) continue;
			query.append(query.length() == 0 ? "?" : "&");
			query.append(URLEncoder.encode(parameter.name, StandardCharsets.UTF_8));
			query.append("=");
			query.append(URLEncoder.encode(parameter.value, StandardCharsets.UTF_8));
		}
		byte[] body = parameters.hasBodyMessage() ? parameters.getBodyMessage().getBytes(StandardCharsets.UTF_8) : new byte[0];
		
		StringBuilder header = new StringBuilder();
		header.append(method.toUpperCase()).append(" /").append(query).append(" HTTP/1.1\r\n");
		header.append("Host: ").append(socket.getInetAddress().getHostAddress()).append(":").append(socket.getPort()).append("\r\n");
		header.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
		if (body.length > 0) header.append("Content-Type: application/json; charset=UTF-8\r\n");
		header.append("Content-Length: ").append(body.length).append("\r\n\r\n");
		
		OutputStream output = socket.getOutputStream();
		output.write(header.toString().getBytes(StandardCharsets.UTF_8));
		output.write(body);
		output.flush();
		
		// Response. The stream is read without a buffer so that nothing of a later answer on the
		// same socket is consumed here.
		InputStream input = socket.getInputStream();
		String statusLine = readLine(input);
		if (statusLine == null) throw new SerializationException("Connection closed");
		String[] status = statusLine.split(" ", 3);
		if (status.length < 2) throw new SerializationException(statusLine);
		int code = Integer.parseInt(status[1]);
		
		int length = -1;
		String line;
		while ((line = readLine(input)) != null && line.length() > 0) 
		{
			int index = line.indexOf(':');
			if (index > 0 && line.substring(0, index).trim().equalsIgnoreCase("Content-Length")) 
				length = Integer.parseInt(line.substring(index + 1).trim());
		}
		
		byte[] content;
		if (length >= 0) 
		{
			content = input.readNBytes(length);
			if (content.length < length) throw new SerializationException("Connection closed");
		}
		else 
		{
			content = input.readAllBytes();
		}
		String text = new String(content, StandardCharsets.UTF_8);
		
		if (code != 200) throw new SerializationException(text);
		return deserialize(InteropResponse.class, text);
	}
	
	
	/**
	 * One header line without its CRLF; null when the stream ends before any byte.
	 */
	public static String readLine(InputStream input) throws IOException 
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = input.read()) != -1) 
		{
			if (b == '\n') break;
			if (b != '\r') line.write(b);
		}
		if (b == -1 && line.size() == 0) return null;
		return line.toString(StandardCharsets.UTF_8);
	}
}
