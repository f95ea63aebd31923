package com.umeng.update.a;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class g{

    /**
     * Format possibleKey and number with the seperator ":"
     * 
     * @return null for a zero number, else number + ":" + possibleKey
     */
    public static String a(int number, String possibleKey) {
        return (number == 0 ? null : number + ":" + possibleKey);
    }

    public static PendingIntent a(Context context, String serviceMessage) {
        Intent intent = new Intent(context, a_2.class);
        intent.putExtra("com.umeng.broadcast.download.msg", serviceMessage);

        // The request code comes from the message's hash, so different messages get separate
        // PendingIntents. FLAG_UPDATE_CURRENT replaces the extra on an existing match.
        return PendingIntent.getService(context, serviceMessage.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
