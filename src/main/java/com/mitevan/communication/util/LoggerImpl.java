/*
 * Adapts a log4j logger to ILogger. The no-argument constructor wraps the root logger and the
 * named one wraps the logger of that name. Each method forwards the message only when a logger was
 * obtained and synchronizes on this instance. A shared instance wrapping the root logger is
 * created when the class loads.
 */
package com.mitevan.communication.util;

import org.apache.log4j.Logger;

public class LoggerImpl implements ILogger {
	private static LoggerImpl instance = new LoggerImpl();

	public synchronized static LoggerImpl Instance() {
		return instance;
	}
	
	private Logger logger;

	/**
	 * 构造函数
	 */
	public LoggerImpl() {		
		logger = LoggerUtil.getLogger();
	}

	/**
	 * 构造函数
	 */
	public LoggerImpl(String logname) {		
		logger = LoggerUtil.getLogger(logname);
	}
	
	@Override
	public synchronized void debug(String message) {
		if(logger != null) {
			logger.debug(message);
		}
	}

	@Override
	public synchronized void info(String message) {
		if(logger != null) {
			logger.info(message);
		}
	}

	@Override
	public synchronized void warn(String message) {
		if(logger != null) {
			logger.warn(message);
		}
	}

	@Override
	public synchronized void error(String message) {
		if(logger != null) {
			logger.error(message);
		}
	}

	@Override
	public synchronized void fatal(String message) {
		if(logger != null) {
			logger.fatal(message);
		}
	}
}
