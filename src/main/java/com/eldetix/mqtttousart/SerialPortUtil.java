/*
 * Bridges a serial device to a UsartReceiveListener. openSerialPort opens the device for writing
 * and reading, then starts a daemon thread. That thread assembles 8-byte frames, drops bytes until
 * a 0x55 0xAA header, checks the sum and dispatches by the code byte. sendSerialPort writes raw
 * bytes on the caller's thread. closeSerialPort clears mRunning and closes both streams, which
 * ends the read loop. Listener methods run on the read thread, not on the caller's.
 */
package com.eldetix.mqtttousart;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The board's serial port (USART): writes command frames and reads the board's 8-byte frames
 * (header 0x55 0xAA, code, 4 data bytes, checksum of bytes 0..6) on a thread of its own.
 * The device is /dev/ttyS1 unless the system property "serial.port" names another.
 */
public class SerialPortUtil {
    private static final String TAG = "SerialPortUtil";
    private static final int FRAME_LENGTH = 8;

    private final UsartReceiveListener mListener;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    /**
     * volatile so that the read thread sees closeSerialPort's false within one 10 ms poll.
     */
    private volatile boolean mRunning;

    public SerialPortUtil(UsartReceiveListener listener) {
        mListener = listener;
    }

    public void openSerialPort() {
        String path = System.getProperty("serial.port", "/dev/ttyS1");
        try {
            mOutputStream = new FileOutputStream(path);
            mInputStream = new FileInputStream(path);
        } catch (IOException e) {
            Log.e(TAG, "cannot open serial port " + path, e);
            return;
        }
        mRunning = true;
        Thread readThread = new Thread(this::readFrames, "SerialPortRead");
        readThread.setDaemon(true);
        readThread.start();
    }

    public void sendSerialPort(byte[] data) {
        if (mOutputStream == null) {
            Log.e(TAG, "serial port not open");
            return;
        }
        try {
            mOutputStream.write(data);
            mOutputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "serial write failed", e);
        }
    }

    public void closeSerialPort() {
        mRunning = false;
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
            if (mOutputStream != null) {
                mOutputStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "serial close failed", e);
        }
        mInputStream = null;
        mOutputStream = null;
    }

    private void readFrames() {
        // Local copy, because closeSerialPort nulls the field. Once the stream is closed,
        // available() throws, and the catch ends the loop.
        FileInputStream in = mInputStream;
        byte[] frame = new byte[FRAME_LENGTH];
        int length = 0;
        try {
            while (mRunning) {
                // A blocked read would outlive closeSerialPort, so only read what has arrived.
                if (in.available() == 0) {
                    Thread.sleep(10);
                    continue;
                }
                // Requests only the bytes still missing from the frame, so the buffer never
                // overflows.
                length += in.read(frame, length, FRAME_LENGTH - length);
                length = dropToHeader(frame, length);
                if (length == FRAME_LENGTH) {
                    if (checkSum(frame) == frame[7]) {
                        dispatch(frame);
                        length = 0;
                    } else {
                        // Spoiling byte 0 makes dropToHeader look for the next header among the
                        // other 7 bytes, so a frame that starts inside a bad one is not lost.
                        frame[0] = 0;
                        length = dropToHeader(frame, length);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            Log.d(TAG, "serial read ended: " + e.getMessage());
        }
    }

    /** Moves the first header (or a trailing 0x55 that may begin one) to the front. */
    private static int dropToHeader(byte[] frame, int length) {
        int start = 0;
        while (start < length && !(frame[start] == 0x55
                && (start + 1 == length || frame[start + 1] == (byte) 0xaa))) {
            start++;
        }
        // Example: [0x12, 0x55] keeps one byte, 0x55. After the next read, [0x55, 0x55, 0xAA, ...]
        // loses its first byte, because that 0x55 is not followed by 0xAA. With no header at all
        // the length becomes 0.
        System.arraycopy(frame, start, frame, 0, length - start);
        return length - start;
    }

    private static byte checkSum(byte[] frame) {
        // The sum of bytes 0..6 wraps at 8 bits: 0x55 + 0xAA + 0x02 is 0x101, so the checksum byte
        // is 0x01.
        byte total = 0;
        for (int i = 0; i < FRAME_LENGTH - 1; i++) {
            total += frame[i];
        }
        return total;
    }

    private void dispatch(byte[] frame) {
        switch (frame[2]) {
            case (byte) 0x81:
                mListener.onSystemState(frame[3]);
                mListener.onPositionBarState(frame[4]);
                mListener.onChargingState(frame[5]);
                mListener.onCanopyState(frame[6]);
                break;
            case (byte) 0x82:
                mListener.onSensorState(frame[3]);
                mListener.onMotorState(frame[4]);
                break;
            case (byte) 0x83:
                // Big-endian unsigned 16-bit value: bytes 0x04 0xB0 give 1200. Masking with 0xff
                // keeps a negative byte such as 0xB0 from setting the high bits.
                mListener.onChargingVoltage((frame[3] & 0xff) << 8 | frame[4] & 0xff);
                mListener.onChargingCurrent((frame[5] & 0xff) << 8 | frame[6] & 0xff);
                break;
            default:
                // Any other code is taken as a result frame, carrying the command code and its
                // result in byte 3.
                mListener.onOperationResult(frame[2], frame[3]);
                break;
        }
    }
}
