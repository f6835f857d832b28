package com.calmenix.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/** The page's side of one call: keeps the last answer and the thread that sent it. */
public class Page extends CallbackContext {
    public PluginResult answer;
    public Thread answeredOn;
    private final CountDownLatch answered = new CountDownLatch(1);

    public Page() {
        super("page", null);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        answer = result;
        answeredOn = Thread.currentThread();
        answered.countDown();
    }

    /** Waits for an answer sent from Cordova's thread pool. */
    public Page await() throws InterruptedException {
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        return this;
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
