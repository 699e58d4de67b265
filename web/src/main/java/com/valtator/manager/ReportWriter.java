/*
 * Produces the chart images of a report and returns their locations to the browser as a JSON
 * array. writeCharts walks every page, building its tables when the report store type is 0. It
 * sends each table's draw objects to renderObject in z-order. renderObject acts only on type 6
 * objects: it writes the embedded Base64 image to a file or has a chart renderer produce one, then
 * appends the path to chartPaths. Once all pages are done, each path is encrypted with
 * AICipherAES128 and printed, wrapped in a JSONP callback for cross-domain requests.
 */
package com.valtator.manager;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.TreeMap;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

public final class ReportWriter
{
	private AIScriptManager scriptManager;
	private AIStyleInfo styleInfo;
	private AIBandInfo bandInfo;
	private AIreqres request;
	private Logger logger;
	/**
	 * Filled by renderObject in drawing order and read by writeCharts to build the response.
	 * Nothing in this class clears it, so a second writeCharts call would repeat earlier paths.
	 */
	private List<String> chartPaths;

	public ReportWriter( AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo, AIreqres request )
	{
		this.scriptManager = scriptManager;
		this.styleInfo = styleInfo;
		this.bandInfo = bandInfo;
		this.request = request;
		this.logger = this.request.getLogger();
		this.chartPaths = new ArrayList<String>();
	}

	public final void writeCharts( JspWriter out ) {
		try {
			AITable aitable;
			int pageSize = this.scriptManager.getPageSize();
			for( int i = 0; i < pageSize; i++ ) {
				// Pages are requested 1-based.
				AIPage page = this.scriptManager.getPage( i + 1 );
				if( this.scriptManager.getReportStoreType() == 0 ) {
					// Tables are built only for pages that have objects; pages of other store
					// types are used as they are.
					if( this.scriptManager.getReportStoreType() == 0 && page.objects.isEmpty() == false ) {
						page.CreateTable(this.styleInfo, this.bandInfo, pageSize, false);
					}
				}
				ListIterator<AITable> it = page.getTableIterator();
				while( it.hasNext() ) {
					aitable = it.next();
					List<AIDrawObj> drawObjects;
					if( aitable instanceof CrossTable2 ) {
						drawObjects = ((CrossTable2)aitable).drawObjects;
					}
					else {
						drawObjects = ((AITableGrid)aitable).drawObjects;
					}
					// Two maps separate negative from non-negative z-indexes, so all negative ones
					// render first. Keys are zero-padded to five digits so string order matches
					// numeric order, and the running list index breaks ties in list order. For
					// example, z 2 at index 1 gives 00002@00001, which sorts before z 10 at index
					// 2 (00010@00002).
					TreeMap<String,AIDrawObj> tm_more_less = new TreeMap<String,AIDrawObj>();
					TreeMap<String,AIDrawObj> tm_less_zero = new TreeMap<String,AIDrawObj>();
					int arraylistindex = 0;
					Iterator<AIDrawObj> it_draw = drawObjects.listIterator();
					while( it_draw.hasNext() ) {
						AIDrawObj obj = it_draw.next();
						arraylistindex++;
						int style_index = obj.style;
						AIObjectStyle objectStyle = this.styleInfo.getObjectStyle( style_index );
						int z_index = AIFunction.atoi( objectStyle.imageZIndex );
						if( z_index < 0 ) {
							// Negative values are offset by 99999 to stay non-negative in the
							// padded key. z -5 becomes 99994 and z -1 becomes 99998, so -5 still
							// draws first.
							tm_less_zero.put( String.format("%05d@%05d",z_index+99999,arraylistindex), obj );
						}
						else {
							tm_more_less.put( String.format("%05d@%05d",z_index, arraylistindex), obj );
						}
					}
					String key;
					Iterator<String> iio = tm_less_zero.keySet().iterator();
					while( iio.hasNext() ) {
						key = iio.next();
						this.renderObject( tm_less_zero.get(key) );
					}
					iio = tm_more_less.keySet().iterator();
					while( iio.hasNext() ) {
						key = iio.next();
						this.renderObject( tm_more_less.get(key) );
					}
				}
				// Closed only after all of its tables have been rendered.
				page.close();
			}
			StringBuilder json = new StringBuilder();
			json.append("[");
			// Each path becomes a {"chart":"<encrypted>"} object, separated by commas; two paths
			// give two objects, and none gives [].
			for(int i=0; i<this.chartPaths.size(); i++) {
				String path = this.chartPaths.get(i);
				path = AICipherAES128.encrypt( path );
				json.append(String.format("{\"chart\":\"%s\"}", path));
				if(!(i==this.chartPaths.size()-1))
					json.append(",");
			}
			json.append("]");
			if( this.request.crossDomain ) {
				String callback = this.request.getRequest().getParameter("callback");
				// keep only characters valid in a JavaScript function name
				if( callback != null ) {
					callback = callback.replaceAll("[^\\w.$]", "");
				}
				String sessionid = this.request.getRequest().getSession().getId();
				// The session cookie is rewritten with secure and HttpOnly only when the response
				// already carries a Set-Cookie header; otherwise no cookie is added.
				if( this.request.getResponse().containsHeader("SET-COOKIE") ) {
					this.request.getResponse().setHeader("SET-COOKIE","JSESSIONID="+sessionid+";secure;HttpOnly" );
				}
				// A missing or fully stripped callback yields bare JSON; otherwise the output is
				// callback(json).
				if( callback == null || callback.isEmpty() )
					out.print( json.toString() );
				else
					out.print( String.format("%s(%s)", callback, json.toString()) );
			}
			else
				out.print( json.toString() );
		}
		catch( Throwable t ) {
			throw sneakyThrow( t );
		}
	}

