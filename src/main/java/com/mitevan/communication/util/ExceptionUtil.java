/*
 * Singleton helper that prints a throwable's full stack trace into an in-memory writer and returns
 * it as a string.
 */
package com.mitevan.communication.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常
 */
public class ExceptionUtil {
	/**
	 * 实例
	 */
	private static ExceptionUtil instance = new ExceptionUtil();

	/**
	 * 取得实例
	 */
	public synchronized static ExceptionUtil Instance() {
		return instance;
	}

	/**
	 * 构造函数
	 */
	private ExceptionUtil() {
	}

	/**
	 * 取得异常信息，含堆栈
	 */
	public synchronized String GetMessage(Throwable e) {
		StringWriter writer = new StringWriter();
		// The trace includes any causes that printStackTrace writes out.
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
