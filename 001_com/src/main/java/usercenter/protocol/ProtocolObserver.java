/*
 * LiveData observer that sends each change to one of two static b handlers. The handler is chosen
 * by the command type given at construction, and it receives the command and the new value cast to
 * CoreResponse.
 */
package usercenter.protocol;

import androidx.lifecycle.Observer;

import com.platform.usercenter.basic.core.mvvm.CoreResponse;
import com.platform.usercenter.basic.core.mvvm.protocol.BaseProtocolTokenHandle;
import com.platform.usercenter.basic.core.mvvm.protocol.BaseProtocolTokenHandleParse;
import com.platform.usercenter.basic.core.mvvm.protocol.ProtocolCommand;

/**
 * Protocol status observer.
 */
public final class ProtocolObserver implements Observer {
    public final ProtocolCommand command;
    public final int commandType;

    public ProtocolObserver(ProtocolCommand command, int commandType) {
        this.commandType = commandType;
        this.command = command;
    }

    @Override
    public void onChanged(Object result) {
        int commandType = this.commandType;
        // Only 0 selects the token handle path; any other value selects the parse path, and a
        // command of the wrong class throws ClassCastException here.
        if (commandType == 0) {
            BaseProtocolTokenHandle.b(
                    (BaseProtocolTokenHandle) command, (CoreResponse) result);
        } else {
            BaseProtocolTokenHandleParse.b(
                    (BaseProtocolTokenHandleParse) command, (CoreResponse) result);
        }
    }
}
