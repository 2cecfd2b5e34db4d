/*
 * Robolectric tests that drive the HTLocalPushCenter singleton through init, put, start, stop,
 * stopAll and startFromDB. They check the alarms it schedules, the rows HTLocalPushDBHelper
 * stores, and the notifications posted when an alarm fires. Each test builds configs with config,
 * uses alarmFor to find the scheduled alarm whose PendingIntent carries a given action, and uses
 * fire to send it through the main looper. setUp clears both singletons before every test, so no
 * test sees another's configs or context.
 */
package com.zaltevel.push.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HTLocalPushCenterTest{
	private Context mContext;
	/**
	 * Shadows of the system alarm and notification services, read by the assertions after the
	 * center acts.
	 */
	private ShadowAlarmManager mAlarms;
	private ShadowNotificationManager mNotifications;

	@Before
	public void setUp() throws Exception{
		// Robolectric keeps static fields between tests, so each test starts with new singletons.
		resetInstance(HTLocalPushCenter.class);
		resetInstance(HTLocalPushDBHelper.class);
		mContext=RuntimeEnvironment.getApplication();
		mAlarms=Shadows.shadowOf((AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE));
		mNotifications=Shadows.shadowOf((NotificationManager)mContext.
			getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Sets the class's static mInstance field to null through reflection, so the next getInstance
	 * call builds a new object; throws if the class has no such field.
	 */
	private static void resetInstance(Class<?> type) throws Exception{
		Field field=type.getDeclaredField("mInstance");
		field.setAccessible(true);
		field.set(null,null);
	}

	/**
	 * Derived values follow the id: a repeat interval of id days, and a title and message ending
	 * in the id, so id 2 gives a two-day interval and "title 2".
	 */
	private static HTLocalPushConfig config(int id,String action,long remindTimeMillis){
		HTLocalPushConfig config=new HTLocalPushConfig();
		config.id=id;
		config.action=action;
		config.remindTimeMillis=remindTimeMillis;
		config.repeatInterval=AlarmManager.INTERVAL_DAY*id;
		config.icon=android.R.drawable.ic_dialog_info;
		config.title="title "+id;
		config.message="message "+id;
		config.packageName="com.example.game";
		config.mainActivityPath="com.example.game.MainActivity";
		return config;
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent saved an intent with this action, or
	 * null when none matches, which the stop test relies on.
	 */
	private ScheduledAlarm alarmFor(String action){
		for(ScheduledAlarm alarm:mAlarms.getScheduledAlarms()){
			if(action.equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())){
				return alarm;
			}
		}
		return null;
	}

	private long inOneHour(){
		return System.currentTimeMillis()+AlarmManager.INTERVAL_HOUR;
	}

	/** Fires the alarm through its PendingIntent, so the broadcast finds the receiver by the manifest. */
	private void fire(String action) throws Exception{
		// Throws NullPointerException if no alarm has this action; idling the main looper delivers
		// the broadcast before the assertions run.
		alarmFor(action).operation.send();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startSchedulesEachConfigAndStoresItsTime(){
		Calendar past=Calendar.getInstance();
		// Three days back and one hour forward gives a moment two days and 23 hours ago that
		// shares its time of day with one hour from now.
		past.add(Calendar.DATE,-3);
		past.add(Calendar.HOUR_OF_DAY,1);
		long future=System.currentTimeMillis()+2*AlarmManager.INTERVAL_DAY;
		HTLocalPushCenter center=HTLocalPushCenter.getInstance();
		center.init(mContext);
		center.put(config(1,"past",past.getTimeInMillis()));
		center.put(config(2,"future",future));
		center.start();

		// The past time keeps its time of day and moves to the first such moment still ahead.
		past.add(Calendar.DATE,3);
		assertEquals(2,mAlarms.getScheduledAlarms().size());
		assertEquals(past.getTimeInMillis(),alarmFor("past").triggerAtTime);
		// Config 1 repeats daily, from the id-days rule in config.
		assertEquals(AlarmManager.INTERVAL_DAY,alarmFor("past").interval);
		assertEquals(future,alarmFor("future").triggerAtTime);
		assertEquals(2*AlarmManager.INTERVAL_DAY,alarmFor("future").interval);
		List<HTLocalPushConfig> stored=HTLocalPushDBHelper.getInstance(mContext).query();
		assertEquals(2,stored.size());
		// Rows come back in put order, and the past one holds its moved time rather than the given
		// one.
		assertEquals(past.getTimeInMillis(),stored.get(0).remindTimeMillis);
		assertEquals(future,stored.get(1).remindTimeMillis);
	}

	@Test
	public void putWithExistingActionReplacesAlarmRowAndNotification() throws Exception{
		HTLocalPushCenter center=HTLocalPushCenter.getInstance();
		center.init(mContext);
		center.put(config(1,"daily",inOneHour()));
		center.start();
		// This config has the same action but a new id and a later time; after the second start
		// the test expects one alarm, one row with id 2, and a notification under id 2.
		HTLocalPushConfig replacement=config(2,"daily",inOneHour()+AlarmManager.INTERVAL_HOUR);
		center.put(replacement);
		center.start();

		assertEquals(1,mAlarms.getScheduledAlarms().size());
		assertEquals(replacement.remindTimeMillis,alarmFor("daily").triggerAtTime);
		List<HTLocalPushConfig> stored=HTLocalPushDBHelper.getInstance(mContext).query();
		assertEquals(1,stored.size());
		assertEquals(2,stored.get(0).id);
		fire("daily");
		assertEquals(1,mNotifications.size());
		Notification notification=mNotifications.getNotification(2);
		assertEquals("title 2",notification.extras.getString(Notification.EXTRA_TITLE));
		// No sound was set on this config, and the notification is expected to carry none.
		assertNull(notification.sound);
	}

	@Test
	public void firedAlarmPostsTheConfigNotification() throws Exception{
		HTLocalPushConfig config=config(7,"reward",inOneHour());
		config.sound=5;
		HTLocalPushCenter center=HTLocalPushCenter.getInstance();
		center.init(mContext);
		center.put(config);
		center.start();
		fire("reward");

		Notification notification=mNotifications.getNotification(7);
		assertEquals("title 7",notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("message 7",notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("message 7",notification.tickerText);
		assertEquals(android.R.drawable.ic_dialog_info,notification.icon);
		assertEquals(Uri.parse("android.resource://com.example.game/5"),notification.sound);
		// Tapping the notification should open the configured package and main activity.
		Intent opened=Shadows.shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(new ComponentName("com.example.game","com.example.game.MainActivity"),
			opened.getComponent());
	}

	@Test
	public void cancelAllNotificationClearsPostedOnes() throws Exception{
		HTLocalPushCenter center=HTLocalPushCenter.getInstance();
		center.init(mContext);
		center.put(config(1,"daily",inOneHour()));
		center.start();
		fire("daily");
		assertEquals(1,mNotifications.size());
		center.cancelAllNotification();
		assertEquals(0,mNotifications.size());
	}

	@Test
	public void stopCancelsOneAlarmAndStopAllTheStoredRest() throws Exception{
		HTLocalPushConfig daily=config(1,"daily",inOneHour());
		HTLocalPushCenter center=HTLocalPushCenter.getInstance();
		center.init(mContext);
		center.put(daily);
		center.put(config(2,"weekly",inOneHour()));
		center.start();
		center.stop(daily);
		// Stopping one config should cancel only the alarm with its action.
		assertEquals(1,mAlarms.getScheduledAlarms().size());
		assertNull(alarmFor("daily"));
		center.stopAll();
		assertEquals(0,mAlarms.getScheduledAlarms().size());

		// A fresh center holds nothing in memory and cancels the alarms of the stored rows.
		center.start();
		// Clearing the singleton after start leaves the two rows stored and their alarms
		// scheduled, so the fresh center can reach them only through the database.
		resetInstance(HTLocalPushCenter.class);
		HTLocalPushCenter fresh=HTLocalPushCenter.getInstance();
		fresh.init(mContext);
		fresh.stopAll();
		assertEquals(0,mAlarms.getScheduledAlarms().size());
	}

	@Test
	public void startFromDBSchedulesStoredConfigsAtTheirTimes() throws Exception{
		long daily=inOneHour();
		// The weekly alarm is one day after the daily one, so the two trigger times stay distinct.
		long weekly=daily+AlarmManager.INTERVAL_DAY;
		HTLocalPushCenter center=HTLocalPushCenter.getInstance();
		center.init(mContext);
		center.put(config(1,"daily",daily));
		center.put(config(2,"weekly",weekly));
		center.start();
		// stopAll removes the alarms but is expected to keep the rows, because startFromDB on a
		// new instance rebuilds both alarms at their stored times.
		center.stopAll();
		resetInstance(HTLocalPushCenter.class);

		// Takes the place of init and start: the context comes in here and the configs come from
		// the stored rows.
		HTLocalPushCenter.getInstance().startFromDB(mContext);
		assertEquals(2,mAlarms.getScheduledAlarms().size());
		assertEquals(daily,alarmFor("daily").triggerAtTime);
		assertEquals(weekly,alarmFor("weekly").triggerAtTime);
	}

	@Test
	public void errorPathsLogAndScheduleOrShowNothing(){
		// There is no init here, so the first three calls hit the null and empty checks, and the
		// start after put fails for lack of a context.
		HTLocalPushCenter center=HTLocalPushCenter.getInstance();
		center.put(null);
		center.start();
		center.stop(null);
		center.put(config(1,"daily",inOneHour()));
		center.start();
		// An explicit intent to the receiver with no extras, so pushing the notification finds no
		// config.
		mContext.sendBroadcast(new Intent(mContext,HTAlarmReceiver.class));
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		List<String> messages=new ArrayList<String>();
		for(ShadowLog.LogItem item:ShadowLog.getLogsForTag("HTLocalPush")){
			if(item.type==Log.ERROR){
				messages.add(item.msg);
			}
		}
		// Messages are listed in call order; each error path logs under the tag HTLocalPush and
		// returns without scheduling an alarm or posting a notification.
		assertEquals(Arrays.asList("put push config is null","push configs is empty",
			"stop push config is null","you must first call the 'init' method",
			"current push config is null"),messages);
		assertTrue(mAlarms.getScheduledAlarms().isEmpty());
		assertEquals(0,mNotifications.size());
	}
}
