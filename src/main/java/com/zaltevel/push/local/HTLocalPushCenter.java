/*
 * Schedules repeating local notifications: configs collected with put, one per action, are turned
 * by start into AlarmManager broadcasts to HTAlarmReceiver, and each started config is written
 * with its adjusted first time to HTLocalPushDBHelper. init must run before start or stop, since
 * both rely on the stored context and alarm manager; startFromDB calls init itself and reloads the
 * list from the database. pushNotification takes such a broadcast intent, rebuilds the config from
 * its extras and shows a notification that opens the configured activity. All state lives in the
 * one instance handed out by getInstance.
 */
package com.zaltevel.push.local;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 本地推送中心：管理本地推送配置列表
 * 通过AlarmManager定时向HTAlarmReceiver发送广播，并弹出通知；
 * 启动的推送配置会保存到数据库，可通过startFromDB恢复
 */
public class HTLocalPushCenter{
    /**
     * Created lazily by getInstance; the config list and context below belong to this single
     * instance.
     */
    private static HTLocalPushCenter mInstance=null;
    private Context mContext=null;
    private AlarmManager mAlarmManager=null;        
    /**
     * put keeps at most one entry per action string, so this list is effectively keyed by action.
     */
    private List<HTLocalPushConfig> mPushConfigs=new ArrayList<HTLocalPushConfig>();
    
    public static HTLocalPushCenter getInstance(){
    	if(mInstance==null){
    		mInstance=new HTLocalPushCenter();
    	}
    	return mInstance;
    }
    
