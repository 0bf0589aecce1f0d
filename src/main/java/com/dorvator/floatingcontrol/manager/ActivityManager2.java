/*
 * Keeps an ordered list of live activities, most recently added first, so callers can find the top
 * foreground activity, look one up by type, or finish them in bulk. Activities register through
 * addActivity and leave through removeActivity; every instance method works on the list of the
 * instance returned by getInstance rather than its own. The foreground lookups cast each entry to
 * BaseActivity, so only BaseActivity subclasses may be added.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Activity;

import com.dorvator.floatingcontrol.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class ActivityManager2
{
	/**
	 * Index 0 is the most recently added activity.
	 */
	private ArrayList<Activity> activities = null;
	public static ActivityManager2 instance = null;
	
	public ActivityManager2() {
        if (activities==null) {
        	activities = new ArrayList<Activity>();
        }
    }
	
	public static ActivityManager2 getInstance() {
		if (instance==null) {
			instance = new ActivityManager2();
		}
		
		return instance;
	}

    private ArrayList<Activity> getActivityList(){
    	ArrayList<Activity> list = null;
        
        synchronized ("ActivityManager") {
        	list = activities;
        }
        return list;
    }
	
	public synchronized void removeActivity(Activity obj) {
        ArrayList<Activity> list = getInstance().getActivityList();
        list.remove(obj);
    }
	
	/**
	 * An activity that is already listed is removed and re-inserted at index 0, so each activity
	 * appears once and re-adding it moves it to the front.
	 */
	public synchronized void addActivity(Activity obj) {
        ArrayList<Activity> list = getInstance().getActivityList();
        if(list.contains(obj)) {
        	list.remove(obj);
        }
        list.add(0, obj);
    }
	
	public boolean isTopRunningActivityInstanceOf(Class<?> clazz) {
        Activity top = getRunningForegroundActivity();
        if(top == null) return false;
        
        return clazz.isInstance(top);
    }
	
	/**
	 * Returns the newest listed activity of the given type, whether or not it is in the
	 * foreground, or null if none matches.
	 */
	public synchronized Activity getRunningActivity(Class<?> clazz) {
        ArrayList<Activity> list = getInstance().getActivityList();
        Iterator<Activity> it = list.iterator();
        
        Activity findActivity = null;
        while(it.hasNext()) {
        	Activity obj = it.next();
        	if(clazz.isInstance(obj)) {
        		findActivity = obj;
        		break;
        	}
        }
        return findActivity;
    }
    
    public synchronized Activity getRunningForegroundActivity() {
        return getRunningForegroundActivity(null);
    }
    
	/**
	 * Scans from the newest entry and stops at the first foreground activity. With a type given,
	 * it returns that activity only if it matches. For example, with entries [A foreground, B
	 * foreground] and clazz = B's class, the result is null because A is checked first and the
	 * loop breaks.
	 */
	public synchronized Activity getRunningForegroundActivity(Class<?> clazz) {
        ArrayList<Activity> list = getInstance().getActivityList();
        Iterator<Activity> it = list.iterator();
        
        Activity findActivity = null;
        while(it.hasNext()) {
        	BaseActivity obj = (BaseActivity) it.next();
        	if (!obj.isForeground()) continue;
        	
        	if (clazz==null) {
        		findActivity = obj;
        		break;
        	} else if (clazz.isInstance(obj)) {
        		findActivity = obj;
        		break;
        	} else {
        		// only the first foreground activity is considered
        		break;
        	}
        }
        return findActivity;
    }
	
	public synchronized void closeAllActivities() {
    	closeAllActivitiesExcept(null);
    }
	
	/**
	 * Passing null finishes every activity. The iterator's own remove is used so the list can
	 * shrink during the loop without a ConcurrentModificationException.
	 */
	public synchronized void closeAllActivitiesExcept(Class<?> clazz) {
        ArrayList<Activity> list = getInstance().getActivityList();
        Iterator<Activity> it = list.iterator();
        
        while(it.hasNext()) {
        	Activity obj = it.next();
        	if(clazz!=null && clazz.isInstance(obj)) continue;
        	obj.finish();
        	it.remove();
        }
    }
}
