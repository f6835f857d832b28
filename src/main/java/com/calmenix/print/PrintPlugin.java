/*
 * Cordova plugin that lists bonded Bluetooth devices of one device class, opens an RFCOMM link to
 * one of them and sends text or raw bytes through a Printer. execute is the single entry point and
 * first requires a present, enabled adapter; when Bluetooth is off it parks the call in the
 * RequestRegistry and launches the enable prompt, and onActivityResult replays it. On API S and
 * later, connect and listDevices park the call the same way while permissions are requested, and
 * onRequestPermissionResult replays it or reports the denials. A successful connect must come
 * before the print and disconnect actions.
 */
package com.calmenix.print;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import printing.Printer;
import printing.PrinterConnection;

public class PrintPlugin extends CordovaPlugin {
    private Context appContext;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Stored as the request code of enable-Bluetooth entries so that onActivityResult can tell
     * them apart from permission entries, which the registry stores with -1.
     */
    private int enableRequestCode = 1;
    /**
     * Holds calls waiting on the enable prompt or a permission dialog; its ids double as the
     * Android request codes, so each result finds its own call.
     */
    private RequestRegistry requests;

    /**
     * printer and connection are set only by a successful connect. Each connect that reaches
     * the device closes the previous socket and sets a new one, which it closes again if the
     * link fails. The print and disconnect actions use them directly and report any exception
     * through the error callback.
     */
    Printer printer = null;
    PrinterConnection connection = null;

