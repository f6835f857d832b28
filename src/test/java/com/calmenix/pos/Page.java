package com.calmenix.pos;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/** The page's side of one call: keeps the last answer. */
public class Page extends CallbackContext {
    public PluginResult answer;

    public Page() {
        super("page", null);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        answer = result;
    }

    public void assertAnswer(PluginResult.Status status, String message) {
        assertEquals(status.ordinal(), answer.getStatus());
        assertEquals(message, answer.getMessage());
    }

    /** Compares only the address and name of each device listed. */
    public void assertDevices(String expected) throws Exception {
        JSONArray devices = new JSONArray(answer.getMessage());
        for (int i = 0; i < devices.length(); i++) {
            devices.put(i, devices.getJSONObject(i).put("btClass", null).put("majorClass", null)
                    .put("deviceClass", null).put("type", null).put("bondState", null));
        }
        assertEquals(expected, devices.toString());
    }
}
