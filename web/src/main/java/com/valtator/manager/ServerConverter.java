/*
 * Has a remote conversion server turn the rendered report into a document, then relays the result
 * to the client. convert renders the report XML, URL-encodes it and POSTs it as a form to one of
 * several endpoints on the configured server. It then copies the server's reply into the servlet
 * response with a suitable Content-Disposition, or writes an error message. It returns null on
 * every path, so the result reaches the client only through the response. readAll buffers the
 * whole server reply in memory before it is written.
 */
package com.valtator.manager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class ServerConverter
{
	private AIScriptManager scriptManager;
	private AIStyleInfo styleInfo;
	private AIBandInfo bandInfo;
	private AIreqres request;
	private Logger logger;

	public ServerConverter( AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo, AIreqres request )
	{
		this.scriptManager = scriptManager;
		this.styleInfo = styleInfo;
		this.bandInfo = bandInfo;
		this.request = request;
		this.logger = this.request.getLogger();
	}

	public String convert( HttpServletResponse response, String type )
	{
		try
		{
			ReportXmlWriter report = new ReportXmlWriter(this.scriptManager, this.styleInfo, this.bandInfo, this.request);
			String xmlBody = report.render();
			try
			{
				xmlBody = URLEncoder.encode(xmlBody, "utf-8");
				String serverip = AIScriptManager.aiProps.getProperties("converterServerIp");
				// Without a configured server, nothing is written to the response.
				if( serverip == null )
				{
					return null;
				}
				Random rn = new Random();
				int rnd = rn.nextInt(5);
				String rnd_str = String.format("%d", rnd);
				String url = new StringBuilder().append( "http://" ).append( serverip ).append( "/aiconverter" ).append( rnd_str ).toString();
				if( type.indexOf( "PRINT" ) != -1 )
				{
					url = url.replace( "aiconverter", "aiprinter" );
				}
				HttpURLConnection urlConn = (HttpURLConnection)new URL( url ).openConnection();
				urlConn.setRequestMethod( "POST" );
				urlConn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=utf-8" );
				// The client's user-agent is forwarded to the conversion server.
				urlConn.setRequestProperty( "user-agent", this.request.getRequest().getHeader( "user-agent" ) );
				urlConn.setUseCaches( false );
				urlConn.setDoOutput( true );
				urlConn.setDoInput( true );
				String[] reqsplit = this.request.getRequest().getServletPath().split("/");
				PrintWriter output = new PrintWriter( new OutputStreamWriter( urlConn.getOutputStream(), "utf-8" ) );
				// Only AR5 is URL-encoded. TYPE and the calling page name, which is the last
				// servlet path segment, are sent as they are.
				output.write( new StringBuilder().append( "TYPE=" ).append( type ).append( "&AR5=" ).append( xmlBody ).append("&callJsp=" ).append(reqsplit[reqsplit.length-1]).toString() );
				output.flush();
				output.close();
				int responseCode;
				// Any status other than 200 is logged and answered with a fixed UTF-8 HTML error
				// text instead of the server's body.
				if( ( responseCode = urlConn.getResponseCode() ) != 200 )
				{
					this.logger.error( new StringBuilder().append( "#9010 url request responded with code[").append(responseCode).append("]").toString() );
					urlConn.getHeaderField("Content-Disposition");
					response.setContentType( "text/html; charset=UTF-8" );
					BufferedOutputStream outbuf = new BufferedOutputStream( response.getOutputStream() );
					outbuf.write( "#9010 변환서버에서 에라가 발생하였습니다...".getBytes("utf-8"));
					outbuf.flush();
					outbuf.close();
				}
				else
				{
					String saveName = request.getParam("hwpsavename");
					// When hwpsavename is the text "null" or the server replied with HTML, the
					// server's own Content-Disposition is used, except that HTML replies get no
					// such header at all.
					if( saveName.equals("null") || urlConn.getContentType().indexOf("text/html") != -1 )
					{
						String disposition = urlConn.getHeaderField("Content-Disposition");
						if( urlConn.getContentType().indexOf("text/html") == -1 )
						{
							response.setHeader( "Content-Disposition", disposition );
						}
					}
					else
					{
						String[] splitSaveName = saveName.split("/");
						// Only the last path segment of the requested name is used, with control
						// characters removed.
						String fileName = splitSaveName[splitSaveName.length-1].replaceAll("\\p{Cntrl}", "");
						String saveNameResult;
						if( this.request.getBrowser().indexOf("Firefox") != -1 )
						{
							// Firefox and Safari get the name's bytes in the platform charset
							// reread as Latin-1; other browsers get the name URL-encoded as UTF-8.
							saveNameResult = new StringBuilder().append("attachment; filename=").append( new String(fileName.getBytes(),"latin1")).toString();
						}
						else if( this.request.getBrowser().indexOf("Safari") != -1 )
						{
							saveNameResult = new StringBuilder().append("attachment; filename=").append( new String(fileName.getBytes(),"latin1")).toString();
						}
						else
						{
							saveNameResult = new StringBuilder().append("attachment; filename=").append( URLEncoder.encode(fileName,"utf-8")).toString();
						}
						String type_extension_org = ".hwp";
						if( "SERVERJUNGUM".equals(type) )
						{
							type_extension_org = ".gul";
						}
						else if( "SERVERHWP".equals(type) )
						{
							type_extension_org = ".hwp";
						}
						else if( "SERVERWORD".equals(type) )
						{
							type_extension_org = ".doc";
						}
						else if( "SERVERPDF".equals(type) )
						{
							type_extension_org = ".pdf";
						}
						else if( "SERVEREXCEL".equals(type) )
						{
							type_extension_org = ".xls";
						}
						else if( "SERVERTIFF".equals(type) )
						{
							type_extension_org = ".tif";
						}
						else if( "SERVERPOWERPOINT".equals(type) )
						{
							type_extension_org = ".ppt";
						}
						// The header is built with .hwp, and every .hwp in it is replaced by the
						// type's extension, so report.hwp with SERVERPDF becomes report.pdf. An
						// unrecognised type keeps .hwp, and a name without .hwp keeps its own
						// ending.
						saveNameResult = saveNameResult.replace(".hwp", type_extension_org );
						if( this.request.getBrowser().indexOf("Firefox") == -1 && this.request.getBrowser().indexOf("Safari") == -1 )
						{
							// URLEncoder turns spaces into '+', so they are restored here for the
							// URL-encoded browsers; the Latin-1 names never went through it.
							saveNameResult = saveNameResult.replaceAll( "\\+", " " );
						}
						request.getResponse().setHeader( "Content-Disposition", saveNameResult );
					}
					response.setContentType(urlConn.getContentType());
					// Set only on the success path; the error paths leave this cookie unset.
					response.setHeader( "Set-Cookie","fileDownloadToken=success; Path=/" );
					BufferedOutputStream outbuf = new BufferedOutputStream( response.getOutputStream() );
					InputStream urlIn = urlConn.getInputStream();
					try
					{
						// The whole reply is read into memory before writing, and the server
						// stream is closed even if reading fails.
						outbuf.write( readAll( urlIn ) );
					}
					finally
					{
						urlIn.close();
					}
					outbuf.flush();
					outbuf.close();
				}
			}
			catch( Exception ex )
			{
				// Any exception in the exchange, such as a refused connection or an unsupported
				// encoding, is logged and answered with a fixed error text.
				this.logger.error( new StringBuilder().append( "#9020 ").append( ex ).toString() );
				response.setContentType( "text/html; charset=UTF-8" );
				BufferedOutputStream outbuf = new BufferedOutputStream( response.getOutputStream() );
				outbuf.write( "#9020 converter Server not active...\r\n관리자에게 문의바랍니다...".getBytes("utf-8"));
				outbuf.flush();
				outbuf.close();
			}
			return null;
		}
		catch( Throwable t )
		{
			throw sneakyThrow( t );
		}
	}

	/**
	 * Reads until end of stream. If an IOException occurs, it is logged and rethrown.
	 */
	private byte[] readAll(InputStream uin){
		ByteArrayOutputStream bao = new ByteArrayOutputStream(1024);
		final int BUFSIZE = 512;
		byte[] buf = new byte[BUFSIZE];
		int cnt=0;
		// Buffered at the same 512-byte size as the read chunks. The stream is not closed here;
		// the caller closes the underlying stream.
		BufferedInputStream in = new BufferedInputStream(uin,BUFSIZE);
		try{
			while(( cnt = in.read(buf,0,BUFSIZE)) != -1 )
				bao.write(buf,0,cnt);
		}catch(IOException e ){
			this.logger.error( new StringBuilder().append( "#9130 " ).append( e ).toString() );
			throw sneakyThrow( e );
		}
		return bao.toByteArray();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T)thrown;
	}
}
