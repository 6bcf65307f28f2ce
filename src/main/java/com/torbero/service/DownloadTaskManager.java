/*
 * Keeps the in-memory download queue and caps running tasks at DongManApplication.downloadNum. In
 * memory a task is running at status 1, waiting at 2 and paused at 3; startTask mirrors each
 * change to the matching database, where a waiting task is stored as 3. onTaskFinished, pauseTask
 * and deleteTask each pass the freed slot to the first waiting task. init must run before any
 * method except size, which treats a missing list as empty.
 */
package com.torbero.service;

import android.app.Notification;
import android.util.Log;

import com.torbero.kandongman.DongManApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadTaskManager {
    private List<BaseTask> tasks;
    /**
     * Public so the service can cancel these notifications, using the keys as notification ids.
     */
    public Map<Integer, Notification> notifications = new HashMap<Integer, Notification>();

    public void init(List<BaseTask> tasks_download) {
        this.tasks = tasks_download;
    }

    public int countRunning() {
        int count = 0;
        for (BaseTask task : tasks) {
            if (task.getStatus() == 1) {
                count++;
            }
        }
        return count;
    }

    public BaseTask getFirstWaiting() {
        for (BaseTask task : tasks) {
            if (task.getStatus() == 2) {
                return task;
            }
        }
        return null;
    }

    /**
     * Waiting tasks start in list order, so the earliest queued task goes first.
     */
    public synchronized void startNext() {
        BaseTask task = getFirstWaiting();
        if (task != null) {
            Log.i("test","自动开启下一个："+task.getTaskId());
            startTask(task);
        }
    }

    public synchronized void onTaskFinished(BaseTask task) {
        if (task != null) {
            tasks.remove(task);
            startNext();
        }
    }

    public boolean isTaskExisted(BaseTask t) {
        return getTaskById(t.getTaskId()) != null;
    }

    public BaseTask getTaskById(String id) {
        for (BaseTask task : tasks) {
            if (task.getTaskId().equals(id)) {
                return task;
            }
        }
        return null;
    }

    /**
     * An id already in the list is not added again, but the passed object is still handed to
     * startTask, which starts or queues it.
     */
    public void addTask(BaseTask task) {
        if (task != null) {
            if (!isTaskExisted(task)) {
                tasks.add(task);
            }
            startTask(task);
        }
    }

    public void addTasks(List<BaseTask> tasks) {
        for (BaseTask task:tasks) {
            addTask(task);
        }
    }

    /**
     * Resets cancelled so a paused task can run again, and leaves a running task alone. Example:
     * with downloadNum 2 and two tasks running, a third gets status 2 in memory and 3 in its
     * database, and runs later through startNext.
     */
    public synchronized void startTask(final BaseTask task) {
        if (task != null) {
            task.cancelled = false;
            if (task.getStatus() != 1) {
                if (this.countRunning() < DongManApplication.downloadNum) {
                    Log.w("test","开启任务：" + task.getTaskId());
                    task.setStatus(1);
                    if (task instanceof DownloadTask2) DongManApplication.downloadStore.updateStatus(task.getTaskId(), 1);
                    else DongManApplication.downloadDb.updateStatus(task.getTaskId(),
                            1);
                    new Thread(task).start();
                } else {
                    Log.w("test","排队任务："+task.getTaskId());
                    task.setStatus(2);
                    if (task instanceof DownloadTask2) DongManApplication.downloadStore.updateStatus(task.getTaskId(), 3);
                    else DongManApplication.downloadDb.updateStatus(task.getTaskId(),
                            3);
                }
            }
        }
    }

    public void pauseTask(final BaseTask task) {
        if (task != null) {
            task.cancelTask();
            task.setStatus(3);
            startNext();
        }
    }

    public void deleteTask(final BaseTask task) {
        if (task != null) {
            task.deleteTask();
            tasks.remove(task);
            startNext();
        }
    }

    public void startAll() {
        for (BaseTask task : tasks) {
            startTask(task);
        }
    }

    /**
     * Unlike pauseTask this never calls startNext, so no waiting task is promoted; tasks at status
     * 4 are left untouched.
     */
    public void pauseAll() {
        for (BaseTask task : tasks) {
            if (task.getStatus() != 4) {
                task.cancelTask();
                task.setStatus(3);
            }
        }
    }

    public int size() {
        return tasks==null? 0: tasks.size();
    }

    public void clear() {
        this.pauseAll();
        this.tasks.clear();
    }
}
