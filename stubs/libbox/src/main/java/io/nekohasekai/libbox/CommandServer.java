// Stand-in for the engine library (libbox): runs the service from a sing-box JSON config and
// serves status to command clients.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommandServer {
    static volatile CommandServer running;
    private final PlatformInterface platform;
    private boolean serving;
    private int tunFd = -1;
    // Bytes moved through the tun; this stand-in forwards none, so they stay 0.
    private long uplinkTotal, downlinkTotal;

    CommandServer(PlatformInterface platform) { this.platform = platform; }

    public void start() throws Exception {
        if (Libbox.setupOptions == null) throw new Exception("start command server: Libbox.setup was not called");
        // Opens no listener, unlike real libbox; clients find this server through running.
        running = this;
    }

    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        JSONObject config;
        try {
            config = new JSONObject(configContent);
        } catch (JSONException e) {
            throw new Exception("decode config: " + e.getMessage());
        }
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new Exception("decode config: missing outbounds");
        closeService();
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                tunFd = platform.openTun(new TunOptions(inbound, options));
                break;
            }
        }
        // Unlike real libbox, no engine starts; only the tun is opened.
        serving = true;
    }

    synchronized StatusMessage status() { return new StatusMessage(serving, uplinkTotal, downlinkTotal); }

    public synchronized void closeService() {
        serving = false;
        tunFd = -1;
    }

    public void close() {
        closeService();
        if (running == this) running = null;
    }
}
