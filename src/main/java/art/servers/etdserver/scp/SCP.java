/*
 * Copies files or folders from a remote host over SCP, using the configured address, port, user
 * and password. Each download opens its own SSH client and closes it in finally. connect and
 * disconnect manage a separate JSch session that checks host keys against the user's known_hosts.
 * The status field is set to -1 while a transfer runs and to 0 when one completes.
 */
package art.servers.etdserver.scp;

import art.servers.etdserver.configuration.ConfigurationDetail_SCP;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.sshtools.client.SshClient;
import com.sshtools.client.scp.ScpClient;
import com.sshtools.client.tasks.FileTransferProgress;
import com.sshtools.common.files.direct.DirectFileFactory;

import java.io.File;

public class SCP
{
	private ConfigurationDetail_SCP		configuration = null;
	private Session						session = null;

	/**
	 * -1 until a transfer completes, or while one is in progress; 0 after the last one completed.
	 */
	public int							status = -1;

	/**
	 * Milliseconds to wait for the SSH connection; without a limit, a server that drops the
	 * connection while it is being set up leaves the caller waiting for ever.
	 */
	private static final long			CONNECT_TIMEOUT = 10000L;


	public SCP (ConfigurationDetail_SCP configuration)
	{
		this.configuration = configuration;
	}



	public void downloadFolder (String remoteFolder, File localFolder) throws Exception 
	{
		SshClient sshclient = null;
		ScpClient scpclient = null;
		try
		{
			sshclient = newClient();
			// Local paths are passed as absolute, so they do not depend on the working-directory
			// root given to the file factory.
			scpclient = new ScpClient(new DirectFileFactory(new File(".")), sshclient);
			// Creates the target folder and its parents before the copy; the true flag copies the
			// folder's contents recursively.
			localFolder.mkdirs();
			scpclient.get(localFolder.getAbsolutePath(), remoteFolder, true, new MyFileTransferProgress());
		}
		finally
		{			
			closeChannel(sshclient, scpclient);
		}
	}



	public void downloadFile (String remoteFile, File localFile) throws Exception
	{
		SshClient sshclient = null;
		ScpClient scpclient = null;
		try
		{
			sshclient = newClient();
			scpclient = new ScpClient(new DirectFileFactory(new File(".")), sshclient);
			scpclient.get(localFile.getAbsolutePath(), remoteFile, false, new MyFileTransferProgress());
		}
		finally
		{			
			closeChannel(sshclient, scpclient);
		}
	}

	// The client's algorithms are set up by the first client made; two made at once may find none.
	private SshClient newClient() throws Exception
	{
		synchronized (SCP.class)
		{
			return new SshClient(configuration.address, configuration.port, configuration.username, CONNECT_TIMEOUT, configuration.password.toCharArray());
		}
	}

	/**
	 * Each step is tried on its own, so a failure, or a null client after newClient failed, does
	 * not skip the rest.
	 */
	private void closeChannel(SshClient sshclient, ScpClient scpclient) {
		try {scpclient.exit();} catch (Exception ex) {;};
		try {sshclient.disconnect();} catch (Exception ex) {;};
		try {sshclient.close();} catch (Exception ex) {;};		
	}



	// CONNECT / DISCONNECT

	public void connect() throws Exception
	{
		// A live session is refused rather than replaced, so call disconnect first.
		if (session != null  &&  session.isConnected())
			throw new IllegalAccessException("SFTP session already started");

		JSch jsch = new JSch();
		jsch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts").getPath());
		session = jsch.getSession (configuration.username, configuration.address, configuration.port);
		session.setPassword(configuration.password);
		// "yes" rejects any host whose key is not already in known_hosts.
		session.setConfig("StrictHostKeyChecking", "yes");
		session.connect();
	}


	public final void disconnect()
	{
		try { session.disconnect(); } catch (Exception ex){;}
	}

	public class MyFileTransferProgress implements FileTransferProgress {

		@Override
		public void started(long bytesTotal, String file) {
			SCP.this.status = -1;
		}

		@Override
		public boolean isCancelled() {
			// Transfers are never cancelled from this side.
			return false;
		}

		@Override
		public void progressed(long bytesSoFar) {
			SCP.this.status = -1;			
		}

		@Override
		public void completed() {
			SCP.this.status = 0;			

		}  		
	}
}
