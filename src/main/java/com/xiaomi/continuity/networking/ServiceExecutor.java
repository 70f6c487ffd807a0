/*
 * Runs calls against a remote binder service on a shared thread pool, binding on demand and
 * rebinding after the service is lost. Each task reads the cached service, binds and waits if none
 * is set, applies the caller's function, and falls back to the supplier's value on failure.
 * Connection callbacks store the service through setService, which wakes the threads waiting in
 * binderService. Binder death, disconnection or a failed call clears the service and notifies the
 * caller's recipient.
 */
package com.xiaomi.continuity.networking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.UserHandle;

import com.xiaomi.continuity.netbus.NetBusUtils;
import com.xiaomi.continuity.netbus.utils.Log;
import com.xiaomi.continuity.util.LooperExecutor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ServiceExecutor<T extends IInterface> {
    public interface AsInterface<T> {
        T asInterface(IBinder binder);
    }

    @FunctionalInterface
    public interface ExceptionHandler {
        void onError(Exception e);
    }

    /**
     * The lock guards mService, mIsBinding and mServiceConnection. The condition wakes the threads
     * that are waiting for a connection.
     */
    public static class BindState {
        private final ReentrantLock mLock = new ReentrantLock();
        private final Condition mCondition = mLock.newCondition();
        private boolean mIsBinding = false;
    }

    private static final Executor sExecutor;

    private static final Long SERVICE_BIND_TIME_OUT = 4L;

    private LooperExecutor mBindExecutor = null;
    private Handler mBindHandler = null;
    private final BindState mBindState;
    private final AsInterface<T> mAsInterface;
    private final Context mContext;
    private final Intent mIntent;
    /**
     * Linked to each bound binder, so that binder's death runs binderDied here before the caller's
     * recipient is told.
     */
    private final IBinder.DeathRecipient mDeath = ServiceExecutor.this::binderDied;
    private final IBinder.DeathRecipient mRecipient;
    private final String mTag;

    private T mService;
    private ServiceConnection mServiceConnection;

    static {
        // The queue holds 128 tasks, so the pool grows past its one core thread only when 128 are
        // waiting. Tasks therefore normally run one at a time, and a task waiting for a bind
        // delays the others. When the queue is full, the oldest queued task is dropped.
        sExecutor = new ThreadPoolExecutor(1, 3,
                10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(128, true), new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    public ServiceExecutor(Context context, Intent intent, String tag, AsInterface<T> asService,
                           IBinder.DeathRecipient recipient
    ) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(intent);
        Objects.requireNonNull(tag);
        Objects.requireNonNull(asService);
        Objects.requireNonNull(recipient);

        // Runs before the fields below are set. It only needs mBindHandler and mBindExecutor,
        // which already hold their initial nulls.
        startBindThread();

        mContext = context.getApplicationContext();
        mIntent = intent;
        mTag = tag;
        mAsInterface = asService;
        mRecipient = recipient;
        mBindState = new BindState();
    }

    // Context.bindServiceAsUser is hidden, so it is called through reflection
    private boolean bindServiceAsUser(Context context, Intent service, ServiceConnection conn,
                                      int flags, Handler handler)
    {
        // Stays false when the method cannot be found, accessed or invoked, since each reflective
        // failure is only printed.
        boolean result = false;

        Log.d(mTag, "bindServiceAsUser()");

        try {
            Class[] paramArgTypes = new Class[] {
                    Intent.class, ServiceConnection.class, int.class, Handler.class, UserHandle.class
            };
            Method bindServiceAsUserMethod = Context.class.getMethod("bindServiceAsUser", paramArgTypes);
            result = (boolean)bindServiceAsUserMethod.invoke(context, service, conn, flags, handler, android.os.Process.myUserHandle());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return result;
    }


    private void binderService() throws InterruptedException {
        Log.d(mTag, "binderService()");

        mBindState.mLock.lock();

        // If another thread is already binding, this thread skips the bind and only waits on the
        // same condition. await releases the lock, which is what lets a second thread reach this
        // point.
        if (!mBindState.mIsBinding) {
            mBindState.mIsBinding = true;

            // The bind before this one timed out or lost its service; it is released, not kept.
            if (mServiceConnection != null) {
                mContext.unbindService(mServiceConnection);
            }
            ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(mTag, "onServiceConnected()");
                    setService(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(mTag, "onServiceDisconnected()");
                    binderDied();
                }
            };
            mServiceConnection = serviceConnection;

            int flags = Context.BIND_AUTO_CREATE | NetBusUtils.getBindServiceFlags();
            // Callbacks go to mBindExecutor or mBindHandler, both built on the bind
            // HandlerThread's looper rather than on this pool thread. Because await releases the
            // lock, setService can take it and signal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mContext.bindService(mIntent, flags, mBindExecutor, serviceConnection);
            } else {
                bindServiceAsUser(mContext, mIntent, serviceConnection, flags,
                        mBindHandler);
            }
        }
        try {
            // Returns at once if the service is already set, else after a signal from setService
            // or after 4 seconds. A timeout is only logged, and the caller then rereads mService,
            // which may still be null.
            if (mService == null && !mBindState.mCondition.await(SERVICE_BIND_TIME_OUT, TimeUnit.SECONDS)) {
                Log.d(mTag,"bind service timeout");
            }
        } finally {
            // Cleared on every exit, including a timeout or an interrupt, so the next call that
            // finds no service starts a new bind.
            mBindState.mIsBinding = false;
            mBindState.mLock.unlock();
        }
    }

    private T getService() {
        mBindState.mLock.lock();
        try {
            return mService;
        } finally {
            mBindState.mLock.unlock();
        }
    }

    private void handleException(Exception e) {
        // Any failure that reaches this method drops the current service through binderDied, so
        // the next task binds again.
        Log.e(mTag,  e.getMessage(), e);
        binderDied();
    }

    public void setService(IBinder binder) {
        mBindState.mLock.lock();
        try {
            if (binder != null) {
                // If the binder is already dead, linkToDeath throws, mService is left unchanged
                // and handleException runs. The finally block still wakes the waiters, who then
                // reread mService.
                binder.linkToDeath(mDeath, 0);
                this.mService = mAsInterface.asInterface(binder);
            } else {
                this.mService = null;
            }
        } catch (Exception e) {
            handleException(e);
        } finally {
            // Signals on every outcome, null included, so waiters do not sleep the full 4 s after
            // a callback has arrived.
            mBindState.mCondition.signalAll();
            mBindState.mLock.unlock();
        }
    }

    private void binderDied(){
        Log.i(mTag, "binderDied()");
        T service;
        mBindState.mLock.lock();
        try {
            service = mService;
            // Both the death recipient and onServiceDisconnected can report the same loss. The
            // second call finds mService null and does nothing, so the recipient is told only
            // once.
            if (service != null) {
                service.asBinder().unlinkToDeath(mDeath, 0);
                setService(null);
            }
        } finally {
            mBindState.mLock.unlock();
        }
        if (service != null) {
            // Called after unlocking, so the recipient's work does not hold up threads that need
            // the lock.
            mRecipient.binderDied();
        }
    }

    private void startBindThread() {
        if (mBindHandler == null) {
            HandlerThread handlerThread = new HandlerThread("ServiceExecutorHandler");
            handlerThread.start();
            mBindHandler = new Handler(handlerThread.getLooper());
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // The bindService overload used from API 29 takes an Executor, so the looper is
            // wrapped. Older releases use the Handler instead.
            mBindExecutor = new LooperExecutor(mBindHandler.getLooper());
        }
    }

    public <R> R execute(Function<T, R> callable) {
        return execute(callable, this::handleException, null);
    }
    public <R> R execute(Function<T, R> callable, Supplier<R> supplier){
        return execute(callable, this::handleException, supplier);
    }

    public <R> R execute(Function<T, R> callable, ExceptionHandler handler, Supplier<R> supplier) {
        Objects.requireNonNull(callable);
        Objects.requireNonNull(handler);
        Callable<R> socketTask = () -> {
            T service = getService();
            try {
                if (service == null) {
                    binderService();
                    service =  getService();
                }
                if (service != null) {
                    // Exceptions thrown by the callable also go to handler, not only bind
                    // failures. The default handler then drops the service as well.
                    return callable.apply(service);
                } else {
                    handler.onError(new RuntimeException("service is null,bind failed"));
                }
            } catch (Exception e) {
                handler.onError(e);
            }
            if (null != supplier) {
                return supplier.get();
            }else {
                return null;
            }
        };
        FutureTask<R> rFutureTask = new FutureTask<>(socketTask);
        sExecutor.execute(rFutureTask);
        try {
            // The caller blocks for at most 3 s, less than the 4-s bind wait. On a timeout the
            // task is not cancelled: it keeps running and may still make the remote call after the
            // caller has taken the fallback.
            return rFutureTask.get(3, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        if (null != supplier) {
            return supplier.get();
        }
        return null;
    }


    public void postBindService() {
        // Fire-and-forget bind with no result. A failure goes to handleException, which only logs
        // when no service was set.
        Runnable task = () -> {
            T service = getService();
            try {
                if (service == null) {
                    binderService();
                    service =  getService();
                }
                if (service == null) {
                    handleException(new RuntimeException("service is null,bind failed"));
                }
            } catch (Exception e) {
                handleException(e);
            }
        };
        sExecutor.execute(task);
    }
}
