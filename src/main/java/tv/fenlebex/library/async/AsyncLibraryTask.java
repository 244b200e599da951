package tv.fenlebex.library.async;

import android.os.AsyncTask;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;

import tv.fenlebex.library.R;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;

/**
 * Runs an AsyncWork on a background thread and hands its value or error to the callback on the
 * main thread; exceptions from the work never escape.
 */
public class AsyncLibraryTask<T> extends AsyncTask<Void, Void, AsyncResult<T>> {
    private final AsyncWork<T> callable;
    private final ResponseCallback<T> callback;
    private WeakReference<View> viewRef;
    private Object tag;

    public AsyncLibraryTask(AsyncWork<T> asyncWork, ResponseCallback<T> callback) {
        this.callable = asyncWork;
        this.callback = callback;
    }

    /**
     * Without a callback the result is discarded.
     */
    public AsyncLibraryTask(AsyncWork<T> asyncWork) {
        this.callable = asyncWork;
        this.callback = null;
    }

    /**
     * With 5 or fewer free queue slots the task goes to the serial executor. A hand-off queue
     * (newer platforms) holds no tasks, so it never counts as full. If the pool rejects it, the
     * task is dropped and the callback is never called. An AsyncTask can only be executed once.
     */
    public void execute() {
        ThreadPoolExecutor ptp = (ThreadPoolExecutor) THREAD_POOL_EXECUTOR;
        if (!(ptp.getQueue() instanceof SynchronousQueue) && ptp.getQueue().remainingCapacity() <= 5) {
            Logger.warn("AsyncLibraryTask", "Thread limit will be reached soon ! (remaining: " + ptp.getQueue().remainingCapacity() + ")");
            super.executeOnExecutor(SERIAL_EXECUTOR);
        } else {
            try {
                super.executeOnExecutor(THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                Logger.error("AsyncLibraryTask", "RejectedExecutionException caught, discarding task...");
            }
        }
    }

    /**
     * Ties the task to a view. The tag is stored on the view, and while the view is still alive
     * the result is only delivered if the view still carries the same tag, so the result of an
     * older task is ignored once a newer task has re-tagged the view.
     *
     * @param view     the owner view launching the async work
     * @param tag      the tag used for the controller
     * @param callable the async work to do
     * @param callback the optional callback to call when the work is done
     */
    public AsyncLibraryTask(View view, Object tag, AsyncWork<T> callable, ResponseCallback<T> callback) {
        this.callable = callable;
        this.callback = callback;
        this.tag = tag;
        view.setTag(R.id.controller_view_tag, tag);
        viewRef = new WeakReference<>(view);
    }

    @Override
    protected AsyncResult<T> doInBackground(Void... params) {
        return runTask(params);
    }

    @Override
    protected void onPostExecute(AsyncResult<T> result) {
        deliverResult(result);
    }

    /**
     * Any Exception becomes an error result; other Throwables are not caught.
     */
    protected AsyncResult<T> runTask(Void... params) {
        try {
            return new AsyncResult<>(this.callable.run());
        } catch (Exception e) {
            e.printStackTrace();
            return new AsyncResult<>(e);
        }
    }

    protected void deliverResult(final AsyncResult<T> result) {
        try {
            // With no view, or once it is collected, the result is delivered without a tag check.
            if (viewRef == null || viewRef.get() == null) {
                dispatchResult(result);
            } else if (result != null) {
                // A null tag never matches, so such a task delivers nothing while its view is
                // alive.
                if (viewRef.get().getTag(R.id.controller_view_tag) != null
                        && tag != null
                        && viewRef.get().getTag(R.id.controller_view_tag).equals(tag)) {
                    dispatchResult(result);
                }
            }
        } catch (Exception e) {
            Logger.error("AsyncLibraryTask", e);
            e.printStackTrace();
        }
    }

    private void dispatchResult(final AsyncResult<T> result) {
        // An error takes precedence; a null value without an error is passed to onSuccess.
        if (result.getError() != null) {
            Logger.warn("AsyncLibraryTask", result.getError().getMessage());

            if (callback != null) callback.onFailure(result.getError());
        } else {
            if (isCancelled() && callback != null) {
                callback.onFailure(new CancellationException("Async lib task has been cancelled"));
            } else if (callback != null) {
                callback.onSuccess(result.getValue());
            }
        }
    }
}
