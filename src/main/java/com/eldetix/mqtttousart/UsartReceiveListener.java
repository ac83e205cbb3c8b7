/*
 * Implemented by whatever consumes SerialPortUtil's decoded frames; every method is called on the
 * serial read thread.
 */
package com.eldetix.mqtttousart;

/** Callbacks for the frames that the board sends on the serial port. */
public interface UsartReceiveListener {
    void onSystemState(byte code);

    void onPositionBarState(byte code);

    void onChargingState(byte code);

    void onSensorState(byte code);

    void onMotorState(byte code);

    /**
     * vol and cur are unsigned 16-bit values, 0 to 65535, built from two big-endian bytes.
     */
    void onChargingVoltage(int vol);

    void onChargingCurrent(int cur);

    void onCanopyState(byte code);

    void onOperationResult(byte code, byte result);
}
