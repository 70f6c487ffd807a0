// Stand-in for the continuity SDK's executor that runs each task on a given looper.
package com.xiaomi.continuity.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class LooperExecutor implements Executor {
    private final Handler mHandler;

    public LooperExecutor(Looper looper) {
        mHandler = new Handler(looper);
    }

    @Override
    public void execute(Runnable command) {
        mHandler.post(command);
    }
}
