/*
 * Stores started push configs in one SQLite table, alarm_config, so HTLocalPushCenter can schedule
 * them again through startFromDB. Rows are written through update, which deletes any row with the
 * same action before inserting, so each action keeps one row. Each method opens the database
 * through SQLiteOpenHelper and keeps the handle in mDatabase, which closeDatabase closes.
 */
package com.zaltevel.push.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地推送数据库管理类
 * 为单例模式
 * 1.检查推送配置是否已存在
 * 2.添加、删除、更新查询本地推送数据库信息
 */
public class HTLocalPushDBHelper extends SQLiteOpenHelper{
	private static final String mDB_NAME="ht_local_push_alarm.db";  
	private static final int mDB_VERSION=1;
	private static HTLocalPushDBHelper mInstance=null;
	
	/**
	 * Holds the last handle opened by any method; closeDatabase closes only this one.
	 */
	private SQLiteDatabase mDatabase;
	
	/**
	 * Lazily created shared instance; after the first call the context argument is ignored.
	 */
	public static HTLocalPushDBHelper getInstance(Context context){
		if(mInstance==null){
			mInstance=new HTLocalPushDBHelper(context);
		}
		return mInstance;
	}
	
	public HTLocalPushDBHelper(Context context){   
        super(context,mDB_NAME,null,mDB_VERSION);   
    }
    
    @Override
	public void onCreate(SQLiteDatabase db){
        // query reads columns by their position in this statement, so adding or reordering columns
        // means changing query too. The long times go into CHAR columns and are read back with
        // getLong.
        db.execSQL("CREATE TABLE IF NOT EXISTS alarm_config (id INTEGER, action CHAR(50), "+
        	"remind_time_millis CHAR(20), repeat_interval CHAR(20), icon INTEGER, "+
        	"title VARCHAR(10), message VARCHAR(50), package_name CHAR(30), "+
        	"main_activity_path CHAR(40))");   
    }
    
    @Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
        
    }
    
    /**
     * Matches on action only, the same key that delete and update use.
     */
    public boolean isExist(HTLocalPushConfig config){
    	mDatabase=this.getReadableDatabase();
    	String action=HTLocalPushConfig.KEY_ACTION;
    	Cursor cursor=mDatabase.query("alarm_config",new String[]{action},
    		action+" = ?",new String[]{config.action},null,null,null);
        boolean exist=cursor.moveToNext();
        cursor.close();
        return exist;
    }
    
    /**
     * Reads every row by column position, in the order set in onCreate. Since sound is not stored,
     * it stays 0 in the returned configs. An empty table gives an empty list.
     */
    public List<HTLocalPushConfig> query(){
    	List<HTLocalPushConfig> configs=new ArrayList<HTLocalPushConfig>();
        mDatabase=this.getReadableDatabase();
        Cursor cursor=mDatabase.query("alarm_config",null,null,null,null,null,null);
        while(cursor.moveToNext()){
        	HTLocalPushConfig config=new HTLocalPushConfig();
        	config.id=cursor.getInt(0);
        	config.action=cursor.getString(1);
        	config.remindTimeMillis=cursor.getLong(2);
        	config.repeatInterval=cursor.getLong(3);
        	config.icon=cursor.getInt(4);
        	config.title=cursor.getString(5);
        	config.message=cursor.getString(6);	
        	config.packageName=cursor.getString(7);
        	config.mainActivityPath=cursor.getString(8);
        	configs.add(config);
        }
        cursor.close();
        return configs;
    }
    
    public void delete(HTLocalPushConfig config){
        mDatabase=this.getWritableDatabase();
        String action=HTLocalPushConfig.KEY_ACTION;
        // Removes every row with this action.
        mDatabase.delete("alarm_config",action+" = ?",new String[]{config.action});
    }
    
    /**
     * Delete followed by insert acts as an upsert keyed by action, so repeated start calls keep
     * one row per action instead of adding duplicates.
     */
    public void update(HTLocalPushConfig config){
    	mDatabase=this.getWritableDatabase();
        if(isExist(config)){
        	delete(config);
        }
        ContentValues values=new ContentValues();
        values.put(HTLocalPushConfig.KEY_ID,config.id);
        values.put(HTLocalPushConfig.KEY_ACTION,config.action);
        values.put(HTLocalPushConfig.KEY_REMIND_TIME_MILLIS,config.remindTimeMillis);
        values.put(HTLocalPushConfig.KEY_REPEAT_INTERVAL,config.repeatInterval);
        values.put(HTLocalPushConfig.KEY_ICON,config.icon);
        values.put(HTLocalPushConfig.KEY_TITLE,config.title);
        values.put(HTLocalPushConfig.KEY_MESSAGE,config.message);
        values.put(HTLocalPushConfig.KEY_PACKAGE_NAME,config.packageName);
        values.put(HTLocalPushConfig.KEY_MAIN_ACTIVITY_PATH,config.mainActivityPath);
        mDatabase.insert("alarm_config",null,values);
    }
    
    public void closeDatabase(){
        if(mDatabase!=null){
        	mDatabase.close();
        }
    }
}
