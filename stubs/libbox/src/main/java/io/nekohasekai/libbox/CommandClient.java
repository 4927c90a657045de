// Stand-in for the engine library (libbox): subscribes to the running command server.
package io.nekohasekai.libbox;

public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private Thread status;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        CommandServer server = CommandServer.running;
        if (server == null) throw new Exception("connect command server: not running");
        handler.connected();
        // Only command 1 gets data here, as status; real libbox also streams other subscriptions,
        // such as logs and groups.
        if (!options.commands.contains(1)) return;
        long interval = options.getStatusInterval();
        status = new Thread(() -> {
            try {
                while (CommandServer.running == server) {
                    handler.writeStatus(server.status());
                    Thread.sleep(interval / 1_000_000, (int) (interval % 1_000_000));
                }
                handler.disconnected("command server closed");
            } catch (InterruptedException e) {
            }
        });
        status.setDaemon(true);
        status.start();
    }

    public void disconnect() {
        if (status != null) status.interrupt();
    }
}
