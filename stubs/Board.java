/*
 * STAND-IN for the controller board (a device, not rebuilt here): a plain simulation that lets
 * the app run without the hardware. Run it with `java stubs/Board.java <serial device>` at the far
 * end of a pseudo-terminal pair made by socat (scripts/run-app.sh does so).
 *
 * It answers each valid command frame (8 bytes: 0x55 0xAA, code, 4 data bytes, checksum of
 * bytes 0..6) with a result frame for that code, keeps the states that the commands change and
 * sends the three status frames (0x81, 0x82, 0x83) every second.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Board {
    private int systemState = 1;
    private int positionBarState = 2;
    private int chargingState;
    private int canopyState = 1;
    private boolean drone;
    private boolean remote;
    private boolean miniRemote;
    private final OutputStream out;

    Board(OutputStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        Board board = new Board(new FileOutputStream(args[0]));
        Thread status = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(1000);
                    board.sendStatus();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        status.setDaemon(true);
        status.start();
        try {
            board.readCommands(new FileInputStream(args[0]));
        } catch (IOException e) {
            System.out.println("board: serial port closed: " + e.getMessage());
        }
    }

    void readCommands(InputStream in) throws IOException {
        byte[] frame = new byte[8];
        int length = 0;
        int b;
        while ((b = in.read()) != -1) {
            if (length == 0 && b != 0x55 || length == 1 && b != 0xaa) {
                length = b == 0x55 ? 1 : 0;
                continue;
            }
            frame[length++] = (byte) b;
            if (length == 8) {
                length = 0;
                if (checkSum(frame) == frame[7]) {
                    command(frame[2] & 0xff, frame[3], frame[4]);
                } else {
                    System.out.println("board: dropped a frame with a wrong checksum");
                }
            }
        }
    }

    synchronized void command(int code, int data3, int data4) throws IOException {
        boolean known = true;
        switch (code) {
            case 0x01: System.out.printf("board: GPIO %d %s%n", data4, data3 == 1 ? "on" : "off"); break;
            case 0x02: drone = !drone; break;
            case 0x03: remote = !remote; break;
            case 0x04: positionBarState = 3; break;
            case 0x05: positionBarState = 5; break;
            case 0x06: chargingState = 3; break;
            case 0x07: chargingState = 0; break;
            case 0x0a: canopyState = 5; break;
            case 0x0b: canopyState = 4; break;
            case 0x0c: miniRemote = true; break;
            case 0x0d: miniRemote = false; break;
            case 0x80:
                systemState = 1;
                positionBarState = 2;
                chargingState = 0;
                canopyState = 1;
                drone = remote = miniRemote = false;
                break;
            default: known = false; break;
        }
        System.out.printf("board: command 0x%02x %s%n", code, known ? "done" : "unknown");
        send(code, known ? 1 : 0, 0, 0, 0);
    }

    synchronized void sendStatus() throws IOException {
        int motors = (positionBarState == 3 || positionBarState == 5 ? 1 : 0)
                | (canopyState == 4 || canopyState == 5 ? 2 : 0);
        int sensors = (positionBarState == 2 ? 1 : 0) | (canopyState == 1 ? 2 : 0)
                | (canopyState == 2 ? 4 : 0) | (drone ? 8 : 0) | (remote ? 16 : 0)
                | (miniRemote ? 32 : 0);
        int voltage = chargingState == 3 ? 1260 : 0;
        int current = chargingState == 3 ? 150 : 0;
        send(0x81, systemState, positionBarState, chargingState, canopyState);
        send(0x82, sensors, motors, 0, 0);
        send(0x83, voltage >> 8, voltage, current >> 8, current);
        // A moving part reaches its end by the next second.
        positionBarState = positionBarState == 3 ? 2 : positionBarState == 5 ? 1 : positionBarState;
        canopyState = canopyState == 4 ? 2 : canopyState == 5 ? 1 : canopyState;
    }

    private void send(int code, int d3, int d4, int d5, int d6) throws IOException {
        byte[] frame = {0x55, (byte) 0xaa, (byte) code, (byte) d3, (byte) d4, (byte) d5, (byte) d6, 0};
        frame[7] = checkSum(frame);
        out.write(frame);
        out.flush();
    }

    private static byte checkSum(byte[] frame) {
        byte total = 0;
        for (int i = 0; i < 7; i++) {
            total += frame[i];
        }
        return total;
    }
}
