// Stand-in for Getui GTC's ServerManager (com.getui.gtc.server): the built-in server hosts.
package com.getui.gtc.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerManager {
    private static final Map<String, List<String>> buildInServers = new ConcurrentHashMap<>();

    public static void addBuildInServerMap(HashMap<String, List<String>> serverMap) {
        if (serverMap != null) {
            buildInServers.putAll(serverMap);
        }
    }
}
