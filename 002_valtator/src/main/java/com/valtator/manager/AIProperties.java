/*
 * Loads the report configuration into one Properties object when constructed, then serves it
 * read-only through getProperties and propertyNames. Each constructor first looks for
 * AIReport.properties under /var/aireport (c:/var/aireport on Windows) followed by the web app's
 * context path, and searches the app's /WEB-INF/ resources only when that file is absent. A
 * fontPath value starting with "///" is then rewritten to a real path inside the deployed app. Any
 * failure is only logged, so later lookups return null for whatever was not loaded.
 */
package com.valtator.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class AIProperties {
    /**
     * Supplies both the logger and the page context whose ServletContext is used to locate files.
     */
    private AIreqres reqres;
    private Logger log;
    private Properties props = new Properties();

    AIProperties(AIreqres aiRes) {
        this.reqres = aiRes;
        log = reqres.getLogger();

        ServletContext sc = reqres.getPageContext().getServletContext();
        InputStream inStream = null;

        try {
            String webAppName = "";

            // The context path becomes the folder suffix, e.g. "/report" gives
            // /var/aireport/report/AIReport.properties; a context path of "/" is blanked so the
            // file is read straight from /var/aireport.
            if(!(webAppName=sc.getContextPath()).equals("/")){
            }else{
                webAppName = "";
            }

            String osname;
            File f;
            if( (osname = System.getProperty("os.name")) != null && osname.startsWith("Windows") ) {
                f = new File(String.format("c:/var/aireport%s/AIReport.properties", webAppName));
            }else{
                f = new File(String.format("/var/aireport%s/AIReport.properties", webAppName));
            }

            // The external file wins; WEB-INF is searched only when it does not exist.
            if(f.exists()){
                inStream = new FileInputStream(f);
            }

            if(inStream == null){
                inStream = findResourceStream("/WEB-INF/", "AIReport.properties", sc);
            }

            // If neither source produced a stream, load and close fail here, the outer catch logs
            // #1101, and props stays empty.
            try {
                props.load(inStream);
            } finally {
                inStream.close();
            }

            String fontPath = props.getProperty("fontPath");
            // Example: "///fonts/" loses two slashes to become "/fonts/", which getRealPath maps
            // into the deployed app; when the container gives no real path the key is removed, so
            // callers see no fontPath rather than the unresolved value.
            if(fontPath != null && fontPath.startsWith("///")){ // web서버 기본파티션에 폰트설정 가능함...
                String currentPath = null;

                if((currentPath = sc.getRealPath(fontPath.substring(2))) != null){
                    props.setProperty("fontPath", currentPath);
                }else{
                    props.remove("fontPath");
                }
            }
        }catch(Exception e){
            reqres.getLogger().error("AIProperties #1101 " + e);
        }
    }

    /**
     * Runs the same file lookup, load and fontPath rewrite as the constructor above.
     */
    AIProperties(AIreqres aiRes, String jspPath) {
        this.reqres = aiRes;
        log = reqres.getLogger();

        ServletContext sc = reqres.getPageContext().getServletContext();
        InputStream inStream = null;

        try {
            String webAppName = "";

            if(!(webAppName=sc.getContextPath()).equals("/")){
            }else{
                webAppName = "";
            }
            
            String osname;
            File f;
            if( (osname = System.getProperty("os.name")) != null && osname.startsWith("Windows") ) {
                f = new File(String.format("c:/var/aireport%s/AIReport.properties", webAppName));
            }else{
                f = new File(String.format("/var/aireport%s/AIReport.properties", webAppName));
            }

            if(f.exists()){
                inStream = new FileInputStream(f);
            }

            if(inStream == null){
                inStream = findResourceStream("/WEB-INF/", "AIReport.properties", sc);
            }

            try {
                props.load(inStream);
            } finally {
                inStream.close();
            }

            String fontPath = props.getProperty("fontPath");
            if(fontPath != null && fontPath.startsWith("///")){ // web서버 기본파티션에 폰트설정 가능함...
                String currentPath = null;
                if((currentPath = sc.getRealPath(fontPath.substring(2))) != null){
                    props.setProperty("fontPath", currentPath);
                }else{
                    props.remove("fontPath");
                }
            }
        }catch(Exception e){
            reqres.getLogger().error("AIProperties #1101 " + e);
        }
    }

    /**
     * Returns null for keys absent from the loaded file, and for every key when loading failed.
     */
    public String getProperties(String key) {
        return props.getProperty(key);
    }

    public Enumeration propertyNames() {
        return props.propertyNames();
    }

    /**
    * dir 아래에서 filename으로 끝나는 리소스를 재귀적으로 찾는다
    */
    private InputStream findResourceStream(String dir, String filename, ServletContext context) {
        // getResourcePaths lists only direct children, with directories ending in "/"; null means
        // dir does not exist, which ends this branch of the search.
        Set paths = context.getResourcePaths(dir);
        if (paths == null) return null;
        List subDirs = new ArrayList(paths.size());
        
        // Files at the current level are checked before any subdirectory is entered, so a match
        // nearer the top wins; the first path ending with filename is returned, which also matches
        // a longer name with that ending.
        for (Iterator it = paths.iterator(); it.hasNext();) {
            String path = (String)it.next();
            if (path.endsWith(filename)) {
                return context.getResourceAsStream(path);
            } else if (path.charAt(path.length() - 1) == '/') {
                subDirs.add(path);
            }
        }
        
        // Subdirectories are searched depth-first in the order collected, stopping at the first
        // stream found; null means no match anywhere below dir.
        for (Iterator it = subDirs.iterator(); it.hasNext();) {
            String subdir = (String)it.next();
            InputStream in = findResourceStream(subdir, filename, context);
            if(in != null) return in;
        }
        
        return null;
    }
    
    private String getFileList(File dirFile){
        String filename = "";

        if(dirFile.isDirectory()){
            String[] fileNames = dirFile.list();
            File f;
            for(int i=0; i<fileNames.length; i++){
                f = new File(dirFile.getAbsolutePath() + "/" + fileNames[i]);
                if(f.isDirectory()){
                    if(!(filename = getFileList(f)).equals("")) return filename;
                }else{
                    if(f.getName().equals("AIReport.properties")){
                        return f.getAbsolutePath().replaceAll("[\\\\]", "/");
                    }
                }
            }
        }

        return filename;
    }
}
