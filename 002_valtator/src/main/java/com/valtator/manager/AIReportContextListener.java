/*
 * Runs at servlet startup: it finds AIReport.properties anywhere under /WEB-INF/, publishes a few
 * settings as context attributes, registers fonts from a configured path, and starts a daemon
 * Timer that deletes old temporary report files once a day. If the properties also name a nexacro
 * schedule time zone and the nexacro library is present, four daily stale-data tasks are added to
 * the same timer, using a writable working directory. The loaded properties are shared with the
 * cleanup methods that timer tasks run, so the fields are volatile. contextDestroyed cancels the
 * timer, which stops every task on it.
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
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;


public class AIReportContextListener implements ServletContextListener {

	volatile ServletContext context;
	/**
	 * Created in contextInitialized before prepareNexacroInterface, which adds its tasks to this
	 * same timer.
	 */
	private volatile Timer m_pdfTimer;
	/**
	 * Stays null when the file is absent or fails to load; each later step that reads a setting
	 * checks for null first.
	 */
	private volatile Properties m_properties;
	private Logger logger;
	
	
	public AIReportContextListener() {
		logger = Logger.getLogger("AIReportContextListener");
	}
	
	public void contextInitialized(ServletContextEvent contextEvent) {

    		this.context=contextEvent.getServletContext();


	    	// Searches /WEB-INF/ and its subdirectories for a resource path ending with the file
	    	// name.
	    	InputStream inStream = findResourceStream("/WEB-INF/", "AIReport.properties", context);
	    	if( inStream != null ) {
	    		m_properties = new Properties();
		    	try {
					m_properties.load(inStream);
				} catch (IOException e) {
					errorLogging("#1010 AIReport.properties load failed; "+e.getMessage());
					// Discards a partly loaded set so every later step treats the configuration as
					// absent.
					m_properties=null;
				} finally {
					try {
						inStream.close();
					} catch (IOException e) {
						errorLogging("#1011 AIReport.properties close failed; "+e.getMessage());
					}
				}
	    	}

	    	if( m_properties != null ) {
	    		String defaultURIEncoding = m_properties.getProperty("defaultURIEncoding");
	    		if( defaultURIEncoding != null ) {
	    			defaultURIEncoding = defaultURIEncoding.toUpperCase();
	    			// UTF-8 is never stored; any other value is stored upper-cased, e.g. "euc-kr"
	    			// becomes "EUC-KR".
	    			if( !defaultURIEncoding.equals("UTF-8") )
	    				context.setAttribute("ai.defaultURIEncoding", defaultURIEncoding);
	    		}

	    		String parameterDecoder_useRequest = m_properties.getProperty("parameterDecoder.useRequest");
	    		if( parameterDecoder_useRequest != null ) {
	    			context.setAttribute("ai.parameterDecoder.useRequest", parameterDecoder_useRequest);
	    		}
	    	}


	    	String fontPath=null;
	    	if( m_properties != null ) {
	    		fontPath = m_properties.getProperty("fontPath");
	    	}

	    	if (fontPath  != null) {
				// "///usr/fonts" keeps one leading slash and becomes "/usr/fonts"; any other value
				// gets a "file:" prefix, e.g. "C:/fonts" becomes "file:C:/fonts".
				if (fontPath.startsWith("///")) {
					fontPath = fontPath.substring(2);
				} else {
					fontPath = "file:"+fontPath;
				}

	    		boolean fntlyFlag=false;

	    		// Catching Throwable also covers linkage errors, so a missing sfntly jar only
	    		// switches to the legacy registrar.
	    		try {
					Class.forName("com.google.typography.font.sfntly.FontFactory");
					fntlyFlag = true;
				} catch (Throwable e) {
					logger.info("Libray <sfntly-1.x.jar> not found");
				}

	    		if( fntlyFlag ) {
	    			FontRegistrar.createFontRegistrar(fontPath, context, logger);
	    		} else {
	    			FontRegistrarLegacy.createFontRegistrar(fontPath, context, logger);
	    		}
	    	}


	    	debugLogging("#0001 file delete listener Start...................");
	    	// Default daily run time is 03:45 when the setting is absent.
	    	int timeHour   = 3;
	    	int timeMinute = 45;

	    	if (m_properties  != null) {
	    		String pdfThreadTime = m_properties.getProperty("TemporaryFileDeleteListenerTime");
		    	if (pdfThreadTime != null) {
			    	// The format is "hour,minute", e.g. "2,30"; with one part only the hour
			    	// changes. An hour over 24 falls back to 0, and so does a minute over 59.
			    	String[] timeParts = pdfThreadTime.split(",");
			    	timeHour   = AIFunction.atoi(timeParts[0]);
			    	if (timeParts.length > 1) timeMinute = AIFunction.atoi(timeParts[1]);
			    	if (timeHour > 24) {
			    		timeHour = 00;
			    	}
			    	if (timeMinute > 59) {
			    		timeMinute = 00;
			    	}
		    	}

	    	}

	    	// Today's date at the chosen time; if that moment has already passed, Timer runs the
	    	// task immediately and then every 24 hours.
	    	Calendar calendar01 = Calendar.getInstance();
	    	calendar01.set(Calendar.HOUR_OF_DAY, timeHour);
	    	calendar01.set(Calendar.MINUTE, timeMinute);
	    	calendar01.set(Calendar.SECOND, 0);

	    	Date startTime1 = new Date(calendar01.getTimeInMillis());

	    	// Daemon thread, so the timer does not keep the JVM alive.
	    	m_pdfTimer = new Timer(true);

	    	TemporaryFileCleanupTask tempFileCKtask = new TemporaryFileCleanupTask(this);

	    	m_pdfTimer.scheduleAtFixedRate(tempFileCKtask, startTime1, 60 * 60 * 1000 * 24);

	    	if( m_properties != null ) prepareNexacroInterface();
	}

    public void contextDestroyed(ServletContextEvent contextEvent) {
        if (m_pdfTimer != null) {
        	m_pdfTimer.cancel();
        }
    }


    /**
     * Deletes plain files in pdfPath whose last modification is older than 24 hours, measured in
     * milliseconds from now.
     */
    private void clearPdfDir() {
    	if (m_properties == null) return;

    	String pdfPath = m_properties.getProperty("pdfPath");
    	if (pdfPath == null) return;
    	File pathDir = new File(pdfPath);
    	if (!pathDir.isDirectory()) return;

    	File[] files = pathDir.listFiles();
    	if (files == null || files.length == 0) return;

	    long now = System.currentTimeMillis();
    	long fileDeleteTime = now - 1000 * 60 * 60 * 24;

    	for (File obj : files) {
    		if (!obj.isDirectory() && obj.lastModified() < fileDeleteTime) {
    			obj.delete();
    		}
    	}
    }

    /**
     * Cleans pdfPath, then imagePath; a missing pdfPath stops before imagePath is considered.
     */
    final void callTemporaryFileDelete() {

    	if (m_properties  == null) return;

    	String pdfPath = "";
    	String imagePath = "";

    	debugLogging("#0002 file delete listener wakeup..............");

    	pdfPath = m_properties.getProperty("pdfPath");
    	if (pdfPath == null) return;
    	temporaryFileDelete(pdfPath);


    	imagePath = m_properties.getProperty("imagePath");
    	if (imagePath == null) return;
    	temporaryFileDelete(imagePath);
    	debugLogging("#0003 file delete listener sleep..............");
    }

    /**
     * Deletes files with the listed extensions whose last-modified day (yyyyMMdd, default zone) is
     * before today, then logs the path and the number of successful deletions.
     */
    private void temporaryFileDelete(String strPathDir) {

    	Calendar calendar = Calendar.getInstance();

    	SimpleDateFormat nodash = new SimpleDateFormat("yyyyMMdd");
    	String strStartDate = nodash.format(calendar.getTime());
    	int cnt = 0;

    	File pathDir = new File(strPathDir);
    	if (pathDir.isDirectory()) {
	    	File[] files = pathDir.listFiles();
	    	for (File obj : files) {
	    		if (obj.isDirectory()) continue;
	    		String fname = obj.toString();
	    		// The non-short-circuit | evaluates every endsWith, but the result is the same as
	    		// with ||.
	    		if ( fname.endsWith(".prop") |
	    			 fname.endsWith(".pdf") |
	    			 fname.endsWith(".xls") |
	    			 fname.endsWith(".hwp") |
	    			 fname.endsWith(".png") |
	    			 fname.endsWith(".jpg") |
	    			 fname.endsWith(".gul") |
	    			 fname.endsWith(".txt") |
	    			 fname.endsWith(".doc") |
	    			 fname.endsWith(".ppt") |
	    			 fname.endsWith(".xlsx") |
	    			 fname.endsWith(".json") |
	    			 fname.endsWith(".pgs") ) {

	    			String fmtDay = nodash.format(obj.lastModified());

			        // Fixed-width yyyyMMdd strings sort in date order, so a file last modified
			        // yesterday at 23:59 is deleted while one from earlier today is kept.
			        if ( strStartDate.compareTo(fmtDay) > 0) {
			        	boolean resultDelete = obj.delete();
			        	if (resultDelete) {
			        		cnt++;
			        	}
			        }
	    		}
	        }
		}
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    	TimeZone strUSTimeZone = sdf.getTimeZone();
    	// The log timestamp is always rendered in GMT+9, whatever the server zone.
    	strUSTimeZone = TimeZone.getTimeZone("GMT+9");
    	sdf.setTimeZone(strUSTimeZone);

    	String strEndDate = sdf.format(calendar.getTime());


    	debugLogging("#1100 delete path="+strPathDir);
    	debugLogging("#1200 delete time = " +	strEndDate + " delete count="+cnt);

    }

    /**
     * Checks the direct entries of path first and returns the first whose name ends with filename;
     * only then does it recurse into subdirectories, in set order. Returns null when nothing
     * matches.
     */
    private InputStream findResourceStream(String path, String filename, ServletContext context) {
    	InputStream inStream = null;
    	Set paths = context.getResourcePaths(path);
    	if( paths != null ) {
    		List subpaths = new ArrayList(paths.size());
    		for( Iterator it=paths.iterator(); it.hasNext(); ) {
    			String replacePath = (String)it.next();

    			if( replacePath.endsWith(filename) ) {
    				return context.getResourceAsStream(replacePath);
    			} else if( replacePath.charAt(replacePath.length()-1) == '/' ) {
    				subpaths.add(replacePath);
    			}
    		}
    		if( inStream == null ) {
    			for( Iterator it=subpaths.iterator(); it.hasNext(); ) {
    				String replacePath = (String)it.next();
    				inStream = findResourceStream(replacePath,filename,context);
    				if( inStream != null ) {
    					break;
    				}
    			}
    		}
    	}
    	return inStream;
    }

    private void prepareNexacroInterface() {
    	String nexacroScheduleTimeZone = m_properties.getProperty("nexacroScheduleTimeZone");
    	if( nexacroScheduleTimeZone == null ) return;

    	// Without the nexacro library the schedule is skipped silently.
    	try {
			Class.forName("com.nexacro.xapi.data.DataSet");
		} catch (Throwable e) {
			return;
		}

    	File baseDir;
    	// getRealPath can return null, e.g. when the application is not unpacked, so the container
    	// temp directory is used instead.
    	String savePath = context.getRealPath("/WEB-INF/AIReportNexacro");
    	if( savePath == null ) {
    		File tempDir = (File) context.getAttribute(ServletContext.TEMPDIR);
    		baseDir = new File(tempDir,"AIReportNexacro");
    	} else {
    		baseDir = new File(savePath);
    	}
    	if( baseDir.exists() ) {
    		if( !baseDir.isDirectory() ) return;
    	} else {
    		if( !baseDir.mkdirs() ) return;
    	}
    	// A create-and-delete probe confirms the directory is writable before it is published.
    	try {
    		File testfile = File.createTempFile("test", ".tmp", baseDir);
    		testfile.delete();
    	} catch( IOException e ) {
    		return;
    	}
    	// Shared static location used by AIReportNexacro.
    	AIReportNexacro.saveBaseDir = baseDir;

    	Calendar calendar01 = Calendar.getInstance(TimeZone.getTimeZone(nexacroScheduleTimeZone));

    	// Schedules four separate tasks at 07:20, 12:20, 16:20 and 21:20 in the configured zone,
    	// each repeating every 24 hours.
    	int[] hours = new int[]{7,12,16,21};
    	for( int i=0; i<hours.length; i++ ) {
    		calendar01.set(Calendar.HOUR_OF_DAY, hours[i]);
        	calendar01.set(Calendar.MINUTE, 20);
        	calendar01.set(Calendar.SECOND, 0);
        	Date startTime1 = new Date(calendar01.getTimeInMillis());
        	StaleDataCleanupTask staledatatask = new StaleDataCleanupTask(this);
        	m_pdfTimer.scheduleAtFixedRate(staledatatask, startTime1, 60 * 60 * 1000 * 24);
    	}
    }

    /**
     * Package-visible and final, unlike debugLogging, which is private.
     */
    final void errorLogging(Object msg) {
		logger.error(msg);
	}
	private void debugLogging(Object msg) {
		logger.info(msg);
	}
}
