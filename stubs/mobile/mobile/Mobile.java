// Stand-in for the native tunnel core (a gomobile library that is not available here).
// It holds only the members that NativeCore calls. validateConfig checks a profile the way
// LabProfile reads it; start/stop keep the core's own state, from which stats and the version
// come. It moves no packets: there is no tun device on this host.
package mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Mobile {
    private static final String VERSION = "stand-in-1.0";
    private static DialerProtector protector;
    private static long startedAtMillis;
    private static boolean running;

    private Mobile() {}

    public static synchronized String registerDialerProtector(DialerProtector value) {
        if (value == null) return "protector must not be null";
        protector = value;
        return "";
    }

    public static String validateConfig(String profileJson) {
        try {
            JSONObject root = new JSONObject(profileJson);
            int schema = root.getInt("schemaVersion");
            if (schema < 1 || schema > 4) return "unsupported schemaVersion " + schema;
            requireText(root, "id");
            requireText(root, "displayName");
            JSONObject server = root.getJSONObject("server");
            requireText(server, "address");
            requireText(server, "serverName");
            int port = server.getInt("port");
            if (port < 1 || port > 65535) return "server.port out of range";
            root.getJSONObject("tls").getString("pinnedPeerCertSha256");
            JSONArray resolvers = root.getJSONObject("dns").getJSONArray("resolvers");
            if (resolvers.length() == 0) return "dns.resolvers is empty";
            JSONObject tun = root.getJSONObject("tun");
            int mtu = tun.getInt("mtu");
            if (mtu < 576 || mtu > 65535) return "tun.mtu out of range";
            tun.getBoolean("ipv6Enabled");
            root.getJSONObject("routing").getBoolean("allowLan");
            return "";
        } catch (Exception error) {
            return "invalid profile: " + error.getMessage();
        }
    }

    private static void requireText(JSONObject value, String key) throws JSONException {
        if (value.getString(key).trim().isEmpty()) throw new IllegalArgumentException(key + " is empty");
    }

    public static synchronized String start(String profileJson, String credential, String platform, int tunFd) {
        String invalid = validateConfig(profileJson);
        if (!invalid.isEmpty()) return invalid;
        if (credential == null || credential.isEmpty()) return "credential is empty";
        if (tunFd < 0) return "invalid tun descriptor";
        if (running) return "core already running";
        running = true;
        startedAtMillis = System.currentTimeMillis();
        return "";
    }

    public static synchronized String stop(String reason) {
        running = false;
        return "";
    }

    public static String getVersion() {
        return VERSION;
    }

    public static synchronized String getStats() {
        long seconds = running ? (System.currentTimeMillis() - startedAtMillis) / 1000 : 0;
        return "{\"uploadBytes\":0,\"downloadBytes\":0,\"durationSeconds\":" + seconds + "}";
    }
}
