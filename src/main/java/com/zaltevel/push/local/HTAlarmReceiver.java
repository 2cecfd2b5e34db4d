/*
 * Forwards every broadcast it receives, with its context and intent, to the shared
 * HTLocalPushCenter instance, which posts the notification.
 */
package com.zaltevel.push.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 本地推送广播接收器：接收HTLocalPushCenter设置的闹钟广播，并弹出通知
 */
public class HTAlarmReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context,Intent intent){
		HTLocalPushCenter.getInstance().pushNotification(context,intent);
	}
}
