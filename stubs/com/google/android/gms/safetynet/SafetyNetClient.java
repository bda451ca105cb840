// Stand-in for Google Play services SafetyNetClient (not served by any registry). Safe Browsing is
// a Google server; this replacement answers lookupUri from a local threat list: the file that the
// system property "qrdog.safebrowsing.threats" names, one "<threat type> <url prefix>" per line
// (e.g. "4 http://malware.example/": 4 harmful application, 5 social engineering; '#' starts a comment). A URL is
// a threat of that type when it starts with the prefix; only the requested types are reported.
// initSafeBrowsing() starts and shutdownSafeBrowsing() stops the Safe Browsing session; lookups outside
// a session, or with no list set, fail as a failed query would.
package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SafetyNetClient {
    public static final String THREATS_PROPERTY = "qrdog.safebrowsing.threats";

    private static volatile boolean initialized = false;

    SafetyNetClient(Context context) {
    }

    /** Starts the Safe Browsing session. */
    public Task<Void> initSafeBrowsing() {
        initialized = true;
        return Tasks.forResult(null);
    }

    /** Ends the Safe Browsing session. */
    public Task<Void> shutdownSafeBrowsing() {
        initialized = false;
        return Tasks.forResult(null);
    }

    public Task<SafetyNetApi.SafeBrowsingResponse> lookupUri(String uri, String apiKey, int... threatTypes) {
        if (!initialized) {
            return Tasks.forException(new IllegalStateException("Safe Browsing session not started"));
        }
        String listPath = System.getProperty(THREATS_PROPERTY);
        if (listPath == null) {
            return Tasks.forException(new IOException("no threat list set in " + THREATS_PROPERTY));
        }
        List<SafeBrowsingThreat> threats = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(listPath), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+", 2);
                if (parts.length < 2) {
                    continue;
                }
                int type = Integer.parseInt(parts[0]);
                if (uri.startsWith(parts[1]) && isRequested(type, threatTypes) && !contains(threats, type)) {
                    threats.add(new SafeBrowsingThreat(type));
                }
            }
        } catch (IOException | NumberFormatException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new SafetyNetApi.SafeBrowsingResponse(threats));
    }

    private static boolean isRequested(int type, int[] threatTypes) {
        for (int t : threatTypes) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(List<SafeBrowsingThreat> threats, int type) {
        for (SafeBrowsingThreat t : threats) {
            if (t.getThreatType() == type) {
                return true;
            }
        }
        return false;
    }
}
