/*
 * Part of the toolbox stand-ins (ping, traceroute, STUN): the native core runs one of each tool at
 * a time, so starting another run cancels the one before, and cancel stops the one running.
 */
package io.nekohasekai.sagernet.shadows;

import org.json.JSONException;

import libcore.ToolboxCallback;

final class OneRunAtATime {

    interface Run {
        String execute(ToolboxCallback callback) throws JSONException;

        void cancel();
    }

    private volatile Run current;

    String start(Run run, ToolboxCallback callback) throws JSONException {
        Run previous = current;
        if (previous != null) previous.cancel();
        current = run;
        try {
            return run.execute(callback);
        } finally {
            if (current == run) current = null;
        }
    }

    boolean cancel() {
        Run run = current;
        if (run == null) return false;
        run.cancel();
        return true;
    }
}
