// Stand-in for the engine library (libbox): what the command server asks of the app.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();
    void serviceReload();
    SystemProxyStatus getSystemProxyStatus();
    void setSystemProxyEnabled(boolean enabled);
    void triggerNativeCrash();
    void writeDebugMessage(String message);
}
