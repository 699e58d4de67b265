/*
 * Loads the report configuration into a java.util.Properties that callers query through
 * getProperties and propertyNames. The constructors that take an AIreqres first try a file outside
 * the web app: /var/aireport<contextPath>/AIReport.properties, with "c:" in front on Windows, or
 * an explicit filePath. If that file does not exist, they search the WEB-INF resources
 * recursively. After loading, a fontPath starting with "///" is swapped for the real file-system
 * path the servlet container maps it to. Any failure is logged as #1101 and leaves whatever
 * properties were loaded.
 */
package com.valtator.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Holds the AIReport configuration properties.
 */
public class AIProperties
{
	private AIreqres reqres;
	private Logger log;

	private Properties props = new Properties();
	
	/**
	 * Every failure below is caught and logged, so the object is always built, though possibly
	 * with no properties.
	 */
	AIProperties(AIreqres reqres)
	{
		this.reqres = reqres;
		this.log = reqres.getLogger();

		ServletContext context = reqres.getPageContext().getServletContext();
		InputStream in = null;
		try
		{
			String contextPath;
			contextPath = context.getContextPath();	
			// A root context becomes empty so the path has no extra segment: context "/app" gives
			// /var/aireport/app/AIReport.properties, the root gives
			// /var/aireport/AIReport.properties.
			if (contextPath.equals("/"))
				contextPath = "";
			String str;
			File f;
			if ((str = System.getProperty("os.name")) != null && str.startsWith("Windows"))
			{
				f = new File(String.format("c:/var/aireport%s/AIReport.properties", contextPath));
			}
			else
			{
				f = new File(String.format("/var/aireport%s/AIReport.properties", contextPath));
			}
			if (f.exists() == true)
			{
				in = new FileInputStream(f);
			}
			// If neither location has the file, in stays null and the load step throws; the
			// exception is logged as #1101 and props stays empty.
			if (in == null)
			{
				in = findResourceStream("/WEB-INF/", "AIReport.properties", context);
			}
			try
			{
				props.load(in);
			}
			finally
			{
				in.close();
			}
			String fontPath = props.getProperty("fontPath");	
			// A value such as "///WEB-INF/fonts" drops two slashes to "/WEB-INF/fonts" for
			// getRealPath, which returns null when the container cannot map it to disk, and then
			// the key is removed.
			if (fontPath != null && fontPath.startsWith("///"))
			{
				String abPath = context.getRealPath(fontPath.substring(2));	
				if (abPath != null)
					props.setProperty("fontPath", abPath);	
				else
					props.remove("fontPath");
			}
			
			
		}
		catch (Exception e)
		{
			reqres.getLogger().error("AIProperties #1101 " + e);
		}
	}
	
	/**
	 * A non-null filePath replaces the OS-based default; if that file is missing, the search falls
	 * back to WEB-INF, not to the /var/aireport path.
	 */
	AIProperties(AIreqres reqres, String filePath)
	{
		this.reqres = reqres;
		this.log = reqres.getLogger();

		ServletContext context = reqres.getPageContext().getServletContext();
		InputStream in = null;
		try
		{
			String contextPath;

			contextPath = context.getContextPath();	
			if (contextPath.equals("/"))
				contextPath = "";
			String str;
			File f;
			if (filePath != null)
			{
				f = new File(filePath);
			}
			else if ((str = System.getProperty("os.name")) != null && str.startsWith("Windows"))
			{
				f = new File(String.format("c:/var/aireport%s/AIReport.properties", contextPath));
			}
			else
			{
				f = new File(String.format("/var/aireport%s/AIReport.properties", contextPath));
			}
			if (f.exists() == true)
			{
				in = new FileInputStream(f);
			}

			if (in == null)
			{
				in = findResourceStream("/WEB-INF/", "AIReport.properties", context);
			}
			props.load(in);
			in.close();
			String fontPath = props.getProperty("fontPath");	
			if (fontPath != null && fontPath.startsWith("///"))
			{
				String abPath = context.getRealPath(fontPath.substring(2));	
				if (abPath != null)
					props.setProperty("fontPath", abPath);	
				else
					props.remove("fontPath");
			}
		}
		catch (Exception e)
		{
			reqres.getLogger().error("AIProperties #1101 " + e);
			// The stream is closed here on failure because the success path closes it only after
			// load returns.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception ce)
				{
				}
			}
		}
	}
	/**
	 * Wraps properties that are already loaded; reqres and log are left null, so this instance
	 * only serves lookups.
	 */
	AIProperties(Properties props)
	{
		this.reqres = null;
		this.log = null;
		this.props = props;		
	}
	
	/**
	 * Returns null for a key that is not configured.
	 */
	public String getProperties(String key)
	{
		return props.getProperty(key);
	}	

	public Enumeration propertyNames()
	{
		return props.propertyNames();
		
	}
	/**
	 * Returns the first entry directly under rpath whose path ends with fname. Only if none
	 * matches does it recurse into each subfolder, marked by a trailing '/', in the order the
	 * container's set yields them. Null means no match anywhere below rpath or no resources there.
	 */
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
	private String getFileList(File dir)
	{
		String ret = "";
		if (dir.isDirectory())
		{	
			String list[] = dir.list();
			File subFile = null;
			for(int i = 0; i < list.length; i++)
			{
				subFile = new File(dir.getAbsolutePath()+"/"+list[i]);
				if (subFile.isDirectory())
				{
					ret = getFileList(subFile);
					if (ret.equals("") == false)
						break;
				}	
				else
				{
					if (subFile.getName().equals("AIReport.properties") == true)
					{
						ret = subFile.getAbsolutePath().replaceAll("[\\\\]", "/");
						break;
					}
				}
			}
		}	
		return ret;
	}
	

}
