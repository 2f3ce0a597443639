package com.dorsavik.android.premiumkeyfinder.Camera;

import android.widget.Toast;

/** Used to ensure we don't stack up toasts - we cancel any existing toast before creating a new one.
 *  Clients should cancel toast when cleaning up (e.g., in onPause()).
 */
public class ToastBoxer {
    /**
     * Last toast shown; cancel it before showing another. Null when none.
     */
    public Toast toast = null;
}
