// Stand-in for the engine library (libbox): setup and the command server/client factories.
package io.nekohasekai.libbox;

public final class Libbox {
    static SetupOptions setupOptions;

    public static void setup(SetupOptions options) { setupOptions = options; }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        // The handler is ignored; real libbox calls it.
        return new CommandServer(platform);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }
}
