/*
 * Runs the administration console for one servlet context. The constructor reads the container's
 * Java and servlet versions and the server info, builds the AdminHandler, reads whether the
 * console is enabled and checks the license; if any step throws, stop runs before the exception
 * propagates. process takes a task string from a request header or cookie, splits it into app,
 * task and job, and hands "server" tasks to the AdminHandler, turning failures into error
 * responses. Private helpers resolve configured paths and create or check the home, JSP and temp
 * directories and their subfolders.
 */
package com.valtator.manager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class AIConsole {

    public final String AIServerVersion = "5.7.0.01/20161001";
    public final ServletContext context;
    public final ReportConfig serverConfig;
    private final AdminHandler serverManager;
    final Logger logger = Logger.getLogger("com.valtator");
    /**
     * Replaced by each checkLicense call; volatile, so request threads see the newest checker.
     */
    public volatile LicenseChecker license;
    /**
     * Set only for the failure codes checkLicense recognises.
     */
    public volatile String licenseErrorMessage;

    public File homeDir;
    public File tempDir;
    public String viewerURI;
    public File reportDir;
    public File varDir;
    public File jspDir;
    public String jspDirContextPath;
    public final String jspDirURI;

    public final float javaVer;
    public final float servletVer;
    public final String wasInfo;
    public final boolean isResinWAS;

    private final boolean adminConsoleEnabled;

    /**
     * The ok flag and finally block make sure stop runs when any step fails, while the exception
     * still reaches the caller.
     */
    public AIConsole(ServletContext config) {
        this.context = config;
        this.serverConfig = new ReportConfig(config);
        boolean ok = false;
        try {

            this.javaVer = this.getJavaVer();
            // Major 3 and minor 1 give "3.1", stored as 3.1f.
            this.servletVer = Float.parseFloat(config.getMajorVersion()
                    + "." + config.getMinorVersion());
            this.wasInfo = config.getServerInfo();
            this.isResinWAS = this.wasInfo.indexOf("Resin", 0) >= 0;
            this.jspDirURI = config.getContextPath() + this.jspDirContextPath;
            this.serverManager = new AdminHandler(this);

            this.adminConsoleEnabled = "true".equals(config
                    .getInitParameter("aireport.adminEnable"));

            this.checkLicense();

            ok = true;
        } finally {
            if (!ok) {
                this.stop();
            }
        }
    }

    /**
     * Guards stop, so repeated calls return without doing anything further.
     */
    private volatile boolean stopped;
    public final void stop() {
        if (this.stopped) {
            return;
        }
        this.stopped = true;

    }

    /**
     * Builds a fresh checker on every call and maps known nonzero return codes to messages; zero
     * or an unlisted code leaves licenseErrorMessage unchanged.
     */
    public final void checkLicense() {
        LicenseChecker installedLicense = new LicenseChecker(this);
        this.license = installedLicense;
        int rtn = installedLicense.checkLicense("");
        if (rtn != 0) {
            switch (rtn) {
                case -1010 :
                    licenseErrorMessage = "#1145 preview license error ";
                    break;

                case -1007 :
                    licenseErrorMessage = "#1140 Trial  expired";
                    break;

                case -1006 :
                    licenseErrorMessage = "#1135 Trial information mismatch";
                    break;

                case -1005 :
                    licenseErrorMessage = "#1130 referer mismatch";
                    break;

                case -1004 :
                    licenseErrorMessage = "#1125 context sub mismatch";
                    break;

                case -1003 :
                    licenseErrorMessage = "#1120 domain name mismatch";
                    break;

                case -1002 :
                    licenseErrorMessage = "#1115 ip address mismatch";
                    break;

                case -1001 :
                    licenseErrorMessage = "#1110 mac address mismatch";
                    break;

                case -1000 :
                    licenseErrorMessage = "#1105 license file not found";
                    break;
            }

        }

    }

    /**
     * Passes only if AdminHandler accepts the session under the "AIServer-AID" key; otherwise
     * throws AIXException with code 444.
     */
    public final void testAuthority(boolean acquire, HttpServletRequest req) {
    	String sessionKey = "AIServer-AID";
        if (AdminHandler.isValidSession(sessionKey, req)) {
            return;
        }
        
        throw new AIXException("Not authorized", 444, null);
    }

    public final void process(HttpServletRequest req, HttpServletResponse response) {
        try {
            // The header takes precedence over the cookie. With neither present, the client is
            // redirected to the console page, with the service point made from context path plus
            // servlet path, such as "/app" and "/ai" giving "sp=/app/ai".
            String task = req.getHeader("AIServer-Task");
            if (task == null) {
                task = AIFunction.getCookie("AIServer-Task", true, req);
                if (task == null) {

                    String servicePoint = req.getContextPath() + req.getServletPath();

                    response.sendRedirect("admin/console.html?sp="
                            + servicePoint);
                    return;
                }
            }

            // When the console is disabled, only requests whose User-Agent starts with
            // "AIDesigner/" go on; all others fail here and get an error response.
            if (!this.adminConsoleEnabled) {
                String userAgent = req.getHeader("User-Agent");
                if (userAgent == null || !userAgent.startsWith("AIDesigner/")) {
                    throw new Exception("AdminConsole disabled");
                }
            }

            // The task string is decoded as UTF-8 parameters into the map, from which app, task
            // and job are read.
            Map<String,String> map = new HashMap<String,String>(4, 1);
            AIFunction.divideParams(task, "UTF-8", map, false);
            
            String app = map.get("app");
            String func = map.get("task");
            String job = map.get("job");

            // Set before the handler writes, so console responses are never stored by caches.
            response.setHeader("Cache-Control", "no-store");

            HttpParameterDecoder pdec = HttpParameterDecoder.newInstance(req,this.context);
            // Only the "server" app is dispatched; any other app returns without writing a body.
            if ("server".equals(app)) {
                this.serverManager.handle(func, job, pdec, req, response);
            }

            return;
        } catch (Throwable e) {
            if (response.isCommitted()) {
                try {
                    response.getOutputStream().close();
                } catch (Exception e1) {
                }

                return;
            }

            if (e instanceof AIXException) {

                Protocol.sendAIErrorResponse((AIXException) e, null, response);
            } else {
                Protocol.sendAIErrorResponse(new AIXException(e.getMessage(), 500, null), null, response);
            }

            return;
        }
    }


    /**
     * Keeps the version up to the second dot: "1.8.0_292" gives 1.8 and "11.0.2" gives 11.0.
     * Without a dot, leading number characters are kept, so "17" gives 17. Any parse failure
     * yields 1.5.
     */
    private float getJavaVer() {
        try {
            String vv = System.getProperty("java.version");
            int p1 = vv.indexOf('.', 0);
            if (p1 == -1) {
                int i = 0;
                while (i < vv.length() && AIFunction.isNumberChar(vv.charAt(i))) {
                    ++i;
                }
                return Float.parseFloat(vv.substring(0, i));
            }

            int p2 = vv.indexOf('.', p1 + 1);
            if (p2 == -1) {
                for (int i = p1 + 1; i < vv.length(); ++i) {
                    char c = vv.charAt(i);
                    if (!AIFunction.isNumberChar(c)) {
                        return Float.parseFloat(vv.substring(0, i));
                    }
                }

                return Float.parseFloat(vv);
            } else {
                return Float.parseFloat(vv.substring(0, p2));
            }
        } catch (Exception e1) {
            return 1.5F;
        }
    }

    /**
     * A null path throws IllegalStateException. An existing directory must accept a probe temp
     * file, which is created and then deleted; a missing one is created with its parents. Reports,
     * DataSource, Var and Fonts are then ensured, plus an aiuser folder inside the first two, and
     * reportDir and varDir are recorded; mkdir results are not checked.
     */
    private File configHomeDir(String homeDir) {
        if (homeDir == null) {
            throw new IllegalStateException("<homeDir> not specified");
        }

        String realPath = this.resolvePath(homeDir);
        if (realPath == null) {
            throw new IllegalArgumentException("Not in a fileSystem; homeDir");
        }

        File dir = new File(realPath);
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IllegalArgumentException("Not a directory");
            }

            try {
                File f = File.createTempFile("test", ".tmp", dir);
                f.delete();
            } catch (Exception e1) {
                throw new IllegalArgumentException("Not a writable homeDir; " + e1.getMessage());
            }
        } else {
            boolean created = dir.mkdirs();
            if (!created) {
                throw new IllegalArgumentException("Failed to create homeDir");
            }
        }

        File rdir = new File(dir, "Reports");
        if (!rdir.exists()) {
            rdir.mkdir();
        }
        this.reportDir = rdir;
        File tmpdir = new File(rdir, "aiuser");
        if (!tmpdir.exists()) {
            tmpdir.mkdir();
        }

        rdir = new File(dir, "DataSource");
        if (!rdir.exists()) {
            rdir.mkdir();
        }
        tmpdir = new File(rdir, "aiuser");
        if (!tmpdir.exists()) {
            tmpdir.mkdir();
        }

        rdir = new File(dir, "Var");
        if (!rdir.exists()) {
            rdir.mkdir();
        }
        this.varDir = rdir;

        File fontdir = new File(dir, "Fonts");
        if (!fontdir.exists()) {
            fontdir.mkdir();
        }

        return dir;
    }

    /**
     * Normalises the path to start with '/', stores it in jspDirContextPath with a trailing '/',
     * and resolves the real path without it: "rep/jsp/" gives "/rep/jsp/" and resolves "/rep/jsp".
     * The directory is then checked or created as for the home directory.
     */
    private File configJSPDir(String jspPath) {
        if (jspPath == null) {
            throw new IllegalStateException("<reportJSPPath> not specified");
        }

        if (jspPath.charAt(0) != '/') {
            jspPath = "/" + jspPath;
        }

        if (jspPath.charAt(jspPath.length() - 1) == '/') {
            this.jspDirContextPath = jspPath;
            jspPath = jspPath.substring(0, jspPath.length() - 1);
        } else {
            this.jspDirContextPath = jspPath + '/';
        }

        String path = this.context.getRealPath(jspPath);
        if (path == null) {
            throw new IllegalArgumentException("Not in a fileSystem");
        }

        File dir = new File(path);
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IllegalArgumentException("Not a directory");
            }

            try {
                File f = File.createTempFile("test", ".tmp", dir);
                f.delete();
            } catch (Exception e1) {
                throw new IllegalArgumentException("Not a writable jspDir; " + e1.getMessage());
            }
        } else {
            boolean created = dir.mkdirs();
            if (!created) {
                throw new IllegalArgumentException("Failed to create jspDir");
            }
        }

        return dir;
    }

    /**
     * A null or blank setting falls back to an AIReportTemp folder inside the container's context
     * temp directory. After the writability check or creation, upload, image and pdf subfolders
     * are ensured.
     */
    private File configTempDir(String tempDir) {
        File dir;
        if (tempDir == null || tempDir.trim().length() == 0) {
            File contextTmpdir = (File) this.context.getAttribute("javax.servlet.context.tempdir");
            dir = new File(contextTmpdir, "AIReportTemp");
        } else {
            String path = this.resolvePath(tempDir);
            if (path == null) {
                throw new IllegalArgumentException("Not in a fileSystem; tempDir");
            }

            dir = new File(path);
        }

        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IllegalArgumentException("Not a directory");
            }

            try {
                File f = File.createTempFile("test", ".tmp", dir);
                f.delete();
            } catch (Exception e1) {
                throw new IllegalArgumentException("Not a writable tempDir; " + e1.getMessage());
            }
        } else {
            boolean created = dir.mkdirs();
            if (!created) {
                throw new IllegalArgumentException("Failed to create tempDir");
            }
        }

        File rdir = new File(dir, "upload");
        if (!rdir.exists()) {
            rdir.mkdir();
        }

        rdir = new File(dir, "image");
        if (!rdir.exists()) {
            rdir.mkdir();
        }
        
        rdir = new File(dir, "pdf");
        if (!rdir.exists()) {
            rdir.mkdir();
        }

        return dir;
    }

    /**
     * A "file:" prefix gives a direct filesystem path, so "file:/data/ai" yields "/data/ai". Any
     * other path is made context-relative with a leading '/' and resolved by getRealPath, which
     * returns null when the context is not on a filesystem; callers turn that null into an
     * exception.
     */
    private String resolvePath(String path) {
        if (path.startsWith("file:")) {
            return path.substring(5);
        } else {
            if (path.charAt(0) != '/') {
                path = "/" + path;
            }

            return this.context.getRealPath(path);
        }
    }
}
