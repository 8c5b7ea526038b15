/*
 * Log levels with numeric ranks from 0 (DEBUG) to 4 (INFO). Each isXEnabled check returns true
 * when this level's rank is at or below X's. For example, WARN (2) passes isErrorEnabled and
 * isInfoEnabled but fails isDebugEnabled and isFragmentEnabled.
 */
package com.ad.display;

enum LogLevel {

	DEBUG(0, "debug"),
	FRAGMENT(1, "fragment"),
	WARN(2, "warn"),
	ERROR(3, "error"),
	INFO(4, "info");

	private int level;
	private String label;

	private LogLevel(int level, String label) {
		this.level = level;
		this.label = label;
	}

	int getLevel() {
		return this.level;
	}

	boolean isDebugEnabled() {
		boolean result = false;
		if (this.getLevel() <= LogLevel.DEBUG.getLevel()) {
			result = true;
		}
		return result;
	}

	boolean isFragmentEnabled() {
		boolean result = false;
		if (this.getLevel() <= LogLevel.FRAGMENT.getLevel()) {
			result = true;
		}
		return result;
	}

	boolean isWarnEnabled() {
		boolean result = false;
		if (this.getLevel() <= LogLevel.WARN.getLevel()) {
			result = true;
		}
		return result;
	}

	boolean isErrorEnabled() {
		boolean result = false;
		if (this.getLevel() <= LogLevel.ERROR.getLevel()) {
			result = true;
		}
		return result;
	}

	boolean isInfoEnabled() {
		boolean result = false;
		if (this.getLevel() <= LogLevel.INFO.getLevel()) {
			result = true;
		}
		return result;
	}
}
