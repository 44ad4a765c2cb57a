/*
 * Starts ChatService whenever the broadcast this receiver is registered for arrives, passing no
 * extras to the service.
 */
package db.ghapp.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import db.ghapp.Service.ChatService;

public class LanuchReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intentService = new Intent(context, ChatService.class);
		context.startService(intentService);

	}

}
