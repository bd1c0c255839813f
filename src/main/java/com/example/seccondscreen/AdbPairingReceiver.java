/*
 * Takes the code typed into a notification's inline reply and forwards it to AdbPairingService as
 * an ACTION_SUBMIT_CODE start command carrying the code in EXTRA_CODE.
 */
package com.example.seccondscreen;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** The pairing notification's reply: hands the typed code to AdbPairingService. */
public class AdbPairingReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        Bundle r = RemoteInput.getResultsFromIntent(intent);
        CharSequence code = r == null ? null : r.getCharSequence(AdbPairingService.KEY_CODE);
        // A missing results bundle or a reply without KEY_CODE ends here, so no service start
        // happens.
        if (code == null) return;
        ctx.startService(new Intent(ctx, AdbPairingService.class)
                .setAction(AdbPairingService.ACTION_SUBMIT_CODE)
                .putExtra(AdbPairingService.EXTRA_CODE, code));
    }
}
