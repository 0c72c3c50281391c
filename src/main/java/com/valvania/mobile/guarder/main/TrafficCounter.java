/*
 * Reads one network interface's cumulative receive and transmit byte counts from the Linux sysfs
 * statistics files. It keeps them alongside a baseline and a checkpoint that callers set and read.
 * readCounters must run before the byte getters return real numbers; before that, both counts are
 * 0.
 */
package com.valvania.mobile.guarder.main;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class TrafficCounter {

    /**
     * baseline and checkpoint are only stored and returned in this class. Both start at 0 and
     * change only through their setters.
     */
    private long baseline;
    private long checkpoint;
    private String interfaceName;
    private String logTag;
    private boolean started;
    private boolean stopped;
    /**
     * Caller-supplied number given at construction; it is only returned by getIndex.
     */
    private int index;
    private long rxBytes;
    private long txBytes;

    /**
     * typeKilobyte is the 1024-byte unit. typeCount is 14, the same as the number of entries in
     * mobileInterfaceNames.
     */
    public static int typeKilobyte = 1024;
    public static int typeCount = 14;
    public static int typeOne = 1;
    public static int typeTwo = 2;
    public static int typeThree = 3;
    public static int typeFour = 4;
    public static int typeFive = 5;
    public static int typeSix = 6;
    public static int typeSeven = 7;
    public static int typeEight = 8;
    public static int typeNine = 9;
    public static int typeTen = 10;
    public static int typeEleven = 11;
    public static int typeTwelve = 12;
    public static int typeThirteen = 13;
    public static int typeFourteen = 14;
    /**
     * Names as they appear under /sys/class/net. For example, passing entry 0 to the constructor
     * makes readCounters open /sys/class/net/rmnet0/statistics/rx_bytes.
     */
    public static String[] mobileInterfaceNames = {
        "rmnet0", "rmnet1", "rmnet2", "rmnet_usb0", "rmnet_usb1", "wlan0", "eth0",
        "ccmni0", "ccmni1",
        "skip_svnet0",
        "pdp0", "ppp0", "usb0",
        
        "rmnet_data0"
    };

    /**
     * Each statistics file holds one decimal number. The first space-separated token of its first
     * line is parsed, e.g. a line "123456" sets rxBytes to 123456.
     */
    public final void readCounters() {
        
        try {

            // The receive file is read and closed before the transmit file is opened, so each file
            // is read separately.
            RandomAccessFile randomaccessfile = new RandomAccessFile("/sys/class/net/" + interfaceName + "/statistics/rx_bytes", "r");
            String s1 = randomaccessfile.readLine();
            randomaccessfile.close();
            rxBytes = Long.parseLong(s1.split(" ")[0]);
            
            randomaccessfile = new RandomAccessFile("/sys/class/net/" + interfaceName + "/statistics/tx_bytes", "r");
            s1 = randomaccessfile.readLine();
            randomaccessfile.close();
            txBytes = Long.parseLong(s1.split(" ")[0]);
        } catch (IOException ioexception) {
            // Any IOException, such as a missing interface directory, resets both counts to 0,
            // even if the receive read had already succeeded. A NumberFormatException from parsing
            // is not caught here.
            rxBytes = 0L;
            txBytes = 0L;
        }

    }

    public final void setCheckpoint(long l) { checkpoint = l; }

    /**
     * Sum of the last values read, e.g. rx 1500 and tx 500 give 2000. Nothing is re-read here;
     * call readCounters first for current numbers.
     */
    public final long getTotalBytes() { return txBytes + rxBytes; }

    public final void setBaseline(long l) { baseline = l; }

    public final long getCheckpoint() { return checkpoint; }

    public final long getBaseline() { return baseline; }

    public final long getTxBytes() { return txBytes; }

    public final long getRxBytes() { return rxBytes; }

    public final int getIndex() { return index; }

    /**
     * The interface name goes straight into the sysfs paths without any check; a name that does
     * not exist shows up as 0 bytes after readCounters.
     */
    public TrafficCounter(String iname, int idx) {
        
        super();
        
        started = false;
        stopped = false;
        interfaceName = iname;
        index = idx;
        logTag = "MyTrafficStats";
        baseline = 0L;
        checkpoint = 0L;
    
    }
}
