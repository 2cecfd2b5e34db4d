/*
 * Carries one push schedule and its notification content, and converts it to and from a Bundle so
 * it can travel in the alarm intent's extras: start writes it with toBundle and pushNotification
 * reads it back with parser. The KEY_ constants serve both as Bundle keys and, in
 * HTLocalPushDBHelper, as column names of the stored row.
 */
package com.zaltevel.push.local;

import android.os.Bundle;

/**
 * 本地推送配置类：保存应用设置的推送配置
 * 注：remind_time_millis与repeat_interval为大整型(long)
 */
public class HTLocalPushConfig{
	/**
	 * These values must equal the alarm_config column names, since update uses them as
	 * ContentValues keys; KEY_SOUND has no matching column.
	 */
	public static final String KEY_ID="id";
	public static final String KEY_ACTION="action";
	public static final String KEY_REMIND_TIME_MILLIS="remind_time_millis";
	public static final String KEY_REPEAT_INTERVAL="repeat_interval";
	public static final String KEY_ICON="icon";
	public static final String KEY_TITLE="title";
	public static final String KEY_MESSAGE="message";
	public static final String KEY_SOUND="sound";
	public static final String KEY_PACKAGE_NAME="package_name";
	public static final String KEY_MAIN_ACTIVITY_PATH="main_activity_path";
	
	public int id;
	/**
	 * Identity of the config: put, stop and the database all match configs by this string.
	 */
	public String action;
	/**
	 * Wall-clock time in milliseconds of the first alarm, scheduled as RTC_WAKEUP; start may move
	 * it forward.
	 */
	public long remindTimeMillis;
	/**
	 * Milliseconds between repeats, passed unchanged to setRepeating.
	 */
	public long repeatInterval;
	public int icon;
	public String title;
	public String message;
	/**
	 * Raw resource id of a custom sound; 0 means none.
	 */
	public int sound;
	public String packageName;
	public String mainActivityPath;
	
	public Bundle toBundle(){
		Bundle bundle=new Bundle();
		bundle.putInt(KEY_ID,id);
		bundle.putString(KEY_ACTION,action);
		bundle.putLong(KEY_REPEAT_INTERVAL,repeatInterval);
		bundle.putInt(KEY_ICON,icon);
		bundle.putLong(KEY_REMIND_TIME_MILLIS,remindTimeMillis);
		bundle.putString(KEY_TITLE,title);
		bundle.putString(KEY_MESSAGE,message);
		bundle.putInt(KEY_SOUND,sound);
		bundle.putString(KEY_PACKAGE_NAME,packageName);
		bundle.putString(KEY_MAIN_ACTIVITY_PATH,mainActivityPath);
		return bundle;
	}
	
	/**
	 * Returns null only for a null bundle; missing keys come back as Bundle's defaults, 0 for
	 * numbers and null for strings.
	 */
	public static HTLocalPushConfig parser(Bundle bundle){
		if(bundle==null){
			return null;
		}else{
			HTLocalPushConfig config=new HTLocalPushConfig();
			config.id=bundle.getInt(KEY_ID);
			config.action=bundle.getString(KEY_ACTION);
			config.remindTimeMillis=bundle.getLong(KEY_REMIND_TIME_MILLIS);
			config.repeatInterval=bundle.getLong(KEY_REPEAT_INTERVAL);
			config.icon=bundle.getInt(KEY_ICON);
			config.title=bundle.getString(KEY_TITLE);
			config.message=bundle.getString(KEY_MESSAGE);
			config.sound=bundle.getInt(KEY_SOUND);
			config.packageName=bundle.getString(KEY_PACKAGE_NAME);
			config.mainActivityPath=bundle.getString(KEY_MAIN_ACTIVITY_PATH);
			return config;
		}
	}
}
