/*
 * Configures log4j once when the class loads and offers a process-wide facade that forwards
 * messages to an ILogger installed through SetLogger. The one-argument methods drop messages until
 * such a logger is set, while the overloads that take an ILogger prefer that argument and fall
 * back to the installed one. The static getLogger methods hand out log4j loggers directly, which
 * is how LoggerImpl obtains the logger it wraps, so the properties file is loaded before either is
 * used.
 */
package com.mitevan.communication.util;

import java.net.URL;
import java.net.URLDecoder;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 日志
 */
public class LoggerUtil {
	/**
	 * 实例
	 */
	private static LoggerUtil instance = new LoggerUtil();

	/**
	 * 取得实例
	 */
	public synchronized static LoggerUtil Instance() {
		return instance;
	}

	static {
		try {
			// Looks first for log4j.properties at the classpath root and falls back to the working
			// directory. The path is URL-decoded because a resource URL escapes characters such as
			// spaces as %20.
			URL urlLog4j = LoggerUtil.class.getResource("/log4j.properties");
			
			String filepathLog4j;
			if (urlLog4j == null) {
				filepathLog4j = System.getProperty("user.dir") + "/log4j.properties";
			} else {
				filepathLog4j = urlLog4j.getPath();
			}
			
			PropertyConfigurator.configure(URLDecoder.decode(filepathLog4j, "UTF-8"));
		} catch (Exception e) {
			// A configuration failure is only printed, so the class still loads and logging runs
			// without this configuration.
			e.printStackTrace();
		}
	}

	private ILogger logger;
	
	/**
	 * 构造函数
	 */
	private LoggerUtil() {
	}

	/**
	 * 取得日志，所有通道
	 */
	public synchronized static Logger getLogger() {
		return Logger.getRootLogger();
	}
	
	/**
	 * 取得日志
	 */
	public synchronized static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
	
	/**
	 * 设置日志
	 */
	public synchronized void SetLogger(ILogger logger) {
		this.logger = logger;
	}

	public synchronized void debug(String message) {
		if (logger != null) {
			logger.debug(message);
		}
	}

	public synchronized void info(String message) {
		if (logger != null) {
			logger.info(message);
		}
	}

	public synchronized void warn(String message) {
		if (logger != null) {
			logger.warn(message);
		}
	}

	public synchronized void error(String message) {
		if (logger != null) {
			logger.error(message);
		}
	}

	/**
	 * 致命日志
	 * 
	 * @param message
	 */
	public synchronized void fatal(String message) {
		if (logger != null) {
			logger.fatal(message);
		}
	}

	public synchronized void debug(ILogger myLogger, String message) {
		// Example: with myLogger null and a logger installed, the message goes to the installed
		// one; with both null, nothing is written.
		ILogger realLogger = null;
		
		if (myLogger != null) {
			realLogger = myLogger;
		} else if (logger != null) {
			realLogger = logger;
		}

		if (realLogger != null) {
			realLogger.debug(message);
		}
	}

	public synchronized void info(ILogger myLogger, String message) {
		ILogger realLogger = null;

		if (myLogger != null) {
			realLogger = myLogger;
		} else if (logger != null) {
			realLogger = logger;
		}

		if (realLogger != null) {
			realLogger.info(message);
		}
	}

	public synchronized void warn(ILogger myLogger, String message) {
		ILogger realLogger = null;

		if (myLogger != null) {
			realLogger = myLogger;
		} else if (logger != null) {
			realLogger = logger;
		}

		if (realLogger != null) {
			realLogger.warn(message);
		}
	}

	public synchronized void error(ILogger myLogger, String message) {
		ILogger realLogger = null;

		if (myLogger != null) {
			realLogger = myLogger;
		} else if (logger != null) {
			realLogger = logger;
		}

		if (realLogger != null) {
			realLogger.error(message);
		}
	}

	public synchronized void fatal(ILogger myLogger, String message) {
		ILogger realLogger = null;

		if (myLogger != null) {
			realLogger = myLogger;
		} else if (logger != null) {
			realLogger = logger;
		}

		if (realLogger != null) {
			realLogger.fatal(message);
		}
	}
}
