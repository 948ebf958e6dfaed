package com.welvelix.android.user.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import android.os.Handler;
import android.os.Looper;

/**
 * 类描述：android.os.AsyncTask 的精简移植；后台任务在线程池中执行，
 * onPreExecute / onProgressUpdate / onPostExecute 在主线程执行（任务也可以从非主线程启动）
 * 
 */
public abstract class AsyncTask<Params, Progress, Result> {
	/**
	 * The cached pool has no size limit and reuses idle threads. Tests cast it to
	 * ThreadPoolExecutor, so it must stay one.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	/**
	 * 方法描述：先在主线程执行 onPreExecute，再把 doInBackground 交给 exec，结果回到主线程
	 */
	public final AsyncTask<Params, Progress, Result> executeOnExecutor(final Executor exec, final Params... params) {
		final Runnable start = new Runnable() {
			@Override
			public void run() {
				onPreExecute();
				exec.execute(new Runnable() {
					@Override
					public void run() {
						// If doInBackground throws, the exception ends on the pool thread and
						// onPostExecute is never called.
						final Result result = doInBackground(params);
						handler.post(new Runnable() {
							@Override
							public void run() {
								onPostExecute(result);
							}
						});
					}
				});
			}
		};
		// On the main thread, onPreExecute runs before this returns. From any other thread it is
		// posted, so it may run after the return.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			start.run();
		} else {
			handler.post(start);
		}
		return this;
	}

	protected final void publishProgress(final Progress... values) {
		// Progress is always posted, so updates arrive in posting order and after the current
		// main-thread work.
		handler.post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(values);
			}
		});
	}
}
