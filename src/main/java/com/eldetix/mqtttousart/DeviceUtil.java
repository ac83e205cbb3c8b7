/*
 * Reads a board identifier from /proc/cpuinfo line by line; any read error is printed and yields
 * the fixed fallback.
 */
package com.eldetix.mqtttousart;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtil {
    private static final String UNKNOWN_SERIAL = "0000000000000000";

    /** The "Serial" line of /proc/cpuinfo, or zeros where the CPU names none. */
    public static String getCPUSerial() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Serial")) {
                    // Keeps the trimmed text after the first ':', so "Serial\t: 1234" gives
                    // "1234". A Serial line without ':' gives the whole line, since indexOf
                    // returns -1.
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return UNKNOWN_SERIAL;
    }
}
