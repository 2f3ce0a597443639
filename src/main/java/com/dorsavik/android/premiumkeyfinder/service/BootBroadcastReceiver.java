/*
 * Turns system broadcasts into work for the app. Boot, unlock, screen changes and Bluetooth
 * turning on start BleProfileService with a BUTTON_TYPE extra carrying a command code. Shutdown
 * and Bluetooth state changes are passed on as in-process broadcasts through
 * LocalBroadcastManager. The service and the local listeners decide what each code or action
 * means.
 */
package com.dorsavik.android.premiumkeyfinder.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorsavik.android.premiumkeyfinder.utility.Constant;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

public class BootBroadcastReceiver extends BroadcastReceiver {


    /**
     * Tag for DebugLogger calls; their methods have empty bodies, so these lines print nothing.
     */
    private String TAG = "BootBroadcastReceiver";

    static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    /**
     * Same string as BluetoothAdapter.ACTION_STATE_CHANGED and Constant.BROADCAST_BLUETOOTH_STATE.
     */
    static final String BTACTION = "android.bluetooth.adapter.action.STATE_CHANGED";
    static final String NETACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    static final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
    static final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
    static final String ACTION_ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
    @Override
    public void onReceive(Context context, Intent intent) {

        // Each action is tested in its own if rather than else-if; the action strings all differ,
        // so one intent still runs at most one branch.
        if (intent.getAction().equals(ACTION_BOOT_COMPLETED)) {
            Intent mIntent = new Intent(context, BleProfileService.class);
            // Code AUTOCONNECT_BUTTON (1); the Bluetooth-on branch below sends the same code.
            mIntent.putExtra(Constant.BUTTON_TYPE,Constant.AUTOCONNECT_BUTTON);
            context.startService(mIntent);
        }
        if (intent.getAction().equals(ACTION_ACTION_SHUTDOWN)) {
            // Sent through LocalBroadcastManager, so only receivers registered with it in this
            // process see it.
            final Intent shutDownIntent = new Intent(Constant.BROADCAST_ACTION_SHUTDOWN);
            LocalBroadcastManager.getInstance(context).sendBroadcast(shutDownIntent);
            DebugLogger.i(TAG, "android.intent.action.ACTION_SHUTDOWN");
        }

        //ACTION_USER_PRESENT 当用户解锁时发出此广播。
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            DebugLogger.i(TAG, "BootBroadcastReceiver ACTION_USER_PRESENT");
            Intent mIntent = new Intent(context, BleProfileService.class);
            mIntent.putExtra(Constant.BUTTON_TYPE,Constant.CLOSEALARM_BUTTON);
            context.startService(mIntent);
        }
        // Unlock, screen on and screen off all send CLOSEALARM_BUTTON (9), so the service cannot
        // tell these three events apart from the extra.
        if (intent.getAction().equals(ACTION_SCREEN_ON)) {
            DebugLogger.i(TAG, "ACTION_SCREEN_ON ");
            Intent mIntent = new Intent(context, BleProfileService.class);
            mIntent.putExtra(Constant.BUTTON_TYPE,Constant.CLOSEALARM_BUTTON);
            context.startService(mIntent);
        }

        if (intent.getAction().equals(ACTION_SCREEN_OFF)) {
            DebugLogger.i(TAG, "ACTION_SCREEN_OFF ");
            Intent mIntent = new Intent(context, BleProfileService.class);
            mIntent.putExtra(Constant.BUTTON_TYPE,Constant.CLOSEALARM_BUTTON);
            context.startService(mIntent);
        }

        if (intent.getAction().equals(BTACTION)) {
            // A missing extra defaults to STATE_OFF, which matches neither branch below, so such
            // an intent does nothing.
            final int BtState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);
            // Only STATE_ON and STATE_TURNING_OFF act; STATE_TURNING_ON and STATE_OFF send
            // nothing.
            if (BtState == BluetoothAdapter.STATE_ON) {

                Intent mIntent = new Intent(context, BleProfileService.class);
                mIntent.putExtra(Constant.BUTTON_TYPE,Constant.AUTOCONNECT_BUTTON);
                context.startService(mIntent);
                final Intent bluetoothIntent = new Intent(Constant.BROADCAST_BLUETOOTH_ON);
                LocalBroadcastManager.getInstance(context).sendBroadcast(bluetoothIntent);
            } else if (BtState == BluetoothAdapter.STATE_TURNING_OFF) {

                // Sent on TURNING_OFF, while the adapter is still shutting down, not on the later
                // STATE_OFF.
                final Intent bluetoothIntent = new Intent(Constant.BROADCAST_BLUETOOTH_OFF);
                LocalBroadcastManager.getInstance(context).sendBroadcast(bluetoothIntent);
            }
        }
    }
}
