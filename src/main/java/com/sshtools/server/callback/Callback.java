package com.sshtools.server.callback;

import com.sshtools.client.tasks.Task;
import com.sshtools.common.ssh.SshConnection;

/**
 * A registered callback session, exposing its id, user, connection, remote address and memo, and
 * accepting tasks to run.
 */
public interface Callback {
    /**
     * Gets unique id.
     * 
     * @return the uuid
     */
    String getUuid();

    /**
     * Gets username.
     * 
     * @return the username
     */
    String getUsername();

    /**
     * Gets {@code SshConnection}.
     * 
     * @return the {@code SshConnection}
     */
    SshConnection getConnection();

    /**
     * Gets remote address.
     * 
     * @return the remote address
     */
    String getRemoteAddress();

    /**
     * Gets the memo.
     * 
     * @return the memo
     */
    String getMemo();

    /**
     * Adds a new task.
     * 
     * @param task
     *            the task to add
     */
    void addTask(Task task);
}
