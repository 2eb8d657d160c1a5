/*
 * Keeps one registry, shared across the process, of running AsyncTasks keyed by string id. Each
 * task is held only through a weak reference, so registering a task does not keep a finished one
 * alive. The single instance is created lazily with double-checked locking. Tasks are added,
 * looked up and removed by id, and the cache's eviction hook cancels a task, with interruption,
 * when the cache drops it.
 */
package com.renridor.airable.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TaskManager {

	private static final String TAG = "TaskManager";
	/**
	 * Bounded to MAX_TASKS_NUM entries. The override cancels an evicted task only if it has not
	 * been garbage-collected yet.
	 */
	private LruCache<String, WeakReference<AsyncTask<?,?,?>>> mTasks = 
			new LruCache<String, WeakReference<AsyncTask<?,?,?>>>(MAX_TASKS_NUM){

		@Override
		protected void entryEvicted(String key, WeakReference<AsyncTask<?,?,?>> value){
			AsyncTask<?,?,?> task = value.get();
			if (task != null) {
				task.cancel(true);// cancel task that gets evicted. 
			}
		}
	};
	private static final int MAX_TASKS_NUM = 80;
	/**
	 * Declared volatile so that the unlocked first check in getInstance sees a fully built
	 * instance.
	 */
	private static volatile TaskManager mTaskManagerInstance = null;
	
	public static TaskManager getInstance(){
		if(mTaskManagerInstance == null){
			synchronized(TaskManager.class){
				if(mTaskManagerInstance == null){
					mTaskManagerInstance = new TaskManager();
				}
			}
		}
		return mTaskManagerInstance;
	}
	
	private TaskManager(){
		
	};
	
	public void addTask(String id, AsyncTask<?,?,?> task){
	    // The task must be non-null, because its class name is read for the log before it is
	    // stored.
	    Log.d(TAG, "Adding task " + task.getClass().getName() + " with id " + id);	    
		mTasks.put(id, new WeakReference<AsyncTask<?,?,?>>(task));
	}
	
	public void removeTask(String id){
		mTasks.remove(id);
	}
	
	public AsyncTask<?,?,?> getTask(String id){
		WeakReference<AsyncTask<?,?,?>> task = mTasks.get(id);
		// Returns null both for an unknown id and for a task that has already been
		// garbage-collected.
		return task == null ? null : task.get();
	}
	
	public int getManagedTasksCount(){
		return mTasks.size();
	}
	
	public void cancelAllTasks(){
		// The size is read before evictAll empties the cache, so the log reports how many entries
		// were dropped.
		int size = mTasks.size();
		mTasks.evictAll();// cancel all retained tasks.
		Log.d(TAG, size + " tasks were finished.");
	}
}
