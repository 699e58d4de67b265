/*
 * On web-app startup, loads AIReport.properties from WEB-INF and publishes a few settings as
 * servlet-context attributes. It starts font loading, puts a daily temporary-file cleanup on a
 * daemon Timer and, when configured, adds four daily tasks tied to a save directory. It then
 * installs a shared AIProperties and an AIConsole. A null props marks a missing or unreadable file
 * and turns off every step that needs configuration. contextDestroyed cancels the timer, and with
 * it every task it holds.
 */
package com.valtator.manager;

import com.valtator.util.AIReportNexacro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class AIReportContextListener implements ServletContextListener
{
	/**
	 * Package-visible so that code in this package with a reference to the listener can reach the
	 * servlet context.
	 */
	volatile ServletContext context;
	/**
	 * Created as a daemon timer so its thread does not keep the JVM alive; it must exist before
	 * prepareNexacroInterface runs, because that method adds tasks to it.
	 */
	private volatile Timer timer;
	private volatile Properties props;
	private Logger logger;

	
	@Override
	public void contextInitialized(ServletContextEvent evt)
	{
		context = evt.getServletContext();

		InputStream in = findResourceStream("/WEB-INF/", "AIReport.properties", context);
		if (in != null)
		{
			props = new Properties();
			try
			{
				props.load(in);
			}
			catch (IOException e1)
			{
				// A partly read file is discarded as a whole, so startup then proceeds as if no
				// configuration existed.
				System.err.println("AIReport.properties load failed; " + e1.getMessage());
				props = null;
			}
			finally
			{
				try
				{
					in.close();
				}
				catch (IOException e2)
				{
				}
			}
		}
		String uriEnc;
		if (props != null && 
				(uriEnc = props.getProperty("defaultURIEncoding")) != null)
		{
			// Upper-casing makes "utf-8" compare equal to "UTF-8"; only a different encoding, such
			// as "euc-kr" stored as "EUC-KR", is published.
			String encoding = uriEnc.toUpperCase();
			if (!encoding.equals("UTF-8"))
				context.setAttribute("ai.defaultURIEncoding", encoding);
		}
		if (props != null)
		{
			String p = props.getProperty("parameterDecoder.useRequest");
			if (p != null)
			{
				context.setAttribute("ai.parameterDecoder.useRequest", p);
			}
		}

		logger = Logger.getLogger("com.valtator");
		String fontPath;
		if (props != null && (fontPath = props.getProperty("fontPath")) != null)
		{
			String abFontPath;
			// "///fonts" becomes the context-relative "/fonts", while any other value becomes a
			// file URL, e.g. "/usr/share/fonts" gives "file:/usr/share/fonts".
			if (fontPath.startsWith("///"))
				abFontPath = fontPath.substring(2);
			else 
				abFontPath = "file:" + fontPath;
			boolean hasSfntly = false;
			try
			{
				// Probes the classpath for the sfntly FontFactory; catching Throwable also covers
				// linkage errors, and either way the code falls back to FontLoader.
				Class.forName("com.google.typography.font.sfntly.FontFactory");
				hasSfntly = true;
			}
			catch (Throwable e)
			{
				logger.info("Libray <sfntly-1.x.jar> not found");
			}
			if (hasSfntly)
				FontNames.create(abFontPath, context, logger);
			else
				FontLoader.create(abFontPath, context, logger);
		}

		debugLogging("#0001 file delete listener Start...................");
		// The default cleanup time is 03:45. The setting is "hour,minute": "2,30" runs at 02:30,
		// "5" at 05:45. An hour above 24 or a minute above 59 resets that part to 0.
		int hour = 3;
		int min = 45;
		String stime;
		if (props != null && (stime = props.getProperty("TemporaryFileDeleteListenerTime")) != null)
		{
			String[] parts = stime.split(",");
			hour = AIFunction.atoi(parts[0]);
			if (parts.length > 1)
				min = AIFunction.atoi(parts[1]);
			if (hour > 24)
				hour = 0;
			if (min > 59)
				min = 0;
		}

		// The first run is today at that time; if the time has already passed, Timer runs the task
		// at once, then every 86,400,000 ms (24 hours).
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, hour);
		today.set(Calendar.MINUTE, min);
		today.set(Calendar.SECOND, 0);
		Date testTime = new Date(today.getTimeInMillis());
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new TemporaryFileDeleteTask(this), testTime, 86400000L);

		// This call must come after the timer is created, because it schedules extra tasks on the
		// same timer.
		if (props != null)
			prepareNexacroInterface();	

		if (props != null)
		{
			// Publishes the configuration through a static field, so it is visible to all code
			// that reads AIScriptManager.aiProps.
			AIScriptManager.aiProps = new AIProperties(props);
		}
		try
		{
			AIConsole aic = new AIConsole(context);
			context.setAttribute("valtator.AIConsole", aic);
		}
		catch (Throwable t)
		{
			// A failure to create the console is logged as #1040 and does not stop startup.
			errorLogging("#1040 " + t.getMessage());	
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent evt)
	{
		if (timer != null)
			timer.cancel();
	}

	private void clearPdfDir()
	{
		if (props == null)
			return;
		String pdfPath = props.getProperty("pdfPath");	
		if (pdfPath == null)
			return;
		File dir = new File(pdfPath);
		if (!dir.isDirectory())
			return;
		File[] files = dir.listFiles();
		if (files == null || files.length == 0)
			return;
		long lastDay = System.currentTimeMillis() - 86400000L;
		for (File f : files)
		{
			if (!f.isDirectory() && f.lastModified() < lastDay)
				f.delete();
		}
	}

	/**
	 * Cleans pdfPath, then imagePath, then the font temp path, stopping early once no later path
	 * is configured. For example, with only imagePath set, the PDF step returns at once, images
	 * are cleaned and the font step is skipped.
	 */
	final void callTemporaryFileDelete()
	{
		if (props == null)
			return;

		debugLogging("#0002 file delete listener wakeup..............");

		String pdfPath; 
		String imgPath; 
		String fontTempPath;

		pdfPath = props.getProperty("pdfPath");			
		imgPath = props.getProperty("imagePath");
		fontTempPath = props.getProperty("font.temp.path");

		if (pdfPath == null && imgPath == null && fontTempPath == null)
			return;
		temporaryFileDelete(pdfPath);
		if (imgPath == null && fontTempPath == null)
			return;
		temporaryFileDelete(imgPath);

		debugLogging("#0003 file delete listener sleep..............");

		if (fontTempPath == null)
			return;

		temporaryFontFileDelete(fontTempPath);

		debugLogging("#0004 font temp file delete listener sleep..............");
		return;
	}

	/**
	 * Deletes only regular files with one of the listed extensions whose last-modified day comes
	 * before today. Subdirectories are not scanned.
	 */
	private void temporaryFileDelete(String strPath)
	{
		// a path that is not configured has nothing to clean
		if (strPath == null)
			return;
		File f;
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String toDay = dateFormat.format(cal.getTime()); 
		int count = 0;

		f= new File(strPath); 

		if(f.isDirectory()) 
		{
			for(File d : f.listFiles()) 
			{
				if(!d.isDirectory())
				{
					String strName = d.toString();

					if (	strName.endsWith(".prop") | strName.endsWith(".pdf") | strName.endsWith(".xls") | strName.endsWith(".hwp")
							| strName.endsWith(".png") | strName.endsWith(".jpg") | strName.endsWith(".gul") | strName.endsWith(".txt")
							| strName.endsWith(".doc") | strName.endsWith(".ppt") | strName.endsWith(".xlsx") | strName.endsWith(".json")
							| strName.endsWith(".xml") | strName.endsWith(".pgs")
					)
					{
						// Both sides are fixed-width yyyyMMdd strings, so string order matches
						// calendar order: a file modified late yesterday is deleted even if it is
						// minutes old, while one modified earlier today is kept.
						int v = toDay.compareTo(dateFormat.format(Long.valueOf(d.lastModified())));
						if (v > 0)
						{
							if (d.delete()) count++;
						}
					}
				}
			}
		}

		// The logged time is printed in the GMT+9 zone whatever the server's default zone is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		sdf.getTimeZone();
		TimeZone time = TimeZone.getTimeZone("GMT+9"); 
		sdf.setTimeZone(time);
		String form = sdf.format(cal.getTime());
		debugLogging("#1100 delete path=" + strPath);	
		debugLogging("#1200 delete time = " + form + " delete count=" + count);		
	}

	/**
	 * Deletes every regular file ending in ".tmp" whose path string contains "JF", with no age
	 * check, so files still being written can also be removed.
	 */
	private void temporaryFontFileDelete(String strPath)
	{
		File f;
		int count = 0;

		f= new File(strPath); 

		if(f.isDirectory()) 
		{
			for(File d : f.listFiles()) 
			{
				if(!d.isDirectory())
				{
					String strName = d.toString();
					if ( strName.endsWith(".tmp") && strName.indexOf("JF") != -1)
					{
						if (d.delete()) count++;
					}
				}
			}
		}

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		TimeZone time = TimeZone.getTimeZone("GMT+9"); 
		sdf.setTimeZone(time);
		String form = sdf.format(cal.getTime());
		debugLogging("#2100 delete font temp path=" + strPath);	
		debugLogging("#2200 delete time = " + form + " delete count=" + count);		
	}
	private InputStream findResourceStream(String rpath, String fname, ServletContext context)
	{
		Set<String> set = context.getResourcePaths(rpath);
		if (set == null)
			return null;
		int len = set.size();
		List<String> folders = new ArrayList<String>(len);
		for (String ss : set)
		{
			String s = ss;
			if (s.endsWith(fname))
			{
				return context.getResourceAsStream(s);
			}
			else if (s.charAt(s.length() - 1) == '/')
				folders.add(s);
		}
		for (String s : folders)
		{
			InputStream in = findResourceStream(s, fname, context);
			if (in != null)
				return in;
		}
		return null;
		
	}
	/**
	 * Acts only when nexacroScheduleTimeZone is set and the class com.nexacro17.xapi.data.DataSet
	 * can be loaded. It picks a save directory and requires that the directory can be created and
	 * written to. It then publishes the directory to AIReportNexacro and schedules a
	 * NexacroScheduleTask at 07:20, 12:20, 16:20 and 21:20 in that zone, each repeating every 24
	 * hours.
	 */
	private void prepareNexacroInterface()
	{
		String timeZone = props.getProperty("nexacroScheduleTimeZone");
		if (timeZone == null)
			return;
		try
		{
			Class.forName("com.nexacro17.xapi.data.DataSet");		
		}
		catch (Throwable e)
		{
			return;
		}
		
		File saveDir;
		String real = context.getRealPath("/WEB-INF/AIReportNexacro");
		if (real == null)
		{
			// When WEB-INF has no real path, for example inside an unpacked archive, the
			// container's standard temp-dir attribute is used instead.
			File tmpdir = (File)context.getAttribute("javax.servlet.context.tempdir");
			saveDir = new File(tmpdir, "AIReportNexacro");
		}
		else
			saveDir = new File(real);
		
		boolean isusable = false;
		if (saveDir.exists())
		{
			isusable = saveDir.isDirectory();
		}
		else
		{
			isusable = saveDir.mkdirs();
		}
		if (!isusable)
			return;

		// check that the directory is writable
		File tmpFile;
		try
		{
			// Creating and removing a scratch file proves the directory is writable; if it is not,
			// nothing is scheduled and saveBaseDir is left as it was.
			tmpFile = File.createTempFile("test", ".tmp", saveDir);
			tmpFile.delete();
		}
		catch (IOException e)
		{
			return;
		}
				
		AIReportNexacro.saveBaseDir = saveDir;
		// The one Calendar is reused for all four times; each pass overwrites only the hour,
		// minute and second, so every time falls on the same day.
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
		int[] hours = new int[] {7, 12, 16, 21};
		for (int i = 0; i < hours.length; i++)
		{
			int hour = hours[i];
			today.set(Calendar.HOUR_OF_DAY, hour);
			today.set(Calendar.MINUTE, 20);
			today.set(Calendar.SECOND, 0);
			Date testTime = new Date(today.getTimeInMillis());
			timer.scheduleAtFixedRate(new NexacroScheduleTask(this), testTime, 86400000L);
		}
		debugLogging("#0005 nexacro data delete scheduled at 07:20 12:20 16:20 21:20 " + timeZone + " path=" + saveDir);
	}
	/**
	 * Package-visible so code in this package holding the listener can log errors through the same
	 * logger.
	 */
	final void errorLogging(Object oo)
	{
		logger.error(oo);
	}
	private void debugLogging(Object oo)
	{
		logger.info(oo);
	}
}
