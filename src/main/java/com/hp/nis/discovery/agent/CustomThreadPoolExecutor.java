/*
 * Wraps a fixed-size executor whose thread factory sets each thread's priority and name, places
 * the thread in the domain controller's discovery thread group and records it, so getStatus can
 * judge the pool from the states of those threads. The ExecutorService methods all forward to the
 * inner executor unchanged. The name is read when a thread is created, so setName only affects
 * threads created after it is called; the ARP engine calls it right after construction.
 */
package com.hp.nis.discovery.agent;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CustomThreadPoolExecutor implements ExecutorService {

	private ExecutorService m_execService;

	private CustomThreadFactory m_factory;

	/**
	 * Read by the factory for every thread it creates.
	 */
	private int m_priority;

	private int m_count;

	private String m_name;

	public static final int THREAD_STATUS_RUNNING = 1;
	public static final int THREAD_STATUS_IDLE = -1;
	public static final int THREAD_STATUS_TERMINATED = -1;
	
	
	

	public CustomThreadPoolExecutor(int size) {
		this(size, Thread.NORM_PRIORITY);
	}

	public CustomThreadPoolExecutor(int size, int priority) {
		m_priority = priority;
		m_factory = new CustomThreadFactory();
		// Executors.newFixedThreadPool creates threads lazily, one per submitted task up to size,
		// so the factory sees no thread until execute is first called.
		m_execService = Executors.newFixedThreadPool(size, m_factory);
		m_name = "[DISCO STATUS";
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public void execute(Runnable r) {
		m_execService.execute(r);
	}

	public void printStatus() {
		m_factory.printStatus();
	}

	public int getStatus() {
		return m_factory.getStatus();
	}

	public boolean awaitTermination(long timeout, TimeUnit unit)
			throws InterruptedException {
		return m_execService.awaitTermination(timeout, unit);
	}

	public <T> List<Future<T>> invokeAll(
			Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException {
		return m_execService.invokeAll(tasks, timeout, unit);
	}

	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
			throws InterruptedException {
		return m_execService.invokeAll(tasks);
	}

	public <T> T invokeAny(Collection<? extends Callable<T>> tasks,
			long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		return m_execService.invokeAny(tasks, timeout, unit);
	}

	public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
			throws InterruptedException, ExecutionException {
		return m_execService.invokeAny(tasks);
	}

	public boolean isShutdown() {
		return m_execService.isShutdown();
	}

	public boolean isTerminated() {
		return m_execService.isTerminated();
	}

	public void shutdown() {
		m_execService.shutdown();
	}

	public List<Runnable> shutdownNow() {
		return m_execService.shutdownNow();
	}

	public <T> Future<T> submit(Callable<T> task) {
		return m_execService.submit(task);
	}

	public <T> Future<T> submit(Runnable task, T result) {
		return m_execService.submit(task, result);
	}

	public Future<?> submit(Runnable task) {
		return m_execService.submit(task);
	}

	private class CustomThreadFactory implements ThreadFactory {

		private ThreadFactory m_factory;

		private Vector<Thread> m_threads;

		private int m_idx;

		public CustomThreadFactory() {
			m_factory = new ThreadFactoryImp();
			m_threads = new Vector<Thread>();
		}

		/**
		 * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
		 */
		public Thread newThread(Runnable r) {
			// Names take the form name-index]: , so with the name [7:ARP DISCOV the first thread
			// is called [7:ARP DISCOV-0]: .
			Thread t = m_factory.newThread(r);

			t.setPriority(m_priority);
			t.setName(m_name + "-" + m_idx++ + "]: ");
			// Threads are never removed from this list, so terminated ones stay in it and
			// getStatus skips them.
			m_threads.add(t);
			return t;
		}

		/**
		 * Returns RUNNING as soon as one thread is in any state other than WAITING or TERMINATED,
		 * such as RUNNABLE, BLOCKED or TIMED_WAITING; otherwise it returns IDLE, including for an
		 * empty list. Workers blocked in a queue take are WAITING, so a pool whose threads all
		 * wait for work reads as idle.
		 */
		public int getStatus() {
			int status = CustomThreadPoolExecutor.THREAD_STATUS_IDLE;
			Iterator<Thread> iter = m_threads.iterator();
			while (iter.hasNext()) {
				Thread t = iter.next();

				Thread.State state = t.getState();

				if (status == CustomThreadPoolExecutor.THREAD_STATUS_RUNNING)
					continue;

				// check if this thread is in queue//waiting
				if (state == Thread.State.WAITING) {
					status = CustomThreadPoolExecutor.THREAD_STATUS_IDLE;
					continue;
				}

				// check for terminate status
				if (state == Thread.State.TERMINATED) {

				} else {
					status = CustomThreadPoolExecutor.THREAD_STATUS_RUNNING;
					break;// no need to check for other threads...
				}

			}

			return status;
		}

		public void printStatus() {
			Iterator<Thread> iter = m_threads.iterator();
			while (iter.hasNext()) {
				Thread t = iter.next();

				Thread.State state = t.getState();
				System.out.println(t.getName() + ": " + state);
			}
		}

		public class ThreadFactoryImp implements ThreadFactory {
			public Thread newThread(Runnable r) {
				// Every pool thread joins the discovery thread group from DomainController.
				return new Thread(DomainController.getDiscoThreadGroup(), r);
			}
		}

	}

	/**
	 * Runs the status loop on a 2-thread pool with no tasks. Because no task is ever submitted, no
	 * thread is created, so every 3 seconds printStatus prints nothing and the status prints -1.
	 * shutdownNow is called on the sixth round, and the loop never ends on its own.
	 */
	public static void main(String[] args) {

		CustomThreadPoolExecutor ctp = new CustomThreadPoolExecutor(2);
		int i = 0;
		try {
			while (true) {
				ctp.printStatus();
				System.out.println(ctp.getStatus());
				Thread.sleep(3000);
				if (i == 5) {
					ctp.shutdownNow();					
				}
				i++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
