/*
 * Each start call creates a new thread that runs onTask, then posts the result to the main looper,
 * where onFinish passes it to the Callback. Subclasses can override the protected hooks. interrupt
 * and join act on the thread from the most recent start, so start must be called first.
 */
package com.dormevex.utils;

import android.os.Handler;
import android.os.Looper;

//シングルスレッドで処理し完了後にMainThread側にコールバックする
//コールバックにもインタフェースを通す
public class AsyncTask {
    Thread thread;
    Callback callback;
    Object result;
    Handler handler;

    public interface Callback {
        Object onTask();
        void onFinish(Object result);
    }

    public AsyncTask(Callback callback) {
        this.callback = callback;
    }

    public void interrupt() {
        thread.interrupt();
    }

    public void join() {
        try {
            // An interrupt of the waiting thread is swallowed, so join can return before the task
            // ends.
            thread.join();
        } catch (InterruptedException e) {
        }
    }

    protected void onFinish(Object object) {
        callback.onFinish(object);
    }

    protected Object onTask() {
        return callback.onTask();
    }

    void runThread() {
        handler = new Handler(Looper.getMainLooper());
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                result = onTask();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinish(result);
                    }
                });
            }
        });
        thread.start();
    }

    public void start() {
        runThread();
    }
}
