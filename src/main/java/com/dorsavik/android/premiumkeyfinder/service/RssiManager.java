/*
 * Holds RSSI tracking state: a buffer of BleProfileService.RSSI_AVERAGE_MAX readings, its index,
 * counters and zone levels, all public for callers to update.
 */
package com.dorsavik.android.premiumkeyfinder.service;

class RssiManager {

    /**
     * Starts at 0, but clearRssiValue resets it to RSSI_DEFAULT_VALUE.
     */
    public int lastRssi = 0;

    public int[] rssiBuffer = new int[BleProfileService.RSSI_AVERAGE_MAX];
    public int rssiindex = 0;
    public int newRSSIBack = BleProfileService.RSSI_DEFAULT_VALUE;
    public int newRSSICnt = 0;
    public int nowZoonLevel;
    public int setZoonLevel;

    public RssiManager() {
    }

    void clearRssiValue(){
        int i ;
        lastRssi = BleProfileService.RSSI_DEFAULT_VALUE;
        rssiindex = 0;
        newRSSICnt = 0;
        newRSSIBack = BleProfileService.RSSI_DEFAULT_VALUE;
        for(i=0;i<rssiBuffer.length;i++){
            rssiBuffer[i] = 0;
        }
    }



}
