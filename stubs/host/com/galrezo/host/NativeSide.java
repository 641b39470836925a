// Stand-in for the Qt host's C++ side: the end of every native method of GroupPlayer,
// IntentReceiver and PermissionsObserver. The shadows beside this file hand each call here; it is
// printed and kept, so a run shows it and a test can read it.
package com.galrezo.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeSide {
    /** One call that reached the native side: the Java object it came from, the method and its arguments. */
    public static final class Call {
        public final Object from;
        public final String method;
        public final List<Object> args;

        Call(Object from, String method, Object[] args) {
            this.from = from;
            this.method = method;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            String args = this.args.toString();
            return from.getClass().getSimpleName() + "." + method + "(" + args.substring(1, args.length() - 1) + ")";
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private NativeSide() {
    }

    static synchronized void receive(Object from, String method, Object... args) {
        Call call = new Call(from, method, args);
        calls.add(call);
        System.out.println("native: " + call);
    }

    /** The calls received so far of the named method, oldest first. */
    public static synchronized List<Call> calls(String method) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.method.equals(method)) found.add(call);
        }
        return found;
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
