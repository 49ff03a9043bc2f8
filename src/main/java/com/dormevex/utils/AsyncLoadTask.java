/*
 * Runs object-keyed loading jobs on a fixed pool of low-priority background threads and delivers
 * each result on the main thread. postTask queues a job, and postThread hands queued jobs to idle
 * threads in FIFO order. Each TaskThread calls onTask on its own looper and posts onPost to the
 * main looper; onFinishTask then returns the thread to the idle pool and dispatches the next job.
 * Cancelling a running job destroys its thread and adds a fresh one, so the pool size holds until
 * destroy. After construction, the deques are changed only inside synchronized methods.
 */
package com.dormevex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;
import java.util.Deque;

public class AsyncLoadTask {
    public interface Callback {
        Object onTask(Object obj);
        void onPost(Object obj, Object result);
    }

    /**
     * While true, postThread dispatches nothing, so queued jobs wait; jobs that are already
     * running still finish and deliver onPost.
     */
    boolean mPaused;
    Context mContext;
    Deque<TaskThread> mIdleThreads = new ArrayDeque<>();
    Deque<TaskThread> mWorkingThreads = new ArrayDeque<>();
    Deque<PendingTask> mTasks = new ArrayDeque<>();

    private class TaskThread {
        Object mObj;
        Object mResult;
        Callback mCallback;
        Handler mHandler;
        HandlerThread mHandlerThread;
        Handler mMainHandler;
        /**
         * mCancel is set by destroy and cleared by post, and blocks onPost. mLoading is true from
         * post until onTask returns.
         */
        boolean mCancel;
        boolean mLoading;

        TaskThread(Context context) {
            // Results are posted through this main-looper handler, so onPost runs on the main
            // thread.
            mMainHandler = new Handler(context.getMainLooper());
            mHandlerThread = new HandlerThread("TaskThread");
            mHandlerThread.setPriority(Thread.MIN_PRIORITY);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        Runnable runnableTask = new Runnable() {
            @Override
            public void run() {
                mResult = mCallback.onTask(mObj);
                mLoading = false;
                // The main handler is null once destroy ran, so a task that finishes after
                // cancellation posts nothing. It is read once, as destroy may clear it meanwhile.
                Handler mainHandler = mMainHandler;
                if(mainHandler != null && !mCancel) {
                    mainHandler.post(runnablePost);
                }
            }
        };

        Runnable runnablePost = new Runnable() {
            @Override
            public void run() {
                if(mCancel) {
                    // A cancelled job still passes through onFinishTask, so waiting jobs get
                    // dispatched.
                    onFinishTask(TaskThread.this);
                } else {
                    mCallback.onPost(mObj, mResult);
                    onFinishTask(TaskThread.this);
                }
            }
        };

        private void destroy() {
            mCancel = true;
            mLoading = false;
            mHandlerThread.quitSafely();
            mHandlerThread = null;
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }

        /**
         * A TaskThread is reused for many jobs, so every field, including the previous result, is
         * reset before the new job is posted.
         */
        private void post(Object obj, Callback callback) {
            mObj = obj;
            mResult = null;
            mCallback = callback;
            mCancel = false;
            mLoading = true;
            mHandler.post(runnableTask);
        }
    }

    class PendingTask {
        Object obj;
        Callback callback;
        PendingTask(Object obj, Callback callback) {
            this.obj = obj;
            this.callback = callback;
        }
    }

    /**
     * Threads are created and started eagerly. A maxThread of 0 leaves no threads, so queued jobs
     * never run.
     */
    public AsyncLoadTask(Context context, int maxThread) {
        mContext = context;
        for(int i=0; i<maxThread; i++) {
            mIdleThreads.add(new TaskThread(mContext));
        }
    }

    private synchronized void onFinishTask(TaskThread thread) {
        // remove fails for a thread that cancel or cancelAll already took out, so a destroyed
        // thread is never put back into the idle pool.
        if(mWorkingThreads.remove(thread)) {
            mIdleThreads.add(thread);
        }
        postThread();
    }

    private synchronized void postThread() {
        if(mPaused) {
            return;
        }
        // Stops when either the queue or the idle pool runs out. For example, with 2 threads and 5
        // jobs, 2 start now and the other 3 start one by one as onFinishTask frees a thread.
        while(!mTasks.isEmpty()) {
            TaskThread thread = mIdleThreads.poll();
            if(thread == null) {
                return;
            }
            PendingTask task = mTasks.poll();
            thread.post(task.obj, task.callback);
            mWorkingThreads.add(thread);
        }
    }

    /**
     * Matches by reference, not by equals, and removes at most one pending job and one running job
     * for obj. Each loop breaks right after changing its deque, so the for-each iterator is never
     * advanced over a modified collection.
     */
    public synchronized void cancel(Object obj) {
        for(PendingTask task : mTasks) {
            if(task.obj == obj) {
                mTasks.remove(task);
                break;
            }
        }
        for(TaskThread thread : mWorkingThreads) {
            if(thread.mObj == obj) {
                thread.destroy();
                mWorkingThreads.remove(thread);
                // The cancelled thread is discarded together with its looper, and a new thread
                // keeps the pool at its original size.
                mIdleThreads.add(new TaskThread(mContext));
                postThread();
                break;
            }
        }
    }

    public synchronized void cancelAll() {
        while(!mTasks.isEmpty()) {
            mTasks.poll();
        }
        for(;;) {
            TaskThread thread = mWorkingThreads.poll();
            if(thread == null) {
                break;
            }
            thread.destroy();
            mIdleThreads.add(new TaskThread(mContext));
        }
    }

    /**
     * No threads remain after this, so later postTask calls only queue jobs that never run.
     */
    public synchronized void destroy() {
        while(!mTasks.isEmpty()) {
            mTasks.poll();
        }
        for(;;) {
            TaskThread thread = mWorkingThreads.poll();
            if(thread == null) {
                break;
            }
            thread.destroy();
        }
        for(;;) {
            TaskThread thread = mIdleThreads.poll();
            if(thread == null) {
                break;
            }
            thread.destroy();
        }
    }

    public synchronized boolean isLoading() {
        int loadingCount = 0;
        for(TaskThread thread : mWorkingThreads) {
            if(thread.mLoading) {
                loadingCount++;
            }
        }
        // A job whose onTask has returned but whose onPost is still waiting on the main looper
        // counts as not loading.
        return !mTasks.isEmpty() || loadingCount != 0;
    }

    public synchronized void postTask(Object obj, Callback callback) {
        mTasks.add(new PendingTask(obj, callback));
        postThread();
    }

    /**
     * Pausing takes effect at the next dispatch, and resuming dispatches queued jobs right away.
     */
    public void setPaused(boolean paused) {
        mPaused = paused;
        if(!paused) {
            postThread();
        }
    }
}
