package com.mitevan.communication;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 测试辅助：有时限的轮询与等待返回，空闲端口，记录调用的接口实现
 */
public class TestSupport {
	/**
	 * 轮询至结果非空且非false，最多5秒
	 */
	public static <T> T until(Callable<T> poll) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (true) {
			T result = poll.call();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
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
		thread.join(5000);
		if (thread.isAlive()) {
			throw new AssertionError("did not return within 5 s");
		}
	}

	public static int freePort() throws Exception {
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
					calls.add(method.getName() + " " + args[0]);
					return null;
				}));
	}
}
