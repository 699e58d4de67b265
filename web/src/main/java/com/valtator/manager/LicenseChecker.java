/*
 * Decides whether a request may run by testing the host, domain and date against a decrypted
 * license text held in a static field. Either constructor loads that text while it is still null,
 * taking it from the AIConfigStr property when set and otherwise searching the web application's
 * /WEB-INF/ tree for AIViewer.txt, then decrypting it through parseLicense. checkLicense and
 * chartType run plain substring searches on the shared text. While it is null, checkLicense
 * reports -1000 and chartType falls back to 5.
 */
package com.valtator.manager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public final class LicenseChecker {

	/**
	 * Null means not yet loaded or loading failed; the constructors only load while it is null, so
	 * a failed load is retried by the next instance.
	 */
	public static String config;
	
	private String trialFlag;		//Trial 여부
	private String trialPeriodKey;	//트라이얼인 경우 기간 만료일
	private String domainFlag;		//도메인 flag
	private AIreqres request;

	public LicenseChecker(AIreqres request) { 
		
		// Marker substrings searched for in the decrypted license text.
		this.trialFlag = "Trial 여부=TRUE";
		this.trialPeriodKey = "Trial 기간 만료일=";
		this.domainFlag = "도메인 Flag=TRUE";
		
		this.request = request;
		Logger logger = request.getLogger();
		
		if (config == null) {
			InputStream cfgStream = null;
			try {
				// A non-empty AIConfigStr property takes precedence over the file; its bytes use
				// the platform default charset.
				String aiConfigStr = AIScriptManager.aiProps.getProperties("AIConfigStr");
				if (aiConfigStr != null && !"".equals(aiConfigStr)) {
					cfgStream = new ByteArrayInputStream(aiConfigStr.getBytes());
				} else {
					cfgStream = this.findResource("/WEB-INF/", "AIViewer.txt", request.getPageContext().getServletContext());
				}
			} catch (Exception e) {
				logger.error("AILicenseCheck #1101 " + e);
			}
			// 설정을 읽지 못하면 config 는 null 로 둔다.
			if (cfgStream == null) {
				config = null;
				return;
			}
			
			// parseLicense returns null on a read or decrypt error, leaving config null.
			config = parseLicense(cfgStream);
			
			try { cfgStream.close(); } catch (IOException e) {
				logger.error("AILicenseCheck #1107 " + e);
			}
		}
	}
	
	
	//Console생성자
	public LicenseChecker(AIConsole console) {
		
		this.trialFlag = "Trial 여부=TRUE";
		this.trialPeriodKey = "Trial 기간 만료일=";
		this.domainFlag = "도메인 Flag=TRUE";
		
		if (config == null) {
			InputStream cfgStream = null;
			try {
				if (AIScriptManager.aiProps != null) {
					String aiConfigStr = AIScriptManager.aiProps.getProperties("AIConfigStr");
					if (aiConfigStr != null && !"".equals(aiConfigStr)) {
						cfgStream = new ByteArrayInputStream(aiConfigStr.getBytes());
					} else {
						cfgStream = this.findResource("/WEB-INF/", "AIViewer.txt", console.context);
					}
				}
			} catch (Exception e) {
				System.err.println("AILicenseCheck #1101 " + e);
			}
			if (cfgStream == null) {
				config = null;
				return;
			}
			
			config = parseLicense(cfgStream);
				
			try { cfgStream.close(); } catch (IOException e) {
				System.err.println("AILicenseCheck #1107 " + e);
			}
		}
	}
	
	public static int chartType() {
		if (config == null) {
			return 5;
		}
		
		// Markers are tested in the order TYPE6, TYPE5, TYPE7, so text holding both TYPE6 and
		// TYPE7 yields 6; no marker yields 5.
		int iChartType = config.indexOf("Chart 사용여부=TYPE6");
		return iChartType != -1 ? 6 : ( (iChartType = config.indexOf("Chart 사용여부=TYPE5")) != -1 ? 5 : ((iChartType = config.indexOf("Chart 사용여부=TYPE7")) != -1 ? 7 : 5 ));
	}
	
	/**
	 * @return 0:정상 -1000:라이센스오류 -1002:불일치IP주소
	 * @param jspFile 파일명
	 */
	public final int checkLicense(String jspFile) { 
		
		int retCode = 0;
		
		if (config == null) {
			retCode = -1000;
			if (jspFile.equals("Temporary.jsp")) {//템포랄만은 풀어준다.
				String osName = System.getProperty("os.name");
				if (osName != null && osName.startsWith("Windows")) {
					retCode = 0;
				} else {
					retCode = -1000;
				}
			}
			return retCode;
		}
			
		// Without the trial marker, the check passes if any of the host's IP strings appears
		// anywhere in the text. An empty list fails with -1002, and a failed domain check then
		// overrides the code with -1003.
		if (config.indexOf(this.trialFlag) == -1) {	// Trial 아님
			// Host IP Address Check
			ArrayList ipList = this.request.getIpAddr();
			if (ipList.size() == 0) {
				retCode = -1002;
			} else {
				boolean fd = false;
				for(int i = 0; i < ipList.size(); i++) {
					if (config.indexOf((String)ipList.get(i)) != -1) {
						fd = true;
						break;
					}
				}
				if (!fd) {
					retCode = -1002;
				}
			}
			// Domain Check
			if (config.indexOf(this.domainFlag) != -1) {
				String real = this.request.getDomainName();
				if (config.indexOf(real) == -1) {
					retCode = -1003;
				}
			}
		} else {								// Trial
			// Period Check
			int s = config.indexOf(this.trialPeriodKey);
			if (s == -1) {
				retCode = -1006;
			} else {
				// The expiry is the 8 characters after the key in yyyyMMdd form, so string
				// comparison follows date order; the expiry day itself still passes and the day
				// after gives -1007.
				String period = config.substring(s+this.trialPeriodKey.length(), s+this.trialPeriodKey.length()+8);
				if (AIFunction.SystemDate("yyyyMMdd").compareTo(period) > 0) {
					retCode = -1007;
				}
			}
		}
		
		// Any failure for Temporary.jsp becomes 0 on Windows and -1010 elsewhere; other pages keep
		// their code.
		if (retCode != 0) {
			if (jspFile.equals("Temporary.jsp")) {//템포랄만은 풀어준다.
				String osName = System.getProperty("os.name");
				if (osName != null && osName.startsWith("Windows")) {
					retCode = 0;
				} else {
					retCode = -1010;
				}
			}
		}
		
		return retCode;
	}
	
	private String parseLicense(InputStream is) { 
		
		String license = null;
		
		try {
			byte[] bytes = this.readAll(is);
			ByteCipher sc = new ByteCipher(357215619);
			// The file bytes are decoded as EUC-KR before decryption.
			license = sc.decryptString(new String(bytes, "euc-kr"));
		} catch (Exception e){
			this.request.getLogger().error("AILicenseCheck #1115 " + e);
		}
		
		return license;
	}
	
	private byte[] readAll(InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		byte[] b = new byte[512];
		int r = 0;
		
		BufferedInputStream bis = new BufferedInputStream(is, b.length);
		
		try {
			// On a read error, the bytes read so far are still returned after logging.
			while((r = bis.read(b, 0, b.length)) != -1) {
				baos.write(b, 0, r);
			}
		} catch (IOException e) {
			this.request.getLogger().error("AILicenseCheck #1120 " + e);
		}
		
		return baos.toByteArray();
	}
	
	@SuppressWarnings("unchecked")
	private InputStream findResource(String path, String resName, ServletContext ctx) {
		
		// Checks entries of the current directory first and returns the first whose path ends with
		// resName, then searches each subdirectory recursively in set order; returns null when
		// nothing matches or the path is unknown.
		Set s = ctx.getResourcePaths(path);
		
		if (s == null) {
			return null;
		}
		
		ArrayList al = new ArrayList(s.size());
		String e;
		Iterator it = s.iterator();
		while(it.hasNext()) {
			e = (String)it.next();
			
			if (e.endsWith(resName)) {
				return ctx.getResourceAsStream(e);
			} else if (e.charAt(e.length()-1) == '/') {
				al.add(e);
			}
		}
		
		it = al.iterator();
		InputStream is = null;
		while(it.hasNext()) {
			if ( (is = findResource((String)it.next(), resName, ctx)) != null) return is;
		}
		
		return null;
	}
	
	public static String getConfig() {
		return config;
	}
	
}
