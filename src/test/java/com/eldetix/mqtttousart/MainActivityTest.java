/*
 * Robolectric tests that drive MainActivity end to end. setUp starts socat to link two
 * pseudo-terminals, points the app's serial device at one of them through the serial.port
 * property, and opens the other as the board's streams. launch stores a server address in the
 * "server" preferences before creating the activity. The tests then click views, publish or
 * subscribe with a second MqttClient, or write frames to the board end. They poll with waitFor,
 * which idles the main looper so that posted UI work runs. Some tests use a local ServerSocket
 * that speaks raw MQTT bytes, to control when the connect completes.
 */
package com.eldetix.mqtttousart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * MainActivity against mosquitto on 127.0.0.1:1883, with the test itself as the board
 * at the far end of a pseudo-terminal pair made by socat.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BROKER = "tcp://127.0.0.1:1883";
    private static final String CONNECTED = "Connect MQTT Server Success!";

    private Process socat;
    private FileInputStream boardIn;
    private FileOutputStream boardOut;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MqttClient peer;
    /**
     * Payloads received by peer's subscriptions; filled on Paho's thread and drained with poll
     * timeouts.
     */
    private final BlockingQueue<String> published = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("usart").toFile();
        File app = new File(dir, "app");
        File board = new File(dir, "board");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app,
                "pty,raw,echo=0,link=" + board).inheritIO().start();
        // socat creates the links asynchronously, so opening them any earlier could fail.
        waitFor(() -> app.exists() && board.exists());
        // Must be set before launch, because SerialPortUtil reads the property in openSerialPort.
        System.setProperty("serial.port", app.getPath());
        boardIn = new FileInputStream(board);
        boardOut = new FileOutputStream(board);
    }

    @After
    public void tearDown() throws Exception {
        // Some tests destroy the activity themselves; the isDestroyed check keeps it from being
        // destroyed twice.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (peer != null) {
            peer.disconnect();
            peer.close();
        }
        boardIn.close();
        boardOut.close();
        socat.destroy();
    }

    private SharedPreferences serverPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("server", Context.MODE_PRIVATE);
    }

    private void launch(int port) {
        serverPrefs().edit().putInt(MainActivity.IP_0, 127).putInt(MainActivity.IP_1, 0)
                .putInt(MainActivity.IP_2, 0).putInt(MainActivity.IP_3, 1)
                .putInt(MainActivity.PORT, port).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void launchConnected() throws Exception {
        launch(1883);
        waitFor(() -> CONNECTED.equals(ShadowToast.getTextOfLatestToast()));
        peer = new MqttClient(BROKER, MqttClient.generateClientId(), null);
        peer.connect();
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each time so that Runnables the app
     * posts from background threads run. The final idle flushes work posted during the last pass.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a frame from the first 7 values, each truncated to a byte, with their wrapping byte
     * sum in byte 7. Example: 0x55, 0xAA, 0x80, 0x10 sums to 0x18F, so byte 7 is 0x8F.
     */
    private static byte[] frame(int... bytes) {
        byte[] frame = new byte[8];
        for (int i = 0; i < 7; i++) {
            frame[i] = (byte) bytes[i];
            frame[7] += frame[i];
        }
        return frame;
    }

    /**
     * Collects exactly 8 bytes from the board end within 5 s, reading only what is available, so a
     * missing frame fails the assert instead of blocking.
     */
    private byte[] readFrame() throws Exception {
        byte[] frame = new byte[8];
        int length = 0;
        long deadline = System.currentTimeMillis() + 5000;
        while (length < 8 && System.currentTimeMillis() < deadline) {
            if (boardIn.available() > 0) {
                length += boardIn.read(frame, length, 8 - length);
            } else {
                Thread.sleep(10);
            }
        }
        assertEquals("frame bytes on the serial port", 8, length);
        return frame;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Only ip3 and the port change; the other fields keep what launch stored.
     */
    private void sendAddress(String ip3, String port) {
        ((EditText) activity.findViewById(R.id.edit_ip_3)).setText(ip3);
        ((EditText) activity.findViewById(R.id.edit_port)).setText(port);
        click(R.id.btn_save);
    }

    private void subscribe(String topic) throws Exception {
        peer.subscribe(topic, (t, message) -> published.add(new String(message.getPayload())));
    }

    @Test
    public void startShowsSavedAddressAndConnects() throws Exception {
        launch(1883);
        assertEquals("127", text(R.id.edit_ip_0));
        assertEquals("0", text(R.id.edit_ip_1));
        assertEquals("0", text(R.id.edit_ip_2));
        assertEquals("1", text(R.id.edit_ip_3));
        assertEquals("1883", text(R.id.edit_port));
        waitFor(() -> CONNECTED.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void saveChecksClampsAndReconnectsToTheNewAddress() throws Exception {
        // Port 1 starts the activity away from the broker, so the later save has to reconnect.
        launch(1);
        ((EditText) activity.findViewById(R.id.edit_ip_2)).setText("");
        click(R.id.btn_save);
        assertEquals("ip Error!", ((EditText) activity.findViewById(R.id.edit_ip_2)).getError().toString());

        ((EditText) activity.findViewById(R.id.edit_ip_2)).setText("0");
        // Out-of-range values are clamped in the fields themselves: 300 becomes 255 and 70000
        // becomes 65535.
        sendAddress("300", "70000");
        assertEquals("255", text(R.id.edit_ip_3));
        assertEquals("65535", text(R.id.edit_port));

        sendAddress("1", "1883");
        waitFor(() -> CONNECTED.equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> serverPrefs().getInt(MainActivity.PORT, 0) == 1883);
    }

    @Test
    public void fieldClearedBeforeTheConnectCompletesIsNotSaved() throws Exception {
        BlockingQueue<Throwable> crashes = new LinkedBlockingQueue<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread are collected instead of being lost; the previous
        // handler is restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            launch(server.getLocalPort());
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                // Reads the CONNECT packet. The connect stays pending until the CONNACK below,
                // which leaves time to clear ip3.
                in.read(new byte[256]);
                ((EditText) activity.findViewById(R.id.edit_ip_3)).setText("");
                OutputStream out = socket.getOutputStream();
                // CONNACK: packet type 2, remaining length 2, no session present, return code 0
                // (accepted).
                out.write(new byte[] {0x20, 0x02, 0x00, 0x00});
                byte[] subscribe = new byte[256];
                in.read(subscribe);
                // SUBACK that echoes the packet identifier from bytes 2 and 3 of the SUBSCRIBE and
                // grants QoS 1. This holds as long as the SUBSCRIBE's remaining length fits in one
                // byte.
                out.write(new byte[] {(byte) 0x90, 0x03, subscribe[2], subscribe[3], 0x01});
                waitFor(() -> CONNECTED.equals(ShadowToast.getTextOfLatestToast()));
                assertNull(crashes.poll(1, TimeUnit.SECONDS));
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The stored ip3 is still 1, so completing the connect did not save the cleared field.
        assertEquals(1, serverPrefs().getInt(MainActivity.IP_3, 0));
    }

    @Test
    public void buttonsSendCommandFramesAndResetKeepsLaterChecksums() throws Exception {
        launch(1);
        click(R.id.btn_drone_switch);
        // Drone switch sends code 0x02, reset sends 0x80 with data 0x10, and canopy open sends
        // 0x0B. The frame after the reset checks that its checksum is still right.
        assertArrayEquals(frame(0x55, 0xaa, 0x02, 0, 0, 0, 0), readFrame());
        click(R.id.btn_reset);
        assertArrayEquals(frame(0x55, 0xaa, 0x80, 0x10, 0, 0, 0), readFrame());
        click(R.id.btn_canopy_open);
        assertArrayEquals(frame(0x55, 0xaa, 0x0b, 0, 0, 0, 0), readFrame());
    }

    @Test
    public void gpioCheckBoxSendsCheckedAndUncheckedFrames() throws Exception {
        launch(1);
        CheckBox gpio12 = activity.findViewById(R.id.chk_gpio_12);
        gpio12.setChecked(true);
        // Data byte 3 carries the checked state (1 or 0) and byte 4 the GPIO number, 12.
        assertArrayEquals(frame(0x55, 0xaa, 0x01, 1, 12, 0, 0), readFrame());
        gpio12.setChecked(false);
        assertArrayEquals(frame(0x55, 0xaa, 0x01, 0, 12, 0, 0), readFrame());
    }

    @Test
    public void mqttCommandsSendTheButtonsFrames() throws Exception {
        launchConnected();
        // Commands arrive as JSON on topic2/subscribe. System state 0 gives the same frame as the
        // reset button, and posbar state 1 gives code 0x05.
        peer.publish("topic2/subscribe", "{\"device\":\"system\",\"state\":0}".getBytes(), 1, false);
        assertArrayEquals(frame(0x55, 0xaa, 0x80, 0x10, 0, 0, 0), readFrame());
        peer.publish("topic2/subscribe", "{\"device\":\"posbar\",\"state\":1}".getBytes(), 1, false);
        assertArrayEquals(frame(0x55, 0xaa, 0x05, 0, 0, 0, 0), readFrame());
    }

    @Test
    public void boardStatusFramesSetTheFieldsAndBadFramesAreDropped() throws Exception {
        launch(1);
        // 0x81 carries states 1, 2, 3 and 5. 0x82 carries sensor bits 0x81 and motor bits 0x05.
        // 0x83 carries voltage 0x04B0 = 1200 and current 0x0096 = 150, which the screen shows ten
        // times larger, as 12000mV and 1500mA.
        boardOut.write(frame(0x55, 0xaa, 0x81, 1, 2, 3, 5));
        boardOut.write(frame(0x55, 0xaa, 0x82, 0x81, 0x05, 0, 0));
        boardOut.write(frame(0x55, 0xaa, 0x83, 0x04, 0xb0, 0x00, 0x96));
        waitFor(() -> text(R.id.txt_charging_cur).equals("1500mA"));
        assertEquals(activity.getString(R.string.system_state_init), text(R.id.txt_sys_state));
        assertEquals(activity.getString(R.string.position_bar_state_locked), text(R.id.txt_putter_state));
        assertEquals(activity.getString(R.string.charging_state_power_on_charging), text(R.id.txt_charging_state));
        assertEquals(activity.getString(R.string.canopy_state_closing), text(R.id.txt_cover_state));
        // Bits are shown most significant first: sensor 0x02 later gives [0, 0, 0, 0, 0, 0, 1, 0],
        // and motor 0x05 gives the four bits [0, 1, 0, 1].
        assertEquals("[1, 0, 0, 0, 0, 0, 0, 1]", text(R.id.txt_sensor_state));
        assertEquals("[0, 1, 0, 1]", text(R.id.txt_motor_state));
        assertEquals("12000mV", text(R.id.txt_charging_vol));

        byte[] bad = frame(0x55, 0xaa, 0x81, 0, 0, 0, 0);
        bad[7]++;
        // A stray 0x12, then a frame whose checksum is off by one, must both be skipped. The
        // following 0x82 frame still gets through, and the system state keeps what the earlier
        // good frame set.
        boardOut.write(new byte[] {0x12, 0x55});
        boardOut.write(bad);
        boardOut.write(frame(0x55, 0xaa, 0x82, 0x02, 0, 0, 0));
        waitFor(() -> text(R.id.txt_sensor_state).equals("[0, 0, 0, 0, 0, 0, 1, 0]"));
        assertEquals(activity.getString(R.string.system_state_init), text(R.id.txt_sys_state));
    }

    @Test
    public void statusReportCarriesTheBoardsValues() throws Exception {
        launchConnected();
        subscribe("topic2/publish");
        boardOut.write(frame(0x55, 0xaa, 0x81, 1, 2, 3, 5));
        boardOut.write(frame(0x55, 0xaa, 0x82, 0x41, 0x05, 0, 0));
        boardOut.write(frame(0x55, 0xaa, 0x83, 0x04, 0xb0, 0x00, 0x96));
        // The report carries the raw values, not the screen's scaled mV and mA; sensor 0x41
        // appears as 65.
        String expected = "{\"sys\":1,\"posbar\":2,\"charge\":3,\"sensor\":65,\"motor\":5,"
                + "\"vol\":1200,\"cur\":150,\"canopy\":5}";
        String report;
        // Reports keep coming, so reports built before all three frames arrived are skipped until
        // one matches or none arrives within 3 s.
        do {
            report = published.poll(3, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } while (report != null && !report.equals(expected));
        assertEquals(expected, report);
    }

    @Test
    public void operationResultIsAcknowledged() throws Exception {
        launchConnected();
        subscribe("topic2/ack");
        boardOut.write(frame(0x55, 0xaa, 0x05, 1, 0, 0, 0));
        // A result frame with code 0x05 and result 1 is acknowledged on topic2/ack under the name
        // posbarOn.
        assertEquals("{\"device\":\"posbarOn\",\"result\":1}", published.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void lostConnectionIsLogged() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            launch(server.getLocalPort());
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                in.read(new byte[256]);
                OutputStream out = socket.getOutputStream();
                out.write(new byte[] {0x20, 0x02, 0x00, 0x00});
                // Waits for the app's next packet. Closing the socket at the end of this try then
                // drops the connection, which the app must log.
                in.read(new byte[256]);
            }
            waitFor(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                    .anyMatch(log -> log.msg.startsWith("MQTTConnectionLost cause by:")));
        }
    }

    @Test
    public void destroyStopsTheStatusReport() throws Exception {
        launchConnected();
        subscribe("topic2/publish");
        // One report within 3 s shows that reporting runs; after destroy, none may arrive within
        // 2.5 s.
        assertNotNull(published.poll(3, TimeUnit.SECONDS));
        controller.pause().stop().destroy();
        // Discards reports that arrived before the destroy took effect.
        published.clear();
        assertNull(published.poll(2500, TimeUnit.MILLISECONDS));
    }
}
