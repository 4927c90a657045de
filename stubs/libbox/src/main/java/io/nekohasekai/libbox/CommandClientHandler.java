// Stand-in for the engine library (libbox): receives what a command client subscribed to.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();
    void disconnected(String message);
    void setDefaultLogLevel(int level);
    void clearLogs();
    void writeLogs(LogIterator logs);
    void writeStatus(StatusMessage message);
    void writeGroups(OutboundGroupIterator groups);
    void initializeClashMode(StringIterator modes, String current);
    void updateClashMode(String mode);
    void writeConnectionEvents(ConnectionEvents events);
    void writeOutbounds(OutboundGroupItemIterator outbounds);
}
