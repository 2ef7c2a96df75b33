package com.valtalor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Takes the one-time code (the digits) out of an incoming SMS; OtpActivity puts it into its field.
 */
public class SmsReceiver extends BroadcastReceiver {

    public static String code = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            String digits = message.getMessageBody().replaceAll("\\D", "");
            if (!digits.isEmpty()) {
                code = digits;
            }
        }
    }
}
