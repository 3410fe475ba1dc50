/*
 * Runs the feed refresh as a background job. schedule queues either a persisted periodic job every
 * 30 minutes with a 10-minute flex window, or a one-shot job with no delay, both needing a
 * network. Each started job runs FeedStore.refresh on one worker thread and is tracked by job id
 * so it can be cancelled when stopped.
 */
package com.allero.yamaguchi;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class UpdateJob extends JobService {
	/**
	 * One thread makes the periodic and one-shot refreshes run one after another.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(); private final Map<Integer, Future<?>> running = new HashMap<>();

	public static void schedule(Context context, boolean immediate) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class); JobInfo.Builder builder = new JobInfo.Builder(immediate ? 2002 : 2001, new ComponentName(context, UpdateJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		// Scheduling under an existing id replaces that job, so repeated calls do not stack up.
		if (immediate) builder.setMinimumLatency(0); else builder.setPeriodic(1800000L, 600000L).setPersisted(true); scheduler.schedule(builder.build());
	}

	@Override public boolean onStartJob(JobParameters parameters) {
		// Returning true tells the system the work goes on off the main thread until jobFinished;
		// false there asks for no retry.
		running.put(parameters.getJobId(), worker.submit(() -> { FeedStore.refresh(getApplicationContext()); jobFinished(parameters, false); })); return true;
	}

	/**
	 * cancel(true) interrupts a running refresh; returning true asks the system to reschedule the
	 * job.
	 */
	@Override public boolean onStopJob(JobParameters parameters) { Future<?> task = running.remove(parameters.getJobId()); if (task != null) task.cancel(true); return true; }

	/**
	 * shutdownNow interrupts any refresh still running when the service goes away.
	 */
	@Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