	private void renderObject( AIDrawObj obj )
	{
		try
		{
			AIObjectStyle objectStyle = this.styleInfo.getObjectStyle( obj.style );
			// Hidden styles, and any object type other than 6, produce nothing and add no path.
			if( objectStyle.show == false )
			{
				return;
			}
			int x = obj.getLeft();
			int y = obj.getTop();
			int type = obj.getType();
			if( type == 6 )
			{
				String index = objectStyle.binData;
				AIBinData data = this.styleInfo.getBinData( index );
				String value = obj.getText();
				// Without bin data the chart cannot be drawn, and no path is recorded.
				if( data == null )
				{
					return;
				}
				String chartEngine;
				// The bin data type picks the renderer: 2 or 6 pick one, 7 picks another, and
				// anything else falls back to the generic one.
				if( data.type == 2 || data.type == 6 )
				{
					chartEngine = "JFreeChart";
				}
				else if( data.type == 7 )
				{
					chartEngine = "ChartDirector";
				}
				else
				{
					chartEngine = "AIChart";
				}
				// When a report file is set, obj.value holds the image itself as Base64 text. It
				// is decoded and written to a new PNG in the image directory instead of being
				// rendered.
				if( this.scriptManager.reportFile != null )
				{
					byte[] decoded = Base64.decode( ( (String)obj.value ).getBytes( "UTF-8" ) );
					Random rnd = new Random();
					int rndValue = rnd.nextInt();
					String rndValueStr = String.format( "%d", rndValue );
					String imageTimeFormat = "yyMMddhhmmssSSS";
					SimpleDateFormat sdf = new SimpleDateFormat( imageTimeFormat );
					Calendar calNow = Calendar.getInstance();
					// The name combines a random int, which may be negative, with the current time
					// to the millisecond. It is appended directly to the image path, so that path
					// must end with a separator.
					String imagename = new StringBuilder().append( "chart" ).append( rndValueStr ).append( "-" ).append( sdf.format( calNow.getTime() ) ).append( ".png" ).toString();
					String targetPath = AIScriptManager.aiURL.getImagePath();
					targetPath = new StringBuilder().append( targetPath ).append( imagename ).toString();
					FileOutputStream out;
					try
					{
						out = new FileOutputStream( targetPath );
						try
						{
							out.write( decoded );
						}
						finally
						{
							out.close();
						}
					}
					catch( Exception ex )
					{
						// A failed write is only logged; the path is still added below.
						this.logger.error( new StringBuilder().append( "#1050 " ).append( ex ).toString() );
					}
					this.chartPaths.add( targetPath );
					return;
				}
				if( chartEngine.indexOf( "JFreeChart" ) != -1 )
				{
					JFreeChartImage chartImage = new JFreeChartImage( x, y, obj.width, obj.height, value, data.data, this.request, objectStyle, this.styleInfo, obj.getName() );
					// In PATH mode render returns the location of the generated image, which
					// becomes the recorded path.
					value = chartImage.render( "PATH" );
				}
				else if( chartEngine.indexOf( "ChartDirector" ) != -1)
				{
					ChartDirectorImage chartImage = new ChartDirectorImage( x, y, obj.width, obj.height, value, data.data, this.request, objectStyle, this.styleInfo, obj.getName() );
					value = chartImage.render( "PATH" );
				}
				else
				{
					GenericChartImage chartImage = new GenericChartImage( x, y, obj.width, obj.height, value, data.data, this.request, objectStyle, this.styleInfo,obj.getName() );
					value = chartImage.render( "PATH" );
				}
				this.chartPaths.add( value );
			}
		}
		catch( Throwable t )
		{
			throw sneakyThrow( t );
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T)thrown;
	}
}
