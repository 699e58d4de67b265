/*
 * Builds one string-keyed parameter map for a servlet request when the object is constructed. The
 * source is the raw query string for GET, the raw body for POST, the container's already-parsed
 * parameter map, or, as a last resort, the String-valued request attributes. The constructor first
 * reads its settings from context and request attributes, then calls getParameters. If an AICipher
 * value exists, it decrypts that value and merges the pairs it holds over the decoded ones. For
 * raw text, the charset comes from the AJAX header, the declared body charset, or hint parameters
 * sent by the client; a better charset causes the same raw string to be split again. All accessors
 * share and change that one map.
 */
package com.valtator.manager;

import com.valtator.util.uds.NexacroDataSetHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class HttpParameterDecoder
{
    /**
     * Stays null unless the request attribute enables logging, and every log call checks for null
     * first, so logging costs nothing by default.
     */
    private Logger    logger;
    /**
     * Charset used to split non-AJAX raw parameters when the body declares none; "UTF-8" when the
     * context attribute is unset.
     */
    private final String                defaultURIEncoding;
    /**
     * When true, POST requests skip reading the raw body and take values from the container's
     * parameter map.
     */
    private boolean          useRequest;
    /**
     * Filled once in the constructor and handed out directly by getParameterMap, so changes made
     * through any accessor or setter are seen by all of them.
     */
    private final Map<String, String>   paramMap;
    /**
     * Lowercase substrings that verifyParameter looks for, case-insensitively, in values longer
     * than five characters.
     */
    private static final String[]       sqlKeywords = {"select", "union", "insert", "delete", "update", "alter", "drop", "grant"};
    
    public static HttpParameterDecoder newInstance(final HttpServletRequest request, final ServletContext context) {
        return new HttpParameterDecoder(request, context);
    }
    
    private HttpParameterDecoder(final HttpServletRequest request, final ServletContext context) {
        // A null attribute falls back to "UTF-8"; any other value is used as a charset name
        // without a check here.
        final String temp = (String)context.getAttribute("ai.defaultURIEncoding");
        this.defaultURIEncoding = ((temp == null) ? "UTF-8" : temp);
        if ("true".equals((String)context.getAttribute("ai.parameterDecoder.useRequest"))) {
            this.useRequest = true;
        }
        if ("true".equals((String)request.getAttribute("ai.parameterDecoder.logging"))) {
            this.logger = Logger.getLogger("HttpParameterDecoder");
        }
        // Must come after useRequest and logger are set, because getParameters reads both.
        this.paramMap = this.getParameters(request);
        String cipher;
        // remove keeps the ciphertext itself out of the final map; the request attribute is
        // consulted only when no AICipher parameter was decoded.
        if ((cipher = this.paramMap.remove("AICipher")) == null) {
            cipher = (String)request.getAttribute("AICipher");
        }
        if (cipher != null) {
            if (this.logger != null) {
            	logger.info("Using AICipher");
            }
            // The decrypted text is read as '&'-separated key=value pairs split at the first '=';
            // values are stored without URL decoding and overwrite plain parameters with the same
            // key. Example: "a=1&b=x=y" yields a→"1" and b→"x=y".
            final String parameters = AICipherAES128.decrypt(cipher);
            final StringTokenizer st = new StringTokenizer(parameters, "&");
            while (st.hasMoreTokens()) {
                final String line = st.nextToken();
                final int delim;
                // Tokens with no '=' carry no value and are dropped.
                if ((delim = line.indexOf('=')) == -1) {
                    continue;
                }
                final String key = line.substring(0, delim);
                final String value = line.substring(delim + 1);
                this.paramMap.put(key, value);
            }
        }
    }
    
    public String getParameter(final String key) {
        return this.paramMap.get(key);
    }
    
    /**
     * Returns "" instead of null when the key is absent or mapped to null.
     */
    public String getParameterB(final String key) {
        final String value;
        if ((value = this.paramMap.get(key)) == null) {
            return "";
        }
        return value;
    }
    
    public Iterator<String> getParameterNames() {
        // The iterator runs over the live key set, so removing through it removes entries from the
        // shared map.
        return this.paramMap.keySet().iterator();
    }
    
    public Map<String, String> getParameterMap() {
        return this.paramMap;
    }
    
    public Enumeration<String> getParameterNamesEnum() {
        return Collections.enumeration(this.paramMap.keySet());
    }
    
    public void putParameter(final String key, final String value, final Object obj) {
        // Stores only when obj is a NexacroDataSetHandler; any other caller's value is ignored
        // without error.
        if (obj instanceof NexacroDataSetHandler) {
            this.paramMap.put(key, value);
        }
    }
    
    public void setParameter(final String key, final String value) {
        this.paramMap.put(key, value);
    }
    
    /**
     * Any method other than GET or POST throws UnsupportedOperationException. An empty raw string
     * falls through to the container map and then to request attributes.
     */
    private Map<String, String> getParameters(final HttpServletRequest request) {
        final String method = request.getMethod();
        String bodyCharset = null;
        String rawParams = null;
        if (this.logger != null) {
            this.logger.info("Method: " + method);
        }
        if ("GET".equals(method)) {
            rawParams = request.getQueryString();
        }
        else {
            if (!"POST".equals(method)) {
                throw new UnsupportedOperationException(method);
            }
            // The useRequest setting returns here at once, so none of the charset steps below run
            // for POST.
            if (this.useRequest) {
                return this.configFromRequest(request);
            }
            // Null when the client declared no charset, which sends the non-AJAX path through the
            // hint-parameter logic.
            bodyCharset = request.getCharacterEncoding();
            rawParams = this.readBodyQueryString(request);
        }
        if (this.logger != null) {
            this.logger.info("Raw params: " + rawParams);
            this.logger.info("Body charset: " + bodyCharset);
        }
        final Map<String, String> retVal = new HashMap<String, String>();
        if (rawParams != null && rawParams.length() != 0) {
            // Any value of X-Requested-With marks an AJAX call; these decode in UTF-8 unless the
            // body declares a charset.
            final boolean ajaxCalled = request.getHeader("X-Requested-With") != null;
            if (this.logger != null) {
                this.logger.info("ajaxCalled: " + ajaxCalled);
            }
            if (ajaxCalled) {
                if (bodyCharset == null) {
                    this.divideParams(rawParams, "UTF-8", retVal, false);
                }
                else {
                    this.divideParams(rawParams, bodyCharset, retVal, false);
                }
            }
            else if (bodyCharset == null) {
                // The first pass uses the default encoding, mainly so the hint parameters can be
                // read. Later passes call put with the same keys and replace these values.
                this.divideParams(rawParams, this.defaultURIEncoding, retVal, false);
                String encoding;
                // clientURIEncoding takes precedence; pageContentEncoding is consulted only when
                // clientURIEncoding is absent.
                if ((encoding = retVal.get("clientURIEncoding")) == null && (encoding = retVal.get("pageContentEncoding")) != null) {
                    if (this.logger != null) {
                        this.logger.info("pageContentEncoding: " + encoding);
                    }
                    final String ua;
                    // For user agents containing "MSIE" or "rv:11.0", values are reinterpreted in
                    // pageContentEncoding without URL decoding. Clearing encoding then skips the
                    // second pass below.
                    if ((ua = request.getHeader("User-Agent")) != null && (ua.indexOf("MSIE", 0) != -1 || ua.indexOf("rv:11.0", 0) != -1)) {
                        this.divideParams(rawParams, encoding, retVal, true);
                        encoding = null;
                        if (this.logger != null) {
                            this.logger.info("IE handled");
                        }
                    }
                }
                if (encoding != null) {
                    if (this.logger != null) {
                        this.logger.info("clientURIEncoding: " + encoding);
                    }
                    // A second pass runs only when the hint differs from the default, ignoring
                    // case. Example: with default "UTF-8", the hint "EUC-KR" triggers a re-split,
                    // while "utf-8" keeps the first pass.
                    if (!encoding.equalsIgnoreCase(this.defaultURIEncoding)) {
                        this.divideParams(rawParams, encoding, retVal, false);
                        if (this.logger != null) {
                        	logger.info("Applying clientURIEncoding");
                        }
                    }
                }
            }
            else {
                this.divideParams(rawParams, bodyCharset, retVal, false);
                if (this.logger != null) {
                	logger.info("Applying bodyCharset");
                }
            }
            return retVal;
        }
        // Covers requests whose raw string is empty but whose parameters the container has already
        // parsed.
        if (!request.getParameterMap().isEmpty()) {
            return this.configFromRequest(request);
        }
        // Last resort: copies String-valued attributes. AICipher is skipped because the
        // constructor reads it separately.
        final Enumeration<String> enumeration = request.getAttributeNames();
        while (enumeration.hasMoreElements()) {
            final String name = enumeration.nextElement();
            final Object temp;
            if ((temp = request.getAttribute(name)) instanceof String) {
                final String value = (String)temp;
                if (name.equals("AICipher")) {
                    continue;
                }
                if (name == null || value == null) {
                    continue;
                }
                retVal.put(name, value);
            }
        }
        return retVal;
    }
    
    @SneakyThrows
    private String readBodyQueryString(final HttpServletRequest request) {
        // getContentLength returns -1 when the length is unknown, and 0 means no body, so null is
        // returned.
        final int contentLength = request.getContentLength();
        if (contentLength == 0) {
            return null;
        }
        ByteArrayOutputStream baos;
        if (contentLength < 0) {
            baos = new ByteArrayOutputStream(1024);
        }
        else {
            // Initial capacity is capped at 1024; the stream grows as needed.
            baos = new ByteArrayOutputStream(Math.min(contentLength, 1024));
        }
        final byte[] buffer = new byte[1024];
        final InputStream istream = request.getInputStream();
        int tryCount = 1;
        try {
            int readLen;
            // at end of stream, keep polling until the declared length has arrived, at most 500 times
            while (contentLength < 0 || baos.size() < contentLength) {
                // Never asks for more than the declared bytes still missing, so the buffer stops
                // exactly at contentLength. Example: 2500 bytes are read as 1024, 1024, then 452.
                final int toRead = (contentLength < 0) ? 1024 : Math.min(1024, contentLength - baos.size());
                // Each end-of-stream read counts as a try, so with an unknown length the loop ends
                // only on the 501st -1 read.
                if ((readLen = istream.read(buffer, 0, toRead)) != -1) {
                    baos.write(buffer, 0, readLen);
                }
                else if (tryCount++ > 500) {
                    break;
                }
            }
        }
        finally {
            // The stream is closed even when a read throws.
            istream.close();
        }
        // Form bodies are percent-escaped ASCII, so bytes map one to one; the real charset is
        // applied later in divideParams.
        return baos.toString("US-ASCII");
    }
    
    @SneakyThrows
    private void divideParams(final String rawParams, final String encoding, final Map<String, String> retVal, final boolean replaceSpace) {
        final StringTokenizer st = new StringTokenizer(rawParams, "&");
        while (st.hasMoreTokens()) {
            final String line = st.nextToken();
            final int delim;
            if ((delim = line.indexOf('=')) == -1) {
                continue;
            }
            final String key = line.substring(0, delim);
            final String value = line.substring(delim + 1);
            final String valueDecoded;
            if (replaceSpace) {
                // The value's characters are taken as ISO-8859-1 bytes and reread in encoding.
                // Only "%20" becomes a space, while other escapes and '+' stay as they are.
                final String temp = new String(value.getBytes("ISO-8859-1"), encoding);
                if (temp.indexOf("%20", 0) == -1) {
                    valueDecoded = temp;
                }
                else {
                    valueDecoded = temp.replace("%20", " ");
                }
            }
            else {
                // URLDecoder turns '+' into a space and %XX into bytes decoded with encoding; for
                // example "a%20b+c" becomes "a b c".
                valueDecoded = URLDecoder.decode(value, encoding);
            }
            retVal.put(key, valueDecoded);
        }
    }
    
    @SneakyThrows
    private Map<String, String> configFromRequest(final HttpServletRequest request) {
        if (this.logger != null) {
        	logger.info("Using request object");
        }
        Map paramMap;
        if ((paramMap = request.getParameterMap()) == null || paramMap.size() == 0) {
            if (this.logger != null) {
            	logger.info("Empty parameterMap");
            }
            return new HashMap<String, String>(0);
        }
        if (this.logger != null) {
            this.logger.info("ParameterMap size: " + paramMap.size());
        }
        String clientEncoding = null;
        final String bodyCharset;
        // With no declared charset, each value is turned back into ISO-8859-1 bytes and decoded
        // with clientEncoding. AJAX requests use UTF-8; other requests use the clientURIEncoding
        // parameter, or else the default.
        if ((bodyCharset = request.getCharacterEncoding()) == null) {
            final boolean ajaxCalled = request.getHeader("X-Requested-With") != null;
            if (ajaxCalled) {
                clientEncoding = "UTF-8";
            }
            else if ((clientEncoding = request.getParameter("clientURIEncoding")) == null) {
                clientEncoding = this.defaultURIEncoding;
            }
            if (this.logger != null) {
                this.logger.info("Client encoding: " + clientEncoding + ";ajax=" + ajaxCalled);
            }
        }
        // Sized to the entry count with load factor 1.0, so filling the map causes no rehash.
        final Map<String, String> newMap = new HashMap<String, String>(paramMap.size(), 1.0f);
        for (final String key : (Set<String>)paramMap.keySet()) {
            String[] value;
            // Entries with a null array or a null first element are skipped.
            if ((value = (String[])paramMap.get(key)) == null || value[0] == null) {
                continue;
            }
            final String temp = value[0];
            if (bodyCharset == null) {
                newMap.put(key, new String(temp.getBytes("ISO-8859-1"), clientEncoding));
            }
            else {
                newMap.put(key, temp);
            }
        }
        if (this.logger != null) {
            final String appliedEncoding = (bodyCharset == null) ? "ISO-8859-1" : bodyCharset;
            this.logger.info("Applying charset: " + appliedEncoding);
        }
        return newMap;
    }
    
    // rejects values that contain ';', "--" or SQL keywords
    public static String verifyParameter(final String value) {
        if (value.indexOf(59, 0) != -1) {
            throw new IllegalArgumentException();
        }
        if (value.indexOf("--", 0) != -1) {
            throw new IllegalArgumentException();
        }
        if (value.length() > 5) {
            final String temp = value.toLowerCase();
            for (final String sqlKeyword : HttpParameterDecoder.sqlKeywords) {
                if (temp.indexOf(sqlKeyword, 0) != -1) {
                    throw new IllegalArgumentException();
                }
            }
        }
        return value;
    }
}
