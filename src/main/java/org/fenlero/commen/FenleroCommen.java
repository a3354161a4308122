/*
 * Stores a device identifier and a sub-channel number in public static fields that the two setters
 * overwrite.
 */
package org.fenlero.commen;

public class FenleroCommen {
    // 设备号与子渠道, 供程序其他部分读取
    public static String mIMEIDevice = null;
    public static int mSubChannel = 0;

    public static void SetIMEIDevice(String strIMEI)
    {
        mIMEIDevice = strIMEI;
    }

    public static void SetSubChannel(int subChannel)
    {
        mSubChannel = subChannel;
    }
}
