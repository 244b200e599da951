/*
 * Body of a COMMAND_INVOKE message. Gson fills the playout command and its string arguments, and
 * MessagingClient wraps the object in a CommandInvokeEvent.
 */
package tv.fenlebex.library.managers.messaging.model2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.messaging.model.PlayoutType;

@SuppressWarnings("unused")
public class CommandBody implements Serializable {

    @SerializedName("command")
    private PlayoutType command;

    @SerializedName("arguments")
    private List<String> arguments;

    public PlayoutType getCommand() {
        return command;
    }

    public List<String> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return String.format("CommandBody [command type: %s, arguments: %s]", command, arguments);
    }
}
