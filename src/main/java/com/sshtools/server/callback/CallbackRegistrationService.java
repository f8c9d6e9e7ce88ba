/*
 * Contract for callback clients: registration takes an SshConnection, while lookup, membership
 * check and removal take a uuid string; SSH option resolution is inherited.
 */
package com.sshtools.server.callback;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.vsession.commands.ssh.SshOptionsResolver;

import java.util.Collection;

public interface CallbackRegistrationService extends SshOptionsResolver {

    Collection<? extends Callback> getCallbacks();

    Callback getCallbackByUUID(String uuid);

    void registerCallbackClient(SshConnection con);

    void unregisterCallbackClient(String uuid);

    boolean isRegistered(String uuid);

}
