// Stand-in for the engine library (libbox): what a command client subscribes to, and how often.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class CommandClientOptions {
    final List<Integer> commands = new ArrayList<>();
    private long statusInterval;

    public void addCommand(int command) { commands.add(command); }
    public long getStatusInterval() { return statusInterval; }
    public void setStatusInterval(long statusInterval) { this.statusInterval = statusInterval; }
}
