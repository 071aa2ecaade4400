/*
 * Stand-in for the VPN engine's config reader (the engine is a device that can't be had here): reads the
 * "option arguments" lines of an OpenVPN-style config into a VpnProfile.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, String[]> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            String[] words = line.split("\\s+");
            options.put(words[0], words);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2) {
            throw new ConfigParseError("no remote in the config");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[1];
        profile.mServerPort = remote.length > 2 ? remote[2] : "1194";
        return profile;
    }
}