    /**
     * Checked before connect and listDevices on API S and later; only the ones still denied are
     * requested.
     */
    private static final String[] BLUETOOTH_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
    };

    private static final java.util.UUID SPP_UUID =
            java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Closed and replaced on each connect that reaches the device; disconnect closes it last, even
     * when closing the printer or connection throws.
     */
    BluetoothSocket socket = null;

    /**
     * Maps each event kind to the name passed to the JavaScript fireEvent call.
     */
    private enum EventType {
        BT_STATE_CHANGE("btStateChange"),
        BT_DEVICE_EVENT("btDeviceEvent");

        private final String eventName;

        EventType(String eventName) {
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }
    }

    /**
     * args[0] is the MAC address; getRemoteDevice throws for a malformed address, and that
     * exception, like a failed link, reaches the error callback.
     */
    private void connect(CallbackContext callbackContext, JSONArray args) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hasMissingPermissions()) {
                // The call is parked and replayed from onRequestPermissionResult once every
                // permission is granted.
                requestPermissionsThenRun("connect", args, callbackContext);
                return;
            }

            String mac = args.getString(0);
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);

            // An ongoing discovery scan slows or disturbs an RFCOMM connection attempt, so it is
            // cancelled first.
            bluetoothAdapter.cancelDiscovery();

            // socket.connect() blocks the calling thread until the link is up or fails, so execute
            // runs this on Cordova's thread pool. A failure is reported through the error callback.
            if (socket != null) {
                socket.close();
            }
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            try {
                socket.connect(); // blocking
            } catch (java.io.IOException e) {
                // The new socket is closed before rethrowing, so a failed attempt leaves no open
                // link, though the field still points at the closed socket.
                socket.close();
                throw e;
            }

            java.io.InputStream in = socket.getInputStream();
            java.io.OutputStream out = socket.getOutputStream();

            // The Printer is built from the streams the connection returns, so both work over the
            // same socket.
            connection = new PrinterConnection(in, out);
            printer = new Printer(connection.getInput(), connection.getOutput());

            callbackContext.success("success");
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void disconnect(CallbackContext callbackContext) {
        try {
            try {
                printer.close();
                connection.close();
            } finally {
                socket.close();
            }
            callbackContext.success("success");
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Builds a fixed JSON payload and hands it to the web view on the UI thread; execute calls
     * this after each listDevices action.
     */
    private void dispatchEvent(EventType eventType) {
        JSONObject event = new JSONObject();
        try {
            event.put("a", 1);
            event.put("b", "fgdvasmkvcl");
        } catch (JSONException e) {
            e.getMessage();
        }
        String payload = event.toString();
        // WebView.loadUrl must run on the UI thread.
        cordova.getActivity().runOnUiThread(() -> loadEventScript(eventType, payload));
    }

    private void loadEventScript(EventType eventType, String payload) {
        // The payload is spliced in as a JavaScript object literal, so it has to be valid JSON;
        // the event name sits inside single quotes.
        String js = "javascript:Print.events.fireEvent('" + eventType.getEventName() + "', " + payload + ")";
        webView.loadUrl(js);
    }

    /**
     * Succeeds with a JSON array of the bonded devices whose device class equals 1664, one object
     * each with address, name, class fields, type, bond state and, when known, UUID strings.
     */
    private void listDevices(CallbackContext callbackContext) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hasMissingPermissions()) {
                requestPermissionsThenRun("listDevices", new JSONArray(), callbackContext);
                return;
            }
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            JSONArray devices = new JSONArray();
            for (BluetoothDevice device : pairedDevices) {
                BluetoothClass btClass = device.getBluetoothClass();
                if(btClass.getDeviceClass() == 1664) {
                    JSONObject deviceJson = new JSONObject();
                    deviceJson.put("address", device.getAddress());
                    deviceJson.put("name", device.getName());
                    deviceJson.put("btClass", btClass);
                    deviceJson.put("majorClass", btClass.getMajorDeviceClass());
                    deviceJson.put("deviceClass", btClass.getDeviceClass());
                    deviceJson.put("type", device.getType());
                    // getUuids returns null when the device's services were never fetched; the
                    // uuids key is then left out.
                    if (device.getUuids() != null) {
                        JSONArray uuids = new JSONArray();
                        for (ParcelUuid uuid : device.getUuids()) {
                            uuids.put(uuid.toString());
                        }
                        deviceJson.put("uuids", uuids);
                    }
                    deviceJson.put("bondState", device.getBondState());
                    devices.put(deviceJson);
                }
            }
            callbackContext.success(devices);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Expects args[1] as the text and args[2] as a charset name; an unknown charset throws
     * UnsupportedEncodingException, which reaches the error callback like any other failure.
     */
    private void printRaw(CallbackContext callbackContext, JSONArray args) {
        try {
            // Initialize device
            printer.initialize();

            // Send text
            String text = args.getString(1);
            String encoding = args.getString(2);
            byte[] textBytes = text.getBytes(encoding);
            printer.write(textBytes);
            printer.flush();

            callbackContext.success("success");
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * args[1] is an array of strings, args[2] an array of int arrays and args[3] the charset. Text
     * i is written, then byte group i if there is one, so texts ["A","B"] with groups [[27,64]]
     * send A, 27, 64, then B. Groups beyond the number of texts are ignored, and one flush ends
     * the job.
     */
    private void printRawWithBytes(CallbackContext callbackContext, JSONArray args) {
        try {
            // Initialize device
            printer.initialize();

            JSONArray textsArray = args.getJSONArray(1);
            JSONArray bytesArray = args.getJSONArray(2);

            for (int i = 0; i < textsArray.length(); i++) {
                String text = textsArray.getString(i);
                byte[] textBytes = text.getBytes(args.getString(3));
                printer.write(textBytes);

                if(i < bytesArray.length()) {
                    JSONArray bytesElement = bytesArray.getJSONArray(i);
                    byte[] sendBytes = new byte[bytesElement.length()];
                    for(int j = 0; j < bytesElement.length(); j++) {
                        // The cast keeps only the low eight bits, so 255 becomes -1 and 256
                        // becomes 0.
                        sendBytes[j] = (byte) bytesElement.getInt(j);
                    }
                    printer.write(sendBytes);
                }
            }

            printer.flush();
            callbackContext.success("success");
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Works like printRaw but encodes args[1] with the platform default charset instead of a
     * charset given by the caller.
     */
    private void printText(CallbackContext callbackContext, JSONArray args) {
        try {
            // Initialize device
            printer.initialize();

            // Send text
            String text = args.getString(1);
            byte[] textBytes = text.getBytes();
            printer.write(textBytes);
            printer.flush();

            callbackContext.success("success");
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Only permissions still denied are requested; the registry id is the Cordova request code, so
     * onRequestPermissionResult can take the parked call back.
     */
    private void requestPermissionsThenRun(String action, JSONArray args, CallbackContext cb) {
        ArrayList<String> needed = new ArrayList<>();
        for (String perm : BLUETOOTH_PERMISSIONS) {
            int check = ContextCompat.checkSelfPermission(appContext, perm);
            if (check == android.content.pm.PackageManager.PERMISSION_DENIED) {
                needed.add(perm);
            }
        }
        int requestId = requests.enqueue(action, args, cb);
        // Cordova signature: requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions)
        cordova.requestPermissions(this, requestId, needed.toArray(new String[0]));
    }

    /**
     * Returns true as soon as any listed permission is denied.
     */
    private boolean hasMissingPermissions() {
        for (String perm : BLUETOOTH_PERMISSIONS) {
            if (ContextCompat
                    .checkSelfPermission(appContext, perm) == android.content.pm.PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (this.bluetoothAdapter == null) {
            callbackContext.error("Bluetooth is not supported on this device");
        } else if (!this.bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            // The registry id, not enableRequestCode, becomes the activity request code;
            // enableRequestCode stays inside the entry to mark it as an enable request.
            int requestCode = requests.enqueueWithRequestCode(action, args, callbackContext, this.enableRequestCode);

            cordova.startActivityForResult(this, enableBtIntent, requestCode);
        } else if (action.equals("listDevices")) {
            listDevices(callbackContext);
            // The event fires even when listDevices only parked the call for permissions.
            dispatchEvent(EventType.BT_STATE_CHANGE);
        } else if (action.equals("connect")) {
            // connect blocks on the socket, so it runs off the thread that calls execute, and its
            // callback is sent from the pool thread.
            cordova.getThreadPool().execute(() -> connect(callbackContext, args));
        } else if (action.equals("printText")) {
            printText(callbackContext, args);
        } else if (action.equals("printRaw")) {
            printRaw(callbackContext, args);
        } else if (action.equals("printRawWithBytes")) {
            printRawWithBytes(callbackContext, args);
        } else if (action.equals("disconnect")) {
            disconnect(callbackContext);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // The registry must exist before any execute; a null adapter makes every action fail with
        // the unsupported message.
        requests = new RequestRegistry();

        this.appContext = cordova.getContext();
        this.bluetoothManager =
                ContextCompat.getSystemService(appContext, BluetoothManager.class);

        this.bluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The entry is removed whatever the outcome. With RESULT_OK the original call is replayed
        // and now passes the enabled check; otherwise it fails with "Bluetooth is not enabled".
        RequestRegistry.PendingRequest request = requests.take(requestCode);

        if (request.getRequestCode() == enableRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    execute(request.getPluginAction(), request.getArgs(), request.getCallback());
                } catch (JSONException e) {
                    request.getCallback().sendPluginResult(
                            new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                }
            } else {
                request.getCallback().sendPluginResult(
                        new PluginResult(PluginResult.Status.ERROR, "Bluetooth is not enabled"));
            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Any denied permission fails the call with an object holding the error text and the
        // denied permission names; when none are denied the call is replayed through execute.
        RequestRegistry.PendingRequest request = requests.take(requestCode);

        JSONArray denied = new JSONArray();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == android.content.pm.PackageManager.PERMISSION_DENIED) {
                denied.put(permissions[i]);
            }
        }
        if (denied.length() > 0) {
            // The double-brace block is an anonymous HashMap subclass filled in its initializer
            // and then wrapped as a JSONObject.
            request.getCallback().sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject(new HashMap<String, Object>() {{
                put("error", "Permission denied");
                put("permissions", denied);
            }})));
            return;
        }
        execute(request.getPluginAction(), request.getArgs(), request.getCallback());
    }

}
