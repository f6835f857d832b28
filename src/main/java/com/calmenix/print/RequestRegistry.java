/*
 * Keeps calls that wait on an Android result under integer ids, so the result handler can find the
 * call it belongs to. The enqueue methods store a PendingRequest and return its id, which callers
 * pass on as the request code, and take retrieves and removes it.
 */
package com.calmenix.print;

import android.util.SparseArray;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class RequestRegistry {
    /**
     * Advanced by the PendingRequest constructor; ids start at 0 and only grow.
     */
    private int nextId = 0;
    private final SparseArray<PendingRequest> pending = new SparseArray<>();

    /**
     * It is an inner, non-static class so that its constructor can draw the next id from the
     * enclosing registry.
     */
    public class PendingRequest {
        private final String pluginAction;
        public String getPluginAction() {
            return pluginAction;
        }

        private final int requestCode;
        public int getRequestCode() {
            return requestCode;
        }

        private final JSONArray args;
        public JSONArray getArgs() {
            return args;
        }

        private final CallbackContext callback;
        public CallbackContext getCallback() {
            return callback;
        }

        private final int requestId;

        private PendingRequest(String pluginAction, JSONArray args, CallbackContext callback, int requestCode) {
            this.requestId = nextId++;

            this.pluginAction = pluginAction;
            this.args = args;
            this.callback = callback;
            this.requestCode = requestCode;
        }
    }

    public synchronized int enqueue(String pluginAction, JSONArray args, CallbackContext callback) {
        // The value -1 marks entries that carry no specific request code, such as permission
        // requests.
        return enqueueWithRequestCode(pluginAction, args, callback, -1);
    }

    public synchronized int enqueueWithRequestCode(String pluginAction, JSONArray args, CallbackContext callback, int requestCode) {
        PendingRequest pendingRequest = new PendingRequest(pluginAction, args, callback, requestCode);
        pending.put(pendingRequest.requestId, pendingRequest);
        return pendingRequest.requestId;
    }

    /**
     * Returns null for an unknown or already taken id, so each id can be taken once.
     */
    public synchronized PendingRequest take(int id) {
        PendingRequest pendingRequest = pending.get(id);
        pending.remove(id);
        return pendingRequest;
    }
}
