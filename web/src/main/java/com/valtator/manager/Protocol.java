/*
 * Provides static helpers that write servlet responses for text, errors, files and gzip-compressed
 * streams. Each helper sets an "AIServer-Result" header with a code and an optional URL-encoded
 * message before any body is written, and the error helper carries its code only in that header.
 * Most helpers catch and ignore I/O failures, so callers are not told when a write fails.
 */
package com.valtator.manager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

public class Protocol {
    
    public static final int RES_SUCCESS = 200;
    
    public static final String charEnc = "UTF-8";

    public static final String CONTENT_TYPE_TXT = "text/plain; charset=" + charEnc;
    
    public static final String CONTENT_TYPE_XML = "text/xml; charset=" + charEnc;
    
    // prevent instantiation
    private Protocol() {
        
    }
    
    /**
     * Writes res as UTF-8 text; a null res sends an empty body. The stream is closed afterwards,
     * so nothing more can be added to the response.
     */
    public static void sendAIResponse(String res, HttpServletResponse resp) {
        setResultHeader(RES_SUCCESS, null, resp);
        resp.setContentType(CONTENT_TYPE_TXT);

        try {

            OutputStream os = resp.getOutputStream();
            if (res != null)
                os.write(res.getBytes(charEnc));
            os.flush();
            os.close();

        } catch (IOException e) {
        }
    }
    
    /**
     * The error code and message go into the result header. The body holds the trace after a
     * marker line, or stays empty when trace is null.
     */
    public static void sendAIErrorResponse(AIXException aiEx, String trace, HttpServletResponse resp) {
        setResultHeader(aiEx.errCode, aiEx.getMessage(), resp);
        resp.setContentType(CONTENT_TYPE_TXT);
        
        try {
            OutputStream os = resp.getOutputStream();
            if (trace != null) {
                os.write("[AI-DEBUG]\r\n".getBytes(charEnc));
                os.write(trace.getBytes(charEnc));
            }
            os.flush();
            os.close();
        } catch (IOException ioe) {}
    }
    
    /**
     * Streams a file, optionally as an attachment and optionally gzip-compressed. A missing file
     * gets an error result carrying the 404 code.
     */
    public static void sendAIFileResponse(File file,
                                          boolean saveFile,
                                          String attFileName,
                                          String contentType,
                                          HttpServletResponse resp,
                                          boolean doGZip, 
                                          boolean delAfter) {
        if (!file.exists()) {
            sendAIErrorResponse(new AIXException("File not found; " + file.getPath(),
                    HttpServletResponse.SC_NOT_FOUND, null), null, resp);
            return;
        }
        
    	setResultHeader(RES_SUCCESS, null, resp);
    	resp.setContentType(contentType);
    	if (saveFile) {
    	    // The download name defaults to the file's own name and is written without quotes.
    	    if (attFileName == null)
    	        attFileName = file.getName();
    		resp.setHeader("Content-Disposition", "attachment; filename=" + attFileName);
    	}
    	InputStream in = null;
    	try {
	    	in = new BufferedInputStream(new FileInputStream(file), 8192);
	    	// The buffer size is set before any content is written, as the servlet API requires.
	    	resp.setBufferSize(4096);
	        OutputStream out = null;
	        if (doGZip) {
	            // The encoding header must be added before the body starts, or clients would not
	            // decompress it.
	            resp.addHeader("Content-Encoding", "gzip");
	            out = new GZIPOutputStream(resp.getOutputStream(), 4096);
	        } else
	            out = resp.getOutputStream();
	    	byte[] buffer = new byte[4096];
            int tempData;
            while ((tempData = in.read(buffer, 0, buffer.length)) != -1)
            	out.write(buffer, 0, tempData);
            // Closing the gzip stream writes its trailer. The file is deleted only after a
            // complete copy; on an IOException it is kept.
            out.close();
    		in.close();
    		try {
    		    if (delAfter)
    		        file.delete();
            } catch (SecurityException se) { }
    	} catch (IOException ioe) {
    		if (in != null)
            	try {
					in.close();
				} catch (IOException e) {
				}
    	}
    }
    
    /**
     * Only the result header and content type are set here; the caller writes the body.
     */
    public static void initTextResponse(boolean xml, HttpServletResponse resp) {
    	setResultHeader(Protocol.RES_SUCCESS, null, resp);
    	if (xml)
    		resp.setContentType(CONTENT_TYPE_XML);
    	else
    		resp.setContentType(CONTENT_TYPE_TXT);
    }

    /**
     * Returns a gzip stream over the response. The caller must close it so the gzip trailer is
     * written.
     */
    public static OutputStream initResponse(String contentType, HttpServletResponse resp) throws IOException {
        setResultHeader(Protocol.RES_SUCCESS, null, resp);
        resp.setContentType(contentType);
        resp.setBufferSize(16384);

        // encode
        resp.addHeader("Content-Encoding", "gzip");
        return new GZIPOutputStream(resp.getOutputStream(), 16384);
    }
    
    /**
     * The header value is the code alone or "code; message" with the message URL-encoded. For
     * example, 404 with "File not found; a.txt" gives "404; File+not+found%3B+a.txt".
     */
    private static void setResultHeader(int resultCode, String resultMsg, HttpServletResponse resp) {
        StringBuilder buf = new StringBuilder(String.valueOf(resultCode));
        if (resultMsg != null) {
            try {
                resultMsg = URLEncoder.encode(resultMsg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            buf.append(';').append(' ').append(resultMsg);
        }
        resp.setHeader("AIServer-Result", buf.toString());
    }
    
    /**
     * Joins entries as key=value pairs separated by '&', in the map's iteration order, encoding
     * values but not keys; {a: "x y"} gives "a=x+y". The flag named first becomes true after the
     * first entry, and an empty map yields an empty header.
     */
    public static void setResultMetadata(Map<String, String> params, HttpServletResponse resp) {
        boolean first = false;
        Entry<String, String> pair;
        String key;
        StringBuilder buf = new StringBuilder(32);
        for (Iterator<Entry<String, String>> i = params.entrySet().iterator(); i.hasNext();) {
            pair = i.next();
            key = pair.getKey();
            if (first) 
            	buf.append('&');
            buf.append(key).append('=');
            try {
            	buf.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
            first = true;
        }
        resp.setHeader("AIServer-Metadata", buf.toString());
    }
    
    /**
     * A null value is passed through without encoding.
     */
    public static void setHeader(String name, String value, HttpServletResponse resp) {
        try {
            if (value != null) {
                value = URLEncoder.encode(value, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
        }
        resp.setHeader(name, value);
    }
}
