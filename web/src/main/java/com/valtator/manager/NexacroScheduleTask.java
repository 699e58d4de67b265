/*
 * Deletes plain files in AIReportNexacro.saveBaseDir whose last change is more than a day old, and
 * skips subdirectories.
 */
package com.valtator.manager;

import java.io.File;
import java.util.TimerTask;

import com.valtator.util.AIReportNexacro;

/**
 * Nexacro 데이터 폴더(AIReportNexacro.saveBaseDir)에서 하루가 지난 파일을 삭제한다.
 */
final class NexacroScheduleTask extends TimerTask {

	private final AIReportContextListener listener;

	NexacroScheduleTask(AIReportContextListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// Catching Throwable keeps an error from ending the Timer thread, which would stop all
		// later runs.
		try {
			File dir = AIReportNexacro.saveBaseDir;
			File[] files = dir == null ? null : dir.listFiles();
			if (files == null)
				return;
			long lastDay = System.currentTimeMillis() - 86400000L;
			for (File f : files) {
				if (f.isFile() && f.lastModified() < lastDay)
					f.delete();
			}
		} catch (Throwable t) {
			listener.errorLogging("#1310 nexacro data cleanup failed; " + t);
		}
	}
}