    /**
     * start and stop check mAlarmManager and only log and return until this has run.
     */
    public void init(Context context){
    	mContext=context;
        mAlarmManager=(AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    }
    
    /**
     * Replaces any config with the same action: the old one's alarm is cancelled first so its
     * schedule stops firing, then the new config is appended at the end.
     */
    public void put(HTLocalPushConfig config){
    	if(config!=null){
    	    for(HTLocalPushConfig item:mPushConfigs){
                if(item.action.equals(config.action)){
                	stop(item);
                	mPushConfigs.remove(item);
                	// Breaking right after remove is required; continuing the for-each over the
                	// modified list would throw ConcurrentModificationException.
                	break;
                }
            }
    	    mPushConfigs.add(config);
    	}else{
    		Log.e("HTLocalPush","put push config is null");
    	}            	
    }
    
    public void start(){
    	if(mPushConfigs.size()<=0){
    		Log.e("HTLocalPush","push configs is empty");
    		return;
    	}
    	if(mAlarmManager==null){
    		Log.e("HTLocalPush","you must first call the 'init' method");
    		return;
    	}
    	// Cancels every known alarm (or every stored one, when the list is empty) before
    	// scheduling again, so repeated start calls leave no alarms from older configs.
    	stopAll();
        for(HTLocalPushConfig config:mPushConfigs){
        	Intent intent=new Intent(mContext,HTAlarmReceiver.class);
        	intent.setAction(config.action);
            intent.putExtras(config.toBundle());
            // Alarms are matched by intent action and target class, not by extras, so stop can
            // cancel this alarm with any config that has the same action; FLAG_UPDATE_CURRENT puts
            // this config's extras in a PendingIntent that an earlier start made for the action.
            PendingIntent operation=PendingIntent.getBroadcast(mContext,0,intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
            // Moves a past first-trigger time into the future; the adjusted value stays in the
            // config and is persisted by the update below.
            config.remindTimeMillis=getValidTimestamp(config.remindTimeMillis);
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,config.remindTimeMillis,
            	config.repeatInterval,operation);
            // Replaces any stored row with the same action, so startFromDB can restore this
            // schedule.
            HTLocalPushDBHelper.getInstance(mContext).update(config);
        }
    }
    
    /**
     * Replaces the in-memory list with the stored rows, so configs that were put but never started
     * are dropped; stored rows have no sound column, so restored configs have sound 0.
     */
    public void startFromDB(Context context){
    	init(context);
    	mPushConfigs=HTLocalPushDBHelper.getInstance(mContext).query();
    	start();
    }
    
    public void stop(HTLocalPushConfig config){
    	if(config==null){
    		Log.e("HTLocalPush","stop push config is null");
    		return;
    	}
    	if(mAlarmManager==null){
    		Log.e("HTLocalPush","you must first call the 'init' method");
    		return;
    	}
    	Intent intent=new Intent(mContext,HTAlarmReceiver.class);
        intent.setAction(config.action);
        intent.putExtras(config.toBundle());
        // With flag 0 this returns the existing matching PendingIntent or creates one; cancel then
        // removes the alarm scheduled with an intent that matches it.
        PendingIntent operation=PendingIntent.getBroadcast(mContext,0,intent,0);
        mAlarmManager.cancel(operation);
    }

    public void stopAll(){
    	// With an empty list, refills it from the database through put, so alarms from an earlier
    	// run can still be cancelled; put also stops duplicates of an action as it goes.
    	if(mPushConfigs.size()<=0){
    		List<HTLocalPushConfig> dbPushConfigs=HTLocalPushDBHelper.getInstance(mContext).query();
	    	for(HTLocalPushConfig config:dbPushConfigs){
	    		put(config);
	    	}
    	}
    	for(HTLocalPushConfig config:mPushConfigs){
            stop(config);
        }
    }
    
    // 时间已过时，将其移到今天的同一时刻；若仍早于当前时间则顺延一天
    private long getValidTimestamp(long timestamp){
    	long currentTimeMillis=System.currentTimeMillis();
    	Calendar oldCalendar=Calendar.getInstance();
	    oldCalendar.setTimeInMillis(timestamp);
	    Calendar currentCalendar=Calendar.getInstance();
	    currentCalendar.setTimeInMillis(currentTimeMillis);
	    if(oldCalendar.getTimeInMillis()<currentCalendar.getTimeInMillis()){
	    	Log.i("HTLocalPush","timestamp:"+timestamp+
	    		" earlier than the current system time");
	    	// For example, with now at 10:00, an old timestamp at 08:00 becomes today 08:00, which
	    	// is still past, so it becomes tomorrow 08:00; one at 12:00 becomes today 12:00 and is
	    	// kept.
	    	int year=currentCalendar.get(Calendar.YEAR);
	    	int month=currentCalendar.get(Calendar.MONTH);
	    	int day=currentCalendar.get(Calendar.DATE);
	    	int maxDayOfMonth=currentCalendar.getMaximum(Calendar.DATE);
	    	oldCalendar.set(Calendar.YEAR,year);
	    	oldCalendar.set(Calendar.MONTH,month);
	    	oldCalendar.set(Calendar.DATE,day);
	    	if(oldCalendar.getTimeInMillis()<currentCalendar.getTimeInMillis()){
	    		year=oldCalendar.get(Calendar.YEAR);
	    		month=oldCalendar.get(Calendar.MONTH);
	    		day=oldCalendar.get(Calendar.DATE);
	    		day++;
	    		if(day > maxDayOfMonth){
	    			day=1;
	    			month++;
	    			if(month>12){
	    				month=1;
	    				year++;
	    			}
	    		}
	    		oldCalendar.set(Calendar.YEAR,year);
	    		oldCalendar.set(Calendar.MONTH,month);
	    		oldCalendar.set(Calendar.DATE,day);
	    	}
	    	Log.i("HTLocalPush","timestamp:"+timestamp+" update to "+
	    		new Date(oldCalendar.getTimeInMillis()).toLocaleString()+" already.");
	    	timestamp=oldCalendar.getTimeInMillis();
	    }
	    // A timestamp not earlier than now comes back unchanged.
	    return timestamp;
    }
    
    /**
     * Expects the extras that start wrote with toBundle; an intent without extras only logs and
     * returns.
     */
    public void pushNotification(Context context,Intent intent){
    	HTLocalPushConfig config=HTLocalPushConfig.parser(intent.getExtras());
    	if(config==null){
    		Log.e("HTLocalPush","current push config is null");
    		return;
    	}
    	NotificationManager notificationManager=(NotificationManager)context.
    	    getSystemService(Context.NOTIFICATION_SERVICE);
    	Notification notification=new Notification();
    	notification.icon=config.icon;
    	notification.tickerText=config.message;
    	notification.defaults=Notification.DEFAULT_ALL;
    	notification.audioStreamType=Notification.STREAM_DEFAULT;
        notification.flags=Notification.FLAG_AUTO_CANCEL;
    	// A non-zero sound is a raw resource id inside packageName, addressed through an
    	// android.resource URI.
    	if(config.sound!=0){
    	    notification.sound=Uri.parse("android.resource://"+
    	        config.packageName+"/"+config.sound);
		}
    	// Targets the configured activity component directly; NEW_TASK is needed because this may
    	// start from a non-activity context.
    	Intent notificationIntent=new Intent(Intent.ACTION_MAIN);
		notificationIntent.setComponent(new ComponentName(config.packageName,config.mainActivityPath));
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
		    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent=PendingIntent.getActivity(context,0,notificationIntent,
		    PendingIntent.FLAG_ONE_SHOT);
		notification.setLatestEventInfo(context,config.title,config.message,contentIntent);
		// config.id is the notification id, so a later push with the same id replaces the shown
		// notification instead of adding another.
		notificationManager.notify(config.id,notification);
    }
    
    /**
     * Uses mContext, so init must have run first.
     */
    public void cancelAllNotification(){
    	NotificationManager notificationManager=(NotificationManager)mContext.
    	    getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.cancelAll();
    }
}
