package com.dorsavik.android.premiumkeyfinder.service;

class RssiManager {

    public int lastRssi = 0;

    public int[] rssiBuffer = new int[3];
    public int rssiindex = 0;
    public int newRSSIBack = -200;
    public int newRSSICnt = 0;
    public int nowZoonLevel;
    public int setZoonLevel;

    public RssiManager() {
    }

    /**
     * Resets lastRssi and newRSSIBack to -200. A new instance starts with lastRssi at 0.
     */
    void clearRssiValue(){
        int i ;
        lastRssi = -200;
        rssiindex = 0;
        newRSSICnt = 0;
        newRSSIBack = -200;
        for(i=0;i<rssiBuffer.length;i++){
            rssiBuffer[i] = 0;
        }
    }



}
