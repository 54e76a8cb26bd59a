/*
 * Formats receipt text into fixed-width printer lines and keeps one Bluetooth socket to a printer.
 * The static helpers wrap strings with WordUtils at 32, 18, 44 or 25 columns and pad or indent the
 * pieces. The instance methods report each step to a PrinterListener. Callers set the listener
 * first and then call initialize, which stores the adapter that connect and getPairedDevices later
 * use. The socket field is shared by the caller's thread, the connect worker thread and the
 * main-thread handler.
 */
package app.ui2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import org.apache.commons.text.WordUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinter {
    private BluetoothSocket socket;
    private PrinterListener listener;
    private BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    public static abstract class EscPosCommands {
        public static final byte[] ALIGN_LEFT = new byte[] { 0x1B, 0x61, 0x00 };
        public static final byte[] ALIGN_CENTER = new byte[] { 0x1B, 0x61, 0x01 };
        public static final byte[] FONT_NORMAL = new byte[] { 0x1B, 0x21, 0x00 };
        public static final byte[] FONT_DOUBLE_HEIGHT = new byte[] { 0x1B, 0x21, 0x10 };
        public static final byte[] FONT_DOUBLE_WIDTH = new byte[] { 0x1B, 0x21, 0x20 };
    }
    /**
     * Each input line goes through WordUtils.wrap with 32, and every piece is trimmed and put on its own
     * line. The final trim drops the leading newline.
     */
    public static String wrapText(String text) {
        StringBuilder wrapped = new StringBuilder();
        String[] split = text.split("\n");
        for(String str : split){
            // Passing true lets WordUtils split a word longer than 32 characters, so a
            // 40-character word becomes a 32-character line and an 8-character line.
            String arr = WordUtils.wrap(str.trim(), 32, "\n", true);
            String[] splited = arr.split("\n");
            for(String s : splited){
                // The newline goes before each piece, so an empty input line still adds a blank
                // line; "a\n\nb" builds "\na\n\nb" before the final trim.
                wrapped.append("\n");
                wrapped.append(s.trim());
            }
        }
        return wrapped.toString().trim();
    }
    public static String formatKeyValueLine(String label, String value) {
        // Padding with 11 spaces and then cutting to 11 fixes the label width, so "Total" gets six
        // trailing spaces and longer labels are truncated.
        label = label + "           ";
        label = label.substring(0, 11);
        StringBuilder result = new StringBuilder();
        result.append(label).append(" : ");
        // The label plus " : " takes 14 columns and the value wraps at 18, which gives 32-column
        // lines like wrapText; continuation lines are indented 14 spaces to sit under the value.
        String wrapped = WordUtils.wrap(value, 18, "\n", true);
        if (wrapped.contains("\n")) {
            String[] lines = wrapped.split("\n");

            for (int i = 0; i < lines.length; i++) {
                if (i == 0) {
                    result.append(lines[i].trim());
                } else {
                    result.append("\n").append(
                            "              " + lines[i].trim()
                    );
                }
            }
        } else {
            result.append(wrapped);
        }
        result.append("\n");
        return result.toString();
    }

    public static String formatBlock(String str, boolean noPadding) {
        StringBuilder result = new StringBuilder();
        String wrappedLatest;
        String[] split = str.split("\n");
        for (String str1 : split) {
            // This wraps at 44 columns of text, so with padding each line is at most "  " + 44 + "
            // " = 48 columns.
            wrappedLatest = WordUtils.wrap(str1.trim(), 44, "\n", true);
            String[] splitLatest = wrappedLatest.split("\n");
            for (String s : splitLatest) {
                result.append("\n");
                if(!noPadding){
                    result.append("  ");
                }
                result.append(s.trim());
                if(!noPadding){
                    result.append("  ");
                }
            }
        }
        if(noPadding){
            return result.toString().trim();
        }
        // The trim above strips the first line's leading padding and the last line's trailing
        // padding, and only the leading two spaces are put back, so "ab" yields "  ab".
        return "  "+result.toString().trim();
    }
    public static String wrapIndented(String str) {
        String wrapped = WordUtils.wrap(str, 44, "\n", true);
        StringBuilder result = new StringBuilder();
        if (!wrapped.contains("\n")) {
            result.append("  ").append(wrapped).append("  ");
        } else {
            String[] split = wrapped.split("\n");
            for (String s : split) {
                // Pieces are joined without newlines and are not trimmed, so two wrapped pieces
                // come out as one string of padded segments.
                result.append("  ").append(s).append("  ");
            }
        }
        return result.toString();
    }
    /**
     * Prefix is "  " + 14-char label + " : ", which is 19 columns. The value gets "  " appended
     * before WordUtils.wrap with 25, and every output line ends in two spaces.
     */
    public static String formatLabelValue(String label, String value) {
        StringBuilder result = new StringBuilder();

        label = label + "              ";
        label = label.substring(0, 14);

        result.append("  ").append(label).append(" : ");

        String wrapped = WordUtils.wrap(value + "  ", 25, "\n", true);

        if (wrapped.contains("\n")) {
            String[] lines = wrapped.split("\n");

            for (int i = 0; i < lines.length; i++) {

                if (i == 0) {
                    // Each line is at most 19 + 25 + 2 = 46 columns, because the spaces added to
                    // the value are trimmed off and two are re-added per line.
                    result.append(lines[i].trim()).append("  ");
                } else {
                    // spacing aman (awal + "  " + indent)
                    result
                            .append("\n")
                            .append("                   ") // indent wrap
                            .append(lines[i].trim())
                            .append("  ");
                }
            }

        } else {
            result.append(wrapped.trim()).append("  ");
        }

        result.append("\n");
        return result.toString();
    }
    /**
     * initialize reports exactly one of the first five callbacks, checked in this order: adapter
     * missing, Bluetooth off, connect permission, scan permission, ready. connect reports
     * onConnected at once for a reused socket. Otherwise it reports onBeforeConnect, then
     * onConnected or onConnectFailed.
     */
    public interface PrinterListener {
        void onAdapterReady(BluetoothAdapter adapter);
        void onScanPermissionMissing();
        void onConnectPermissionMissing();
        void onAdapterUnavailable();
        void onBluetoothDisabled();
        void onBeforeConnect();
        void onConnectFailed(BluetoothDevice device, IOException e);
        void onConnected(BluetoothSocket socket);
    }
    public void stopDiscovery() {
        if (bluetoothAdapter != null) {
            // Once the adapter is set to null, getPairedDevices and a new connection need
            // initialize to run again first.
            bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter = null;
        }
    }
    public void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
                socket.getOutputStream().close();
            } catch (IOException e) {
            }
            // The field is cleared even when closing throws, so the next connect builds a new
            // socket.
            socket = null;
        }

    }
    /** Cek socket aktif + koneksi sama */
    public void connect(BluetoothDevice device) {
        // jika socket aktif dan device sama -> langsung pakai
        if (socket != null && socket.getRemoteDevice().getAddress().equals(device.getAddress())
                && socket.isConnected()) {
            // Reuse needs the same device address and a live connection; in that case onConnected
            // runs synchronously on the caller's thread.
            listener.onConnected(socket);
            return;
        }
        // proses koneksi baru
        listener.onBeforeConnect();
        // A new handler is bound to the main looper on each call, so onConnected for a fresh
        // connection runs on the main thread; it reads the socket field when the message is
        // handled.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                listener.onConnected(socket);
            }
        };
        new Thread(()->{
            try {
                if (socket != null && socket.isConnected()) {
                    socket.close();
                }
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                socket = device.createRfcommSocketToServiceRecord(uuid);
                // Discovery is cancelled before socket.connect(), which blocks this worker thread
                // until the link is up or an IOException is thrown.
                bluetoothAdapter.cancelDiscovery();
                socket.connect();
                handler.sendEmptyMessage(0);
            } catch (IOException e) {
                // Unlike onConnected, this callback runs on the worker thread, so a listener has
                // to post any UI work to the main thread itself.
                listener.onConnectFailed(device, e);
            }
        }).start();
    }
    /** Ambil adapter */
    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }
    /** Ambil list paired devices */
    public ArrayList<BluetoothDevice> getPairedDevices() {
        // Copies the bonded set into a new list; this needs an adapter stored by initialize and
        // not yet cleared by stopDiscovery.
        Set<BluetoothDevice> paired = bluetoothAdapter.getBondedDevices();
        return new ArrayList<>(paired);
    }
    /** Setup awal Bluetooth Adapter dan cek permission */
    public void initialize(Context context) {

        // The field is set before any check, so it stays non-null even when a later check fails,
        // for example when Bluetooth is turned off.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Adapter tidak tersedia
        if (bluetoothAdapter == null) {
            listener.onAdapterUnavailable();
            return;
        }

        // Bluetooth tidak aktif
        if (!bluetoothAdapter.isEnabled()) {
            listener.onBluetoothDisabled();
            return;
        }

        // Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // The connect permission is checked before the scan permission, so when both are
            // missing only onConnectPermissionMissing is reported.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                listener.onConnectPermissionMissing();
                return;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                listener.onScanPermissionMissing();
                return;
            }

            listener.onAdapterReady(bluetoothAdapter);

        } else {
            // Di bawah Android 12
            listener.onAdapterReady(bluetoothAdapter);
        }
    }
    /**
     * Must be called before initialize or connect, because both call the listener without a null
     * check.
     */
    public void setListener(PrinterListener listener) {
        this.listener = listener;
    }
}
