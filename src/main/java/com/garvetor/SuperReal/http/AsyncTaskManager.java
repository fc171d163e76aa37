/*
 * Keeps one shared list of AsyncTask objects so they can be cancelled together. addTask appends
 * and logs a task, and cancelAll cancels every listed task, allowing interruption, then empties
 * the list.
 */
package com.garvetor.SuperReal.http;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

/**
 * @类功能描述:记录异步任务，并可统一取消所有任务
 */
public class AsyncTaskManager {
    private static AsyncTaskManager manager = new AsyncTaskManager();

    private ArrayList<AsyncTask> tasks = new ArrayList<AsyncTask>();

    private AsyncTaskManager() {
    }

    public static AsyncTaskManager getInstance() {
        return manager;
    }

    public void addTask(AsyncTask task) {
        tasks.add(task);
        Log.d("addAsyncTask", task.toString());
    }

    public void cancelAll() {
        for (AsyncTask task : tasks) {
            Log.d("cancelAll", task.toString());
            task.cancel(true);
        }
        tasks.clear();
    }
}
