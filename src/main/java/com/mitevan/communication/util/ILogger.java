/*
 * Logging contract with one string method for each severity, from debug to fatal.
 */
package com.mitevan.communication.util;

public interface ILogger {
	public void debug(String message);

	public void info(String message);

	public void warn(String message);

	public void error(String message);

	public void fatal(String message);
}
