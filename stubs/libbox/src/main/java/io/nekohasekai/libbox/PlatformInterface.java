// Stand-in for the engine library (libbox): what the engine asks of the platform (the VpnService).
package io.nekohasekai.libbox;

/**
 * Only declares the platform calls: tun opening, interface and neighbor monitoring,
 * connection-owner lookup, shell and SSH hooks, and notifications.
 */
public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;
    boolean includeAllNetworks();
    void autoDetectInterfaceControl(int fd);
    boolean usePlatformAutoDetectInterfaceControl();
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    NetworkInterfaceIterator getInterfaces();
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);
    boolean underNetworkExtension();
    void clearDNSCache();
    WIFIState readWIFIState();
    LocalDNSTransport localDNSTransport();
    boolean usePlatformBridge();
    BridgeSession createBridge(BridgeOptions options);
    void registerMyInterface(String name);
    boolean usePlatformShell();
    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term, int rows, int cols);
    void checkPlatformShell();
    PlatformUser lookupUser(String username);
    String lookupSFTPServer();
    String tailscaleHostname();
    String readSystemSSHHostKey();
    int connectSSHAgent();
    boolean useProcFS();
    void startNeighborMonitor(NeighborUpdateListener listener);
    void closeNeighborMonitor(NeighborUpdateListener listener);
    void sendNotification(Notification notification);
    void cancelNotification(String identifier, int typeID);
}
