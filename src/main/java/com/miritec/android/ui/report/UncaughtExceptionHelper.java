package com.miritec.android.ui.report;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.miritec.android.ui.MainActivity;
import com.miritec.android.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Default handler for uncaught exceptions. It builds a text report, saves it to external storage,
 * starts ReportActivity and then kills the process.
 */
public class UncaughtExceptionHelper implements Thread.UncaughtExceptionHandler {

	Context _context = null;
	boolean causedByRootActivity = false;
	
	public UncaughtExceptionHelper(Context context) {
		_context = context;
	}
	
	/**
	 * Installs the exception helper as the default uncaught exception handler.
	 * @param context is used to build the report and to start the report screen
	 */
	public static void attach(Context context) { 
		// This replaces any previous default handler, and that handler is never called afterwards.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHelper(context)); 
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable ex) {
			String report = getCrashReport(ex);
			saveCrashReport(report);
			// We do a little in-line string comparison on the exception message to see
			// if the alert called here was caused by the root Activity.
			causedByRootActivity = ex.getMessage() != null
					&& ex.getMessage().contains(MainActivity.class.getName());
			
			Intent alertIntent = new Intent(_context, ReportActivity.class);
			// These keys must match the extras that ReportActivity reads.
			alertIntent.putExtra("report", report);
			alertIntent.putExtra("causedByRoot", causedByRootActivity);
			_context.startActivity(alertIntent);
			
			// Nothing after this pair runs, and System.exit is reached only if killProcess
			// returns.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
	}

	/**
	 * Generate a text report with the entire exception stack and environment
	 * information.
	 * 
	 * @return the text content of the report
	 */
	String getCrashReport(Throwable e) {
		// Frames are numbered from 1 with a trailing dot, e.g. index 0 prints "1." and index 11
		// prints "12.".
		NumberFormat format = new DecimalFormat("#0.");
		StringBuilder report = new StringBuilder();

		// General header
		report.append(_context.getPackageName());
		report.append(" generated the following exception:\n");
		report.append(e.toString());
		report.append("\n\n");

		StackTraceElement[] trace = e.getStackTrace();
		if (trace.length > 0) {
			report.append("--------- Stack trace ---------\n");
			for (int i = 0; i < trace.length; i++) {
				report.append(format.format(i + 1));
				report.append("\t");
				report.append(trace[i].toString());
				report.append("\n");
			}
			report.append("-------------------------------\n\n");
		}

		// Append the cause and its stack trace, if any
		Throwable cause = e.getCause();
		// Only the direct cause is reported, and causes of the cause are left out.
		if (cause != null) {
			report.append("----------- Cause -----------\n");
			report.append(cause.toString());
			report.append("\n\n");
			trace = cause.getStackTrace();
			for (int i = 0; i < trace.length; i++) {
				report.append(format.format(i + 1));
				report.append("\t");
				report.append(trace[i].toString());
				report.append("\n");
			}
			report.append("-----------------------------\n\n");
		}

		// Get information about the package
		PackageManager pm = _context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(_context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ee) {
			// Fall back to placeholder version information.
			pi = new PackageInfo();
			pi.versionName = "unknown";
			pi.versionCode = 69;
		}

		// Application information
		report.append("-------- Environment --------\n");
		report.append("Time\t=");
		report.append(Utils.nowAsString());
		report.append("\n");
		report.append("Device\t=");
		report.append(android.os.Build.FINGERPRINT);
		report.append("\n");
		String make = "";
		try {
			// Reflection lets the report still build where Build has no MANUFACTURER field. In
			// that case the Make line is omitted entirely.
			Field field = android.os.Build.class.getField("MANUFACTURER");
			make = String.format("Make\t=%s\n",field.get(null));
		} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e2) {
			// Ignore a missing or inaccessible field.
		}
		report.append(make);
		report.append("Model\t=");
		report.append(android.os.Build.MODEL);
		report.append("\n");
		report.append("Product\t=");
		report.append(android.os.Build.PRODUCT);
		report.append("\n");
		report.append("App\t\t=");
		report.append(_context.getPackageName());
		report.append(", version ");
		report.append(pi.versionName);
		report.append(" (build ");
		report.append(pi.versionCode);
		report.append(")\n");
		report.append("-----------------------------\n\n");

		report.append("END REPORT.");

		return report.toString();
	}

	/**
	 * Save the text content of the report in an analysable file.
	 * 
	 * @param report
	 *            the text content of the report
	 */
	protected void saveCrashReport(String report) {
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			// The method returns silently when external storage is not writable.
			if (sdCard.canWrite()) {
				File reportFile = new File(sdCard, "Life360CrashReport.txt");
				if (!reportFile.exists()) {
					reportFile.createNewFile();
				}
				// Append is false, so the file only ever holds the latest report.
				FileWriter fw = new FileWriter(reportFile, false);
				BufferedWriter bw = new BufferedWriter(fw, 1024);
				bw.write(report);
				// The saved report ends with a single carriage return.
				bw.write('\r');
				bw.flush();
				bw.close();
				fw.close();
			}
		} catch (Exception e) {
			// Saving is best effort; errors are ignored.
		}
	}
		
}
