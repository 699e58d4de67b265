/*
 * Loads report settings from a properties stream when it is constructed. When a writable config
 * file is known, it lets those settings be changed and written back. The source is the file named
 * by the aireport.configFile init parameter if that is set; otherwise AIReport.properties is
 * looked up under /WEB-INF/ and then at the web-app root. getSetting reads the loaded values, and
 * saveSettings merges new entries into them and stores the whole set.
 */
package com.valtator.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

public final class ReportConfig {
	public ReportConfig(ServletContext context) {
		final String configfilename = context.getInitParameter("aireport.configFile");
		InputStream is;
		String filepath;
		if (configfilename == null) {
			if ((is = AIFunction.findResourceStream("/WEB-INF/",
					"AIReport.properties", context, true)) == null) {
				// This branch is reached only when the /WEB-INF/ lookup found nothing, and the
				// root resource is the last resort before failing.
				if ((is = context.getResourceAsStream("/AIReport.properties")) == null) {
					throw new IllegalStateException(
							"<AIReport.properties> not found");
				}
				// In this case the writable target is /AIReport_config.xml, not the resource that
				// was read.
				filepath = "/AIReport_config.xml";
			} else {
				// The writable path comes from the valtator.filePath context attribute, which is
				// removed after it is read so it serves only this construction.
				filepath = (String) context
						.getAttribute("valtator.filePath");
				context.removeAttribute("valtator.filePath");
			}
			// ServletContext.getRealPath can return null when it cannot map the path, and that
			// leaves the config unwritable.
			filepath = context.getRealPath(filepath);
		} else {
			try {
				is = new FileInputStream(configfilename);
			} catch (FileNotFoundException fnf) {
				throw new IllegalArgumentException(
						"<AIReport.properties> not found; " + configfilename);
			}
			filepath = configfilename;
		}

		File file = null;
		// configFile stays null unless the path names an existing writable file, because
		// File.canWrite is false for a missing file. A null configFile makes getConfigPath return
		// null and saveSettings refuse.
		if (filepath != null) {
			file = new File(filepath);
			if (!file.canWrite()) {
				file = null;
			}
		}
		this.configFile = file;
		this.properties = new Properties();

		// Any load failure is reported as IllegalArgumentException. The stream is closed in every
		// case, and errors from closing it are ignored.
		try {
			this.properties.load(is);
		} catch (Exception e) {
			throw new IllegalArgumentException("Illegal <AIReport_config.xml>; "
					+ e.getMessage());
		} finally {
			try {
				is.close();
			} catch (IOException ignore) {
			}
		}
	}
	/**
	 * Returns null for a key that is absent from the loaded settings.
	 */
	public final String getSetting(String key) {
		return this.properties.getProperty(key);
	}
	final String getConfigPath() {
		if (this.configFile == null) {
			return null;
		}
		return this.configFile.getPath();
	}
	/*
	 * Moves the current file to a ".backup" copy, merges the new entries into
	 * the loaded properties and writes them to the config file.
	 */
	final synchronized void saveSettings(Map<String, String> newset) throws IOException {
		// Order matters here. An existing .backup is deleted, the current file is renamed to
		// name.backup, and only then is a new file opened, so the previous settings survive in the
		// backup if the write fails. Entries in newset override loaded keys, and keys not in
		// newset are kept. The in-memory properties are updated before store runs, so they hold
		// the new values even if writing fails. The method is synchronized so concurrent saves
		// cannot interleave the rename and the write.
		if (this.configFile == null) {
			throw new UnsupportedOperationException("Unable to write into file");
		}
		File file = new File(this.configFile.getParent(), this.configFile
				.getName()
				+ ".backup");
		if (file.exists()) {
			file.delete();
		}
		this.configFile.renameTo(file);

		FileOutputStream fos = new FileOutputStream(this.configFile);

		try {
			Set<Map.Entry<String, String>> entries = newset.entrySet();
			for (Map.Entry<String, String> e: entries) {
				this.properties.setProperty(e.getKey(), e.getValue());
			}
			this.properties.store(fos, null);
		} finally {
			fos.close();
		}
	}

	private final Properties properties;
	private final File configFile;
}
