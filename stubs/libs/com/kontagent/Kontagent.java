/*
 * Stand-in for the Kontagent analytics SDK. The analytics server is not part of this game: each
 * running session records what it was sent, in order, where the harness or a test can read it;
 * a stopped one drops it.
 */
package com.kontagent;

import android.content.Context;

import com.kontagent.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Kontagent {
    private static final List<Session> sSessions = new ArrayList<Session>();

    public static class Session implements ISession {
        public final List<String> sent = new ArrayList<String>();
        public String customId;
        public boolean running;

        public void setCustomId(String customId) { this.customId = customId; }
        public void start() { running = true; }
        public void stop() { running = false; }
        public void sendDeviceInformation(Map<String, String> params) { record("device", params); }
        public void revenueTracking(int value, Map<String, String> params) { record("revenue " + value, params); }
        public void customEvent(String name, Map<String, String> params) { record("event " + name, params); }

        /** A stopped session drops what it is sent. */
        private void record(String what, Map<String, String> params) {
            if (running) sent.add(params != null ? what + " " + new TreeMap<String, String>(params) : what);
        }
    }

    /**
     * Every argument is ignored here, while the real SDK sends each session's messages under its
     * API key.
     */
    public static ISession createSession(Context context, String apiKey, String senderId, String mode, Map<String, String> options) {
        Session session = new Session();
        sSessions.add(session);
        return session;
    }

    /** The install is reported by the sessions' device information; nothing more to record. */
    public static void applicationAdded() {
    }

    public static List<Session> getSessions() {
        return sSessions;
    }

    public static void reset() {
        sSessions.clear();
    }
}
