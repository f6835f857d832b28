/*
 * Drives the Print plugin inside a Robolectric activity. launch sets permissions, the adapter's
 * enabled state and two bonded devices, and call sends an action through execute and returns the
 * Page that receives the answer. Actions that answer from another thread are waited for with
 * await. sent drains the shadow socket's output, so each check sees only the bytes written since
 * the previous one.
 */
package com.calmenix.print;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.calmenix.pos.MainActivity;
import com.calmenix.pos.Page;

import java.io.InputStream;
import java.util.Set;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Drives the PrintPlugin that Cordova made from config.xml, with Robolectric playing the printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintPluginTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * The expected listing holds only the first of the two bonded devices that launch registers,
     * with just address and name, since Page.assertDevices drops the other fields.
     */
    private static final String PRINTERS = "[{\"address\":\"" + MAC + "\",\"name\":\"Printer\"}]";

    private MainActivity activity;
    private BluetoothAdapter adapter;

    private PrintPlugin launch(boolean bluetoothOn, String... granted) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the given permissions are granted, so launch(true) with none leaves every Bluetooth
        // permission missing.
        shadowOf(activity.getApplication()).grantPermissions(granted);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // With Bluetooth support switched off the manager gives no adapter, so the shadow setup is
        // skipped.
        if (adapter != null) {
            shadowOf(adapter).setEnabled(bluetoothOn);
            shadowOf(adapter).setBondedDevices(Set.of(device(MAC, "Printer", 1664), device("66:77:88:99:AA:BB", "Phone", 524)));
        }
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        return (PrintPlugin) appView.getPluginManager().getPlugin("Print");
    }

    private PrintPlugin launchReady() {
        return launch(true, BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
    }

    private static BluetoothDevice device(String mac, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // BluetoothClass has no public constructor, so its int constructor is called by reflection
        // to give each device a class.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(
                BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    private static Page call(PrintPlugin plugin, String action, Object... args) throws Exception {
        Page page = new Page();
        // execute must return true, meaning the action was recognized; the Page comes back before
        // any answer so callers can await or check it.
        assertTrue(plugin.execute(action, new JSONArray(args), page));
        return page;
    }

    private static byte[] sent(PrintPlugin plugin) throws Exception {
        InputStream sink = shadowOf(plugin.socket).getOutputStreamSink();
        // Reading all available bytes empties the sink, so the next call returns only later
        // writes.
        return sink.readNBytes(sink.available());
    }

    @Test
    public void listDevicesAnswersBondedPrintersThenFiresStateChange() throws Exception {
        PrintPlugin plugin = launchReady();
        call(plugin, "listDevices").assertDevices(PRINTERS);
        WebView webView = (WebView) ReflectionHelpers.<CordovaWebView>getField(activity, "appView").getView();
        // Besides the answer, listing is expected to push a btStateChange event into the page
        // through a javascript: URL loaded on the web view.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:Print.events.fireEvent('btStateChange', {"));
    }

    @Test
    public void connectNeedsAMacAddressAndReplacesThePreviousLink() throws Exception {
        PrintPlugin plugin = launchReady();
        // A name that is not a MAC address is answered with an error; await passes even for an
        // answer sent before it is called, because the latch stays counted down.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call(plugin, "connect", "printer").await().answer.getStatus());
        Page connected = call(plugin, "connect", MAC).await();
        connected.assertAnswer(PluginResult.Status.OK, "\"success\"");
        // The answer comes from a thread other than the test's, so connect does its work off the
        // calling thread.
        assertNotSame(Thread.currentThread(), connected.answeredOn);

        BluetoothSocket first = plugin.socket;
        // Robolectric hands out one shared socket until this is cleared; a device makes a new one each time.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        call(plugin, "connect", MAC).await().assertAnswer(PluginResult.Status.OK, "\"success\"");
        // Connecting again leaves the earlier socket disconnected and the new one connected.
        assertFalse(first.isConnected());
        assertTrue(plugin.socket.isConnected());
    }

    @Test
    public void printActionsSendInitializeThenTheirBytes() throws Exception {
        PrintPlugin plugin = launchReady();
        call(plugin, "connect", MAC).await();

        call(plugin, "printText", MAC, "Hi").assertAnswer(PluginResult.Status.OK, "\"success\"");
        // Each print sends ESC @ (1B 40) first, then its payload.
        assertArrayEquals(new byte[]{0x1B, 0x40, 'H', 'i'}, sent(plugin));

        call(plugin, "printRaw", MAC, "é", "ISO-8859-1").assertAnswer(PluginResult.Status.OK, "\"success\"");
        // é is the single byte E9 in ISO-8859-1, not the two bytes UTF-8 would give.
        assertArrayEquals(new byte[]{0x1B, 0x40, (byte) 0xE9}, sent(plugin));

        JSONArray texts = new JSONArray("[\"a\",\"b\"]");
        JSONArray bytes = new JSONArray("[[255,-1],[256]]");
        call(plugin, "printRawWithBytes", MAC, texts, bytes, "UTF-8").assertAnswer(PluginResult.Status.OK, "\"success\"");
        // Texts and byte lists interleave as a, [255,-1], b, [256]; each number keeps its low
        // eight bits, so 255 and -1 both give FF and 256 gives 00.
        assertArrayEquals(new byte[]{0x1B, 0x40, 'a', (byte) 0xFF, (byte) 0xFF, 'b', 0}, sent(plugin));

        call(plugin, "printRaw", MAC, "x", "NO-SUCH-CHARSET").assertAnswer(PluginResult.Status.ERROR, "\"NO-SUCH-CHARSET\"");
        // An unknown charset fails before anything is written, not even the ESC @ prefix.
        assertEquals(0, sent(plugin).length);
    }

    @Test
    public void disconnectNeedsAConnection() throws Exception {
        PrintPlugin plugin = launchReady();
        // Without a connection disconnect has already answered with an error by the time execute
        // returns, so no await is used.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call(plugin, "disconnect").answer.getStatus());
        call(plugin, "connect", MAC).await();
        call(plugin, "disconnect").assertAnswer(PluginResult.Status.OK, "\"success\"");
    }

    @Test
    public void noAdapterAnswersNotSupported() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        PrintPlugin plugin = launchReady();
        // This answer also arrives before execute returns, with no await.
        call(plugin, "connect", MAC).assertAnswer(PluginResult.Status.ERROR, "\"Bluetooth is not supported on this device\"");
    }

    @Test
    public void bluetoothOffHoldsTheCallBehindTheEnableDialog() throws Exception {
        PrintPlugin plugin = launch(false, BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        ShadowActivity shadowActivity = shadowOf(activity);

        Page held = call(plugin, "listDevices");
        // listDevices is expected to start the system enable-Bluetooth request and hold its answer
        // until the result arrives.
        Intent dialog = shadowActivity.peekNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, dialog.getAction());
        assertNull(held.answer);
        shadowOf(adapter).setEnabled(true);
        // Enabling the adapter before delivering RESULT_OK lets the held call find Bluetooth on
        // and answer with the devices.
        shadowActivity.receiveResult(dialog, Activity.RESULT_OK, null);
        held.assertDevices(PRINTERS);

        shadowOf(adapter).setEnabled(false);
        Page refused = call(plugin, "listDevices");
        // The same enable intent is reused to deliver a cancellation, which turns the second held
        // call into an error.
        shadowActivity.receiveResult(dialog, Activity.RESULT_CANCELED, null);
        refused.assertAnswer(PluginResult.Status.ERROR, "\"Bluetooth is not enabled\"");
    }

    @Test
    public void missingPermissionsAreAskedForThenTheCallReplays() throws Exception {
        PrintPlugin plugin = launch(true, BLUETOOTH_CONNECT);
        Page held = call(plugin, "listDevices");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the permission still missing is requested: BLUETOOTH_SCAN, since BLUETOOTH_CONNECT
        // was granted at launch.
        assertArrayEquals(new String[]{BLUETOOTH_SCAN}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_SCAN);
        // Granting the permission before calling onRequestPermissionsResult lets the held
        // listDevices run again and answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        held.assertDevices(PRINTERS);
    }

    @Test
    public void refusedPermissionAnswersPermissionDenied() throws Exception {
        PrintPlugin plugin = launch(true);
        Page held = call(plugin, "listDevices");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With nothing granted, both permissions are asked for, CONNECT before SCAN.
        assertArrayEquals(new String[]{BLUETOOTH_CONNECT, BLUETOOTH_SCAN}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The error lists only the permission whose result was PERMISSION_DENIED, next to the
        // message.
        held.assertAnswer(PluginResult.Status.ERROR,
                "{\"permissions\":[\"" + BLUETOOTH_SCAN + "\"],\"error\":\"Permission denied\"}");
    }
}
