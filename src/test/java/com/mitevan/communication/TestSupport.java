/*
 * Helpers shared by the communication tests. until polls a Callable every 10 ms for up to 5 s, and
 * returnsInTime runs a stop call on a daemon thread and fails if it has not returned after 5 s.
 * freePort gets an unused port from the OS, recorder builds a dynamic proxy that records each call
 * as text, and sharedLog installs such a proxy as the process-wide LoggerUtil logger.
 * onFourThreads builds 60000 in-memory sessions and runs the given steps over them on four threads
 * that a barrier releases together. The shared logger outlives each test, so callers of sharedLog
 * must reset it with SetLogger(null).
 */
package com.mitevan.communication;

import com.mitevan.communication.util.ILogger;
import com.mitevan.communication.util.LoggerUtil;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.filter.codec.ProtocolCodecSession;

/**
 * 测试辅助：有时限的轮询与等待返回，空闲端口，记录调用的接口实现与共用日志，多线程同时处理多个会话
 */
public class TestSupport {
	public interface SessionStep {
		void run(ProtocolCodecSession session) throws Exception;
	}

	/**
	 * 记录 LoggerUtil 共用日志的每一行，用完须 SetLogger(null)
	 */
	public static List<String> sharedLog() {
		// Synchronized because loggers write from server and IO threads while the test thread
		// reads the list with contains.
		List<String> lines = Collections.synchronizedList(new ArrayList<>());
		LoggerUtil.Instance().SetLogger(recorder(ILogger.class, lines));
		return lines;
	}

	/**
	 * 4个线程同时开始，各对自己的15000个会话（远端地址各不相同）依次执行每一步，20秒内完成，返回全部会话
	 */
	public static List<ProtocolCodecSession> onFourThreads(SessionStep... steps) throws Exception {
		List<ProtocolCodecSession> sessions = new ArrayList<>();
		// Ports 1 to 60000 give every session a distinct remote address, and 60000 = 4 × 15000, so
		// the four subList slices cover the list exactly.
		for (int port = 1; port <= 60000; port++) {
			ProtocolCodecSession session = new ProtocolCodecSession();
			session.setRemoteAddress(new InetSocketAddress("127.0.0.1", port));
			sessions.add(session);
		}
		// All four threads block on the barrier until the last one arrives, so their calls overlap
		// as much as possible.
		CyclicBarrier start = new CyclicBarrier(4);
		AtomicReference<Throwable> failure = new AtomicReference<>();
		List<Thread> threads = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			// Each thread gets a view of its own 15000 sessions; the backing list is not changed
			// after this point, so the views stay valid.
			List<ProtocolCodecSession> own = sessions.subList(i * 15000, (i + 1) * 15000);
			Thread thread = new Thread(() -> {
				try {
					start.await();
					// Steps run in step-major order: one step covers all of a thread's sessions
					// before the next step starts, so for example every session gets its first
					// half-frame before any gets its second.
					for (SessionStep step : steps) {
						for (ProtocolCodecSession session : own) {
							step.run(session);
						}
					}
				} catch (Throwable e) {
					// An exception ends that thread's loop; if several threads fail, only the last
					// failure stored is reported.
					failure.set(e);
				}
			});
			// Daemon so a thread still running after the timeout assertion does not keep the JVM
			// alive.
			thread.setDaemon(true);
			thread.start();
			threads.add(thread);
		}
		// One deadline is shared by all joins, so the limit is 20 s in total, not 20 s per thread;
		// Math.max keeps the wait at 1 ms or more because join(0) would wait forever.
		long deadline = System.currentTimeMillis() + 20000;
		for (Thread thread : threads) {
			thread.join(Math.max(1, deadline - System.currentTimeMillis()));
			if (thread.isAlive()) {
				throw new AssertionError("not within 20 s");
			}
		}
		// Checked only after every thread has ended, so a failure on any thread surfaces here as
		// an assertion.
		if (failure.get() != null) {
			throw new AssertionError(failure.get());
		}
		return sessions;
	}

	/**
	 * 轮询至结果非空且非false，最多5秒
	 */
	public static <T> T until(Callable<T> poll) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (true) {
			T result = poll.call();
			// Any non-null result other than Boolean.FALSE ends the wait, so a Boolean poll waits
			// for true and an object poll such as PopRece waits for non-null.
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			// The deadline is checked after the poll, so the poll always runs at least once, and a
			// result found at the deadline still counts.
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("not within 5 s");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Stop须在5秒内返回
	 */
	public static void returnsInTime(Runnable stop) throws Exception {
		Thread thread = new Thread(stop);
		thread.setDaemon(true);
		thread.start();
		// join(5000) returns either way; isAlive tells whether stop is still running, and that
		// thread is left behind as a daemon.
		thread.join(5000);
		if (thread.isAlive()) {
			throw new AssertionError("did not return within 5 s");
		}
	}

	public static int freePort() throws Exception {
		// Port 0 makes the OS pick a free port; the socket is closed on return so the caller can
		// bind the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * 接口的实现，每次调用记为 "方法名 第一个参数"
	 */
	public static <T> T recorder(Class<T> type, List<String> calls) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					// The record is the method name, a space and the first argument, so only
					// methods with at least one argument can be recorded; returning null suits
					// only void or reference return types.
					calls.add(method.getName() + " " + args[0]);
					return null;
				}));
	}
}
