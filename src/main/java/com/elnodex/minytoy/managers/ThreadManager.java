/*
 * Lazily builds one manager holding two pool proxies, each created on first request. Each proxy
 * wraps a ThreadPoolExecutor that is built only on the first excute call. The long pool has 5
 * threads and the short one 3, both with a 10-slot queue.
 */
package com.elnodex.minytoy.managers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池管理 -- 单例
 */
public class ThreadManager {

	private ThreadPoolProxy shortThreadPool;
	private ThreadPoolProxy longThreadPool;

	private ThreadManager() {

	}
	private static ThreadManager instance = null;

	public static ThreadManager getInstance() {
		if (instance == null) {
			instance = new ThreadManager();
		}
		return instance;
	}

	/**
	 * 耗时较长的线程池代理
	 */
	public synchronized ThreadPoolProxy createLongThreadPool() {
		if (longThreadPool == null) {
			// Core size equals maximum size, so the 5000 ms keep-alive does not retire threads
			// unless core timeout is enabled.
			longThreadPool = new ThreadPoolProxy(5, 5, 5000l);
		}
		return longThreadPool;
	}

	/**
	 * 耗时较短的线程池代理
	 */
	public synchronized ThreadPoolProxy createShortThreadPool() {
		if (shortThreadPool == null) {
			shortThreadPool = new ThreadPoolProxy(3, 3, 5000l);
		}
		return shortThreadPool;
	}

	/**
	 * 线程池代理类
	 */
	public class ThreadPoolProxy {
		private ThreadPoolExecutor pool;
		private int corePoolSize;
		private int maimumPoolSize;
		private Long keepAliveTime;

		public ThreadPoolProxy(int corePoolSize, int maimumPoolSize,
				Long keepAliveTime) {
			this.corePoolSize = corePoolSize;
			this.maimumPoolSize = maimumPoolSize;
			this.keepAliveTime = keepAliveTime;
		}

		 public synchronized void excute(Runnable runnable){
		 if (pool == null) {
		 // With this bounded queue and the default rejection policy, execute throws
		 // RejectedExecutionException once every thread is busy and 10 tasks wait. For the long
		 // pool that is the 16th task.
		 pool = new ThreadPoolExecutor(corePoolSize, maimumPoolSize,
		 keepAliveTime, TimeUnit.MILLISECONDS, new
		 LinkedBlockingQueue<Runnable>(10));
		 }
		 if(runnable!=null){
		 pool.execute(runnable);
		 }
		 }

		public void cacel(Runnable runnable) {
			if (pool != null && !pool.isShutdown() && !pool.isTerminated()) {
				if (runnable != null) {
					// remove only drops a task still waiting in the queue; a task already running
					// keeps running.
					pool.remove(runnable);
				}
			}
		}
	}
}
