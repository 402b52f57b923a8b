/*
 * Callback passed to startTask; sessions give searches an empty one.
 */
package legacy.smart.remote;

import legacy.smart.remote.command.RemoteCommand;

public interface TaskComplete {
    public void complete( RemoteCommand rc );
}
