/*
 * Serves administration requests, picking an action from a category and an operation: reading and
 * saving settings, reporting runtime information, viewing or downloading the log file, license
 * state, font lists and login. The constructor replaces the default id and password with context
 * init parameters when they are set. A successful login stores the client's address and User-Agent
 * in the session under a random key, which isValidSession later finds through a cookie. Every
 * throwable, checked ones included, leaves handle unchanged through sneakyThrow.
 */
package com.valtator.manager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public final class AdminHandler
{
  private final AIConsole console;
  /**
   * These volatile fields hold the id and password that the login branch compares against; the
   * constructor may replace them.
   */
  private volatile String adminPassword = "adminPasswd";
  private volatile String adminId = "aireportAdminId";
  
  public AdminHandler(AIConsole console)
  {
    this.console = console;
    String initParameter;
    // An absent init parameter gives null and keeps the default; an empty one still replaces it.
    if ((initParameter = this.console.context.getInitParameter("aireport.adminPasswd")) != null) {
      this.adminPassword = initParameter;
    }
    String initParameter1;
    if ((initParameter1 = this.console.context.getInitParameter("aireport.adminId")) != null) {
      this.adminId = initParameter1;
    }
  }
  
  /**
   * Combinations not matched below, such as environment with an operation other than list or
   * update, do nothing and send no response.
   */
  public final void handle(String category, String operation, HttpParameterDecoder decoder, HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      if ("environment".equals(category))
      {
        // If testAuthority throws, neither environment operation runs.
        this.console.testAuthority(true, request);
        if (!"list".equals(operation))
        {
          if ("update".equals(operation))
          {
            this.console.serverConfig.saveSettings(decoder.getParameterMap());
            Protocol.sendAIResponse(null, response);
            // The cached properties and license config are cleared only after saveSettings and the
            // response succeed; if saveSettings throws, they keep their old values.
            AIScriptManager.aiProps = null;
            LicenseChecker.config = null;
          }
        }
        else
        {
          // The JSON object lists these keys in this fixed order; settings outside this list are
          // not sent.
          String[] keyList = { "installPath", "imagePath", "fontPath", "pdfPath", "attachFilePath", "defaultFont", "printCallTag", "flashCallTag", "partViewTag", "externalJs", "externalCss", "AES128parameter", "parameterDecoder.useRequest", "protocolSSL", "protocolLevel", "TemporaryFileDeleteListenerTime", "log4j.file", "htmlErrorMsg", "spreadJS", "ChartDirectorKey", "showMenuBar", "showPrint", "showPdf", "showExcel", "showHwp", "showMsWord", "showPowerPoint", "showZoomIn", "showZoomOut", "showZoomPers", "AIConfigStr" };
          
          response.setHeader("AIServer-HasSavedConfig", "true");
          
          String configPath;
          if ((configPath = this.console.serverConfig.getConfigPath()) != null) {
            // The path is URL-encoded before it goes into the header, so the client receives it in
            // encoded form.
            response.setHeader("AIServer-ConfigPath", URLEncoder.encode(configPath, "UTF-8"));
          }
          String key;
          boolean started = false;
          StringBuilder builder;
          (builder = new StringBuilder(2048)).append('{');
          String[] keys = keyList;
          int length = keyList.length;
          for (int index = 0; index < length; index++)
          {
            key = keys[index];
            if (started) {
              builder.append(',');
            }
            String value;
            // A missing setting is sent as an empty string, so every key in the list appears.
            if ((value = this.console.serverConfig.getSetting(key)) == null)
            {
              value = "";
            }
            else
            {
              // Backslashes are doubled before quotes are escaped, so the backslash added before a
              // quote is not doubled again: C:\x"y becomes C:\\x\"y. Only backslash, double quote
              // and tab are escaped.
              if (value.indexOf('\\', 0) != -1) {
                value = value.replace("\\", "\\\\");
              }
              if (value.indexOf('"', 0) != -1) {
                value = value.replace("\"", "\\\"");
              }
              if (value.indexOf('\t', 0) != -1) {
                value = value.replace("\t", "\\t");
              }
            }
            builder.append('"').append(key).append("\":\"").append(value).append('"');
            
            started = true;
          }
          builder.append('}');
          Protocol.sendAIResponse(builder.toString(), response);
        }
      }
      else if ("info".equals(category))
      {
        this.console.testAuthority(true, request);
        if ("list".equals(operation))
        {
          // The XML goes straight to the response stream; an IOException while writing is caught
          // below and ends the output with no error to the caller.
          Protocol.initTextResponse(true, response);
          try
          {
            OutputStream outputStream = response.getOutputStream();
            outputStream.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes("UTF-8"));
            outputStream.write("<InfoList>\n".getBytes("UTF-8"));
            
            StringBuilder builder;
            (builder = new StringBuilder(2048)).append("<Info k='AI Report version' v='6.0.0.02/20171121");
            builder.append("'/>\n");
            
            String osInfo = System.getProperty("os.name") + " / " + System.getProperty("os.version");
            // Apostrophes become &#39; so that the OS string stays inside the single-quoted v
            // attribute.
            builder.append("<Info k='OS' v='").append(osInfo.replace("'", "&#39;"));builder.append("'/>\n");
            builder.append("<Info k='Java' v='").append(System.getProperty("java.version"));builder.append(" / ").append(System.getProperty("java.vendor"));builder.append("'/>\n");
            builder.append("<Info k='Java.Home' v='").append(System.getProperty("java.home"));builder.append("'/>\n");
            builder.append("<Info k='WAS' v='").append(this.console.wasInfo);builder.append("'/>\n");
            builder.append("<Info k='WAS.ServletVersion' v='").append(this.console.servletVer);builder.append("'/>\n");
            
            String realPath;
            // ServletContext.getRealPath returns null when the application has no file-system
            // path, as when it runs from an unexpanded archive.
            if ((realPath = this.console.context.getRealPath("/")) == null) {
              realPath = "Not resolvable";
            }
            builder.append("<Info k='ContextHome' v='").append(realPath);builder.append("'/>\n");
            

            builder.append("<Info k='file.encoding' v='").append(System.getProperty("file.encoding"));builder.append("'/>\n");
            builder.append("<Info k='user.language' v='").append(System.getProperty("user.language"));builder.append("'/>\n");
            builder.append("<Info k='user.timezone' v='").append(System.getProperty("user.timezone"));builder.append("'/>\n");
            builder.append("<Info k='awt.toolkit' v='").append(System.getProperty("awt.toolkit"));builder.append("'/>\n");
            builder.append("<Info k='java.awt.graphicsenv' v='").append(System.getProperty("java.awt.graphicsenv"));builder.append("'/>\n");
            outputStream.write(builder.toString().getBytes("UTF-8"));
            
            outputStream.write("</InfoList>".getBytes("UTF-8"));
            
            outputStream.close();
          }
          catch (IOException localIOException1) {}
        }
        else
        {
          String fileType;
          File file;
          String logType;
          if ("logFileView".equals(operation))
          {
            // The path comes from the log4j.file setting; a missing or empty setting is handled
            // like a file that does not exist.
            fileType = "log4j";
            String log4jFilePath = this.console.serverConfig.getSetting("log4j.file");
            
            if ((log4jFilePath != null) && (!"".equals(log4jFilePath))) {
              file = new File(log4jFilePath);
            } else {
              file = null;
            }
            if ((file != null) && (file.exists()))
            {
              // The header joins the type and the absolute path with a semicolon, URL-encoded.
              logType = fileType + ';' + file.getAbsolutePath();
              response.setHeader("AIServer-LogTypePath", URLEncoder.encode(logType, "UTF-8"));
              // log files larger than 70 MB are not shown
              if (file.length() > 73400320L) {
                
                // Over the limit of 70 × 1,048,576 = 73,400,320 bytes, the header is still sent
                // but the body is empty.
                Protocol.sendAIResponse(null, response);
              }
              else
              {
                Protocol.sendAIFileResponse(file, false, null, "text/plain; charset=UTF-8", response, true, false);
              }
            }
            else
            {
              // Without a usable file the header holds just the type, with no semicolon or path,
              // and the body is empty.
              response.setHeader("AIServer-LogTypePath", fileType);
              Protocol.sendAIResponse(null, response);
            }
          }
          else
          {
            String faName;
            String faPath;
            if ("logFileDownload".equals(operation))
            {
              faName = "log4j";
              // Download reads the same setting as logFileView but has no size limit, and its
              // header carries getPath, which may be relative, instead of the absolute path.
              faPath = this.console.serverConfig.getSetting("log4j.file");
              
              File log4jFile;
              if ((faPath != null) && (!"".equals(faPath))) {
                log4jFile = new File(faPath);
              } else {
                log4jFile = null;
              }
              if ((log4jFile == null) || (!log4jFile.exists()))
              {
                response.setHeader("AIServer-LogTypePath", faName);
                Protocol.sendAIResponse(null, response);
              }
              else
              {
                response.setHeader("AIServer-LogTypePath", URLEncoder.encode(faName + ';' + log4jFile.getPath(), "UTF-8"));
                Protocol.sendAIFileResponse(log4jFile, true, "log.txt", "text/plain; charset=UTF-8", response, true, false);
              }
            }
            else if ("license".equals(operation))
            {
              faName = this.console.licenseErrorMessage;
              // With no license error message the header is "0"; otherwise it carries the
              // URL-encoded message, and the body is LicenseChecker.getConfig() in both cases.
              response.setHeader("AIServer-License", faName == null ? "0" : URLEncoder.encode(faName, "UTF-8"));
              
              Protocol.sendAIResponse(LicenseChecker.getConfig(), response);
            }
            else if ("fontlist".equals(operation))
            {
              sendFontList(response);
            }
          }
        }
      }
      else if ("fontlists".equals(category))
      {
        // Gives the same output as the info category's fontlist operation.
        sendFontList(response);
      }
      else if (("auth".equals(category)) && 
        ("login".equals(operation)))
      {
        // The id is checked before the password, so a wrong or missing id yields 888 whatever
        // password was sent, and a missing password yields 999.
        String type = decoder.getParameter("type");
        String id = decoder.getParameter("id");
        String passwd = decoder.getParameter("passwd");
        
        // 888: unknown id, 999: wrong password
        int code = 0;
        if (!this.adminId.equals(id)) {
          code = 888;
        } else if (!this.adminPassword.equals(passwd)) {
          code = 999;
        }
        if (code == 0)
        {
          String userAgent = request.getHeader("User-Agent");
          
          // A random UUID names the session attribute, whose value pairs the remote address with
          // the User-Agent, possibly null; isValidSession compares both later.
          String random = UUID.randomUUID().toString();
          HttpSession session;
          (session = request.getSession()).setAttribute(random, new String[] { request.getRemoteAddr(), userAgent });
          
          // Type "dev" returns the key in AIServer-DID; any other type, or none, returns it in
          // AIServer-AID.
          response.setHeader("dev".equals(type) ? "AIServer-DID" : "AIServer-AID", random);
          Protocol.sendAIResponse(null, response);
        }
        else if (code == 888)
        {
          // A failure throws AIXException with its code, and the catch below rethrows it
          // unchanged.
          throw new AIXException("Not matched credential", 888, null);
        }
        if (code == 999)
        {
          throw new AIXException("Not matched credential", 999, null);
        }
      }
    }
    catch (Throwable undeclared)
    {
      // sneakyThrow rethrows the original throwable without wrapping it, checked exceptions such
      // as UnsupportedEncodingException from URLEncoder included.
      throw sneakyThrow(undeclared);
    }
  }
  
  /**
   * Sends the fontPath property in a header and the font names for the Korean locale as UTF-8
   * text, each followed by two spaces and a newline: "Serif" becomes "Serif  \n".
   */
  private static void sendFontList(HttpServletResponse response)
  {
    try
    {
      response.setHeader("AIServer-fontPath", URLEncoder.encode(AIScriptManager.aiProps.getProperties("fontPath"), "UTF-8"));
      Protocol.initTextResponse(true, response);
      String[] fontList = FontNames.getFontNames(Locale.KOREA);
      try
      {
        // An IOException while writing is swallowed, so a broken connection ends the list with no
        // error.
        OutputStream outputStream = response.getOutputStream();
        
        StringBuilder builder = new StringBuilder(2048);
        String[] fonts = fontList;
        String font;
        int length = fontList.length;
        for (int index = 0; index < length; index++)
        {
          font = fonts[index];
          builder.append(String.format("%s  ", new Object[] { font }));
          builder.append("\n");
        }
        outputStream.write(builder.toString().getBytes("UTF-8"));
        
        outputStream.close();
      }
      catch (IOException localIOException) {}
    }
    catch (Throwable undeclared)
    {
      throw sneakyThrow(undeclared);
    }
  }
  
  /**
   * Returns true only when the cookie names a session attribute stored at login, the request comes
   * from the same remote address and the User-Agent matches; any exception gives false.
   */
  public static boolean isValidSession(String cookieName, HttpServletRequest request)
  {
    try
    {
      String sessionId;
      if ((sessionId = AIFunction.getCookie(cookieName, false, request)) == null) {
        return false;
      }
      String[] info;
      // The cookie value is the attribute name that login chose; a missing attribute or a missing
      // cookie both give false.
      if ((info = (String[])request.getSession().getAttribute(sessionId)) == null) {
        return false;
      }
      if (!request.getRemoteAddr().equals(info[0])) {
        return false;
      }
      String userAgent;
      if ((userAgent = request.getHeader("User-Agent")) == null) {
        // A request without a User-Agent passes only if the login request had none either.
        return info[1] == null;
      }
      return userAgent.equals(info[1]);
    }
    catch (Exception ex) {}
    
    return false;
  }
  
  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked and erased, so nothing is checked at run time and the throwable
    // leaves as is; the RuntimeException return type lets callers write throw sneakyThrow(x).
    throw (T)thrown;
  }
}
