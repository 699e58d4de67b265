/*
 * Lets a Timer run the listener's temporary-file cleanup; any Throwable is logged as #1300 rather
 * than thrown, since an exception escaping run would end the Timer's thread.
 */
package com.valtator.manager;

import java.util.TimerTask;

/**
 * 매일 정해진 시각에 listener 의 임시파일 삭제를 실행한다.
 */
final class TemporaryFileDeleteTask extends TimerTask {

	private final AIReportContextListener listener;

	TemporaryFileDeleteTask(AIReportContextListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			listener.callTemporaryFileDelete();
		} catch (Throwable t) {
			listener.errorLogging("#1300 temporary file delete failed; " + t);
		}
	}
}
