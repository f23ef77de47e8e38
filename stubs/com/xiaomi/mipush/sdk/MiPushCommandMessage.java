/*
 * Stand-in for the Xiaomi push SDK, which no registry here serves: only the members the app calls,
 * written from those callers.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The result of one push command: 0 is success, anything else comes with a reason. */
public class MiPushCommandMessage implements Serializable {
    private final String command;
    private final long resultCode;
    private final String reason;
    private final ArrayList<String> arguments;

    MiPushCommandMessage(String command, long resultCode, String reason, List<String> arguments) {
        this.command = command;
        this.resultCode = resultCode;
        this.reason = reason;
        this.arguments = new ArrayList<>(arguments);
    }

    public String getCommand() {
        return command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }

    public List<String> getCommandArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return command + "(" + arguments + ") = " + resultCode + (reason != null ? " " + reason : "");
    }
}
