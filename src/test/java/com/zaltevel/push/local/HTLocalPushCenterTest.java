package com.zaltevel.push.local;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HTLocalPushCenterTest{
	private Context mContext;
	private ShadowAlarmManager mAlarms;

	@Before
	public void setUp() throws Exception{
		// Robolectric keeps static fields between tests, so each test starts with new singletons.
		resetInstance(HTLocalPushCenter.class);
		resetInstance(HTLocalPushDBHelper.class);
		mContext=RuntimeEnvironment.getApplication();
		mAlarms=Shadows.shadowOf((AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE));
	}

	private static void resetInstance(Class<?> type) throws Exception{
		Field field=type.getDeclaredField("mInstance");
		field.setAccessible(true);
		field.set(null,null);
	}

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

	private ScheduledAlarm alarmFor(String action){
		for(ScheduledAlarm alarm:mAlarms.getScheduledAlarms()){
			if(action.equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())){
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void startSchedulesEachConfigAndStoresItsTime(){
		Calendar past=Calendar.getInstance();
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
		assertEquals(AlarmManager.INTERVAL_DAY,alarmFor("past").interval);
		assertEquals(future,alarmFor("future").triggerAtTime);
		assertEquals(2*AlarmManager.INTERVAL_DAY,alarmFor("future").interval);
		List<HTLocalPushConfig> stored=HTLocalPushDBHelper.getInstance(mContext).query();
		assertEquals(2,stored.size());
		assertEquals(past.getTimeInMillis(),stored.get(0).remindTimeMillis);
		assertEquals(future,stored.get(1).remindTimeMillis);
	}
}
