/*
 * When set as a thread's uncaught-exception handler, it starts the error screen with the report
 * prompt for the held activity, then kills the process and exits with status 10.
 */
package com.pririvio.psychlab101;

import android.app.Activity;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Activity activity;
	
	public ExceptionHandler(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		ErrorDialogActivity.showErrorDialog(e, activity, true);
		
		// terminate the crashed process
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
