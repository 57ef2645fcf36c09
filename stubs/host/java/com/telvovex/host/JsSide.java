/*
 * Stand-in for the JavaScript side of the app: it records each call the native side makes into
 * a JavaScript module (module, method, arguments) in the order they arrive.
 */
package com.telvovex.host;

import java.util.ArrayList;
import java.util.List;

public final class JsSide {
    public static final class Call {
        public final String module;
        public final String method;
        public final List<Object> args;

        Call(String module, String method, List<Object> args) {
            this.module = module;
            this.method = method;
            this.args = args;
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private JsSide() {}

    static synchronized void receive(String module, String method, List<Object> args) {
        calls.add(new Call(module, method, args));
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** Payloads of the device events named eventName that reached this side so far. */
    public static synchronized List<Object> events(String eventName) {
        List<Object> payloads = new ArrayList<>();
        for (Call c : calls) {
            if (c.method.equals("emit") && eventName.equals(c.args.get(0))) payloads.add(c.args.size() > 1 ? c.args.get(1) : null);
        }
        return payloads;
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
