/*
 * Renders one chart as a PNG and returns it in the form the caller asks for: an HTML img tag, a
 * file path, a context URL or a Base64 string. If a JFreeChart is cached in the style attributes
 * under the chart key, it is reused. Otherwise the encoded chart is Base64-decoded and gunzipped
 * into chart properties, its data and pixel size are set, and the chart module class it names is
 * loaded by reflection to build the chart. Sizes are given in points and scaled by 96/72 to
 * pixels. Except for BASE64_STREAM, the image is written to a randomly named file under the image
 * path, and the encrypted file path becomes the nameTag query parameter of the URL.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;

import com.valtator.aichart.AIChartModule;
import com.valtator.aichart.AIChartProperties;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public final class GenericChartImage
{
	/**
	 * Position and size in points: left and top go into the img style with a pt unit, and width
	 * and height are scaled by 96/72 to the pixel size of the image.
	 */
	private int                  	left;
	private int                  	top;
	private int                  	width;
	private int                  	height;
	/**
	 * Tab-separated chart data passed to setData; render replaces it with the transposed form when
	 * the style asks for X/Y interchange.
	 */
	private String             		chartXml;
	/**
	 * Base64 text of gzip-compressed chart properties; line feeds are removed before decoding.
	 */
	private String                 	encodedChart;
	private Logger					logger	= null;
	private AIObjectStyle 			objectStyle;
	private AIStyleInfo				styleInfo;
	/**
	 * Key under which a ready-made JFreeChart may be stored in styleInfo.attributes.
	 */
	private String 					chartKey;
	
	/**
	 * The request is used only to take its logger; the other arguments are stored as given.
	 */
	public GenericChartImage( int left, int top, int width, int height, String chartXml,
			String encodedChart, AIreqres req, AIObjectStyle objectStyle, AIStyleInfo styleInfo, String chartKey )
	{
		this.left				= left;
		this.top				= top;
		this.width				= width;
		this.height				= height;
		this.chartXml           = chartXml;
		this.encodedChart       = encodedChart;
		this.logger				= req.getLogger();
		this.objectStyle		= objectStyle;
		this.styleInfo			= styleInfo;
		this.chartKey			= chartKey;
	}

	@SneakyThrows
	public final String render( String type )
	{
		BufferedImage image = null;

		// 이미 생성된 차트가 있으면 그대로 사용한다.
		Object obj = styleInfo.attributes.get( chartKey );
		if( obj != null )
		{
			// The cached value must be a JFreeChart, or the cast throws. Integer division
			// truncates the size: a width of 100 pt gives 9600 / 72 = 133 px.
			JFreeChart chart = (JFreeChart) obj;
			image = chart.createBufferedImage( (width * 96) / 72, 
											   (height * 96) / 72 );
		}
		else
		{
			/////////////////////////////////////////////////////////////////
			// "ChartProperties"를 AIChartProperties에 저장한다.
			InputStream compressedStream;
			try
			{
				// Stripping line feeds lets wrapped Base64 text decode as one block.
				byte [] data = encodedChart.replaceAll("\n", "").getBytes();
				data = Base64.decode(data);

				compressedStream = new ByteArrayInputStream(data);
			}
			catch (Exception e)
			{
				// #1010 차트 디코딩 작업에 실패하였습니다.
				logger.error( "AIChart " + "#1010 " + e );
				throw new Exception( e );
			}
			
			// A gzip failure inside decompress is only logged, so this stream can hold an empty or
			// partial result.
			ByteArrayInputStream propertiesStream = new ByteArrayInputStream(decompress(compressedStream));

			if( objectStyle != null )
			{
				// Transposition needs a non-null style with the interchange flag set, and it runs
				// before setData so the chart receives the swapped table.
				if( objectStyle.chartXyInterChange )  this.chartXml = transposeChartData( chartXml );
			}
			AIChartProperties chartProperties = new AIChartProperties(propertiesStream);

			// 차트 테마 속성을 설정한다.
			chartProperties.setProperties();

			// 차트 데이터를 설정한다.
			chartProperties.setData(chartXml);
			// The width and height nodes are replaced with the pixel size, the same size the image
			// is rendered at below.
			chartProperties.getRootNode().getChild("BaseChartProperties").getChild("width").removeContent();
			chartProperties.getRootNode().getChild("BaseChartProperties").getChild("width").addContent(Integer.toString((width * 96) / 72));
			chartProperties.getRootNode().getChild("BaseChartProperties").getChild("height").removeContent();
			chartProperties.getRootNode().getChild("BaseChartProperties").getChild("height").addContent(Integer.toString((height * 96) / 72));
			com.valtator.aichart.AIContext context = com.valtator.aichart.AIContext.getInstance();
			// The properties are stored on the instance from AIContext.getInstance() before the
			// module class is loaded and asked to create the chart.
			context.setChartProperties( chartProperties );
			
			// 차트 서브 클래스 이름
			String subClsNM = chartProperties.getRootNode().getChild("ChartClass").getValue();
		
			// 화면에 차트를 생성한다.
			AIChartModule module = null;
			Class cls = null;
			try
			{
				// ChartClass names a class in com.valtator.aichart. The failures below are logged,
				// and render then fails because image stays null.
				cls = getClass().getClassLoader().loadClass( "com.valtator.aichart." + subClsNM );
				// newInstance needs an accessible no-argument constructor, and a class that does
				// not implement AIChartModule fails the cast into the generic catch below.
				module = (AIChartModule)cls.newInstance();
			
				// CreateChart()를 호출하여 JFreeChart생성한다.
				JFreeChart chart = module.createChart( 0 );
			
				// JFreeChart의 속성값을 세팅한다.
				module.setChartproperties( chart );
				image = chart.createBufferedImage((width * 96) / 72, (height * 96) / 72);
			}
			catch (ClassNotFoundException e)
			{
				// #1010 Class not Found
				logger.error( "#1010 " + e );
			}
			catch(InstantiationException e)
			{
				// #1020 Instantiation Exception
				logger.error( "#1020 " + e );
			}
			catch(IllegalAccessException e)
			{
				// #1030 IllegalAccessException Exception 
				logger.error( "#1030 " + e );
			}
			catch(Exception e)
			{
				// #1040  : 작업 진행중 오류 발생  
				logger.error( "#1040 " + e);
			}
		}
		
		// Reached when any reflective step failed, since those catches only log.
		if( image == null )  throw new Exception( "#1040 chart image was not created" );

		// Create unique path for the chart file
		String physicalTempPath = generateFileName();

		//////////////////////////////////////////////////////////////////////////
		StringBuffer buffer = new StringBuffer();
		
		// Each call gets a fresh random name. It is joined to the image path without adding a
		// separator.
		String physicalFile = AIScriptManager.aiURL.getImagePath() + physicalTempPath;
		// Only the encrypted form of the path appears in the URL.
		String encrypted = AICipherAES128.encrypt(physicalFile);
		
		StringBuffer contextUrl = new StringBuffer();
		
		contextUrl.append(AIScriptManager.aiURL.getFlashCallTag());
		// A call tag without a query gets ?nameTag=..., while one that already contains ? gets
		// &nameTag=....
		if(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1)
			contextUrl.append("&nameTag=");
		else
			contextUrl.append("?nameTag=");
		contextUrl.append(encrypted);
		
		
		// BASE64_STREAM으로 인코딩
		if( type.equals("BASE64_STREAM") )
		{
			// The URL is built even for this branch, but only the encoded PNG bytes are returned.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			
			byte[] imgdata = null;

			ImageIO.write(image, "png", byteArrayOutputStream);
			imgdata = Base64.encode(byteArrayOutputStream.toByteArray());
			// Base64 output is ASCII, so reading it as UTF-8 gives the same characters.
			return new String(imgdata,"UTF-8");				
		}
		else
		{
			if(logger.isDebugEnabled()) logger.debug( "AIChart " + "@3310 " + physicalFile );
			///////////////////////////////////////
			// 이미지를 저장한다.
			File outputfile = new File( physicalFile );
			try
			{
				ImageIO.write(image, "png", outputfile);
			}
			catch (Exception e )
			{
				logger.error( "#1050 " + e );
				throw new Exception( e );
			}			
		}

		// PATH and ContextUrl return after the file is written, so the file exists for the caller.
		if( type.equals("PATH") )  return physicalFile;
		else if ( type.equals("ContextUrl"))   return contextUrl.toString();
					
		// Default result: an absolutely positioned img tag at left and top in points, at z-index
		// 20, with a blank alt text.
		buffer.append("<img src=\"");
		buffer.append( contextUrl.toString() );
		buffer.append("\"");
		buffer.append(" alt=\" \"");
		buffer.append(" style=\"position:absolute;left:");
		buffer.append(left);
		buffer.append("pt;top:");
		buffer.append(top);
		buffer.append("pt;");
		buffer.append("z-index:" + 20 );
		buffer.append("\" />\r\n");

		return buffer.toString();
	}
	
	// X & Y 교환에 따른 탭 구분 데이터 변환
	private static String transposeChartData( String chartData )
	{
		// Swaps the rows and columns of a tab-separated table whose first line holds column titles
		// after a leading cell and whose later lines each hold a row label and then numbers.
		// Example: lines x\ta\tb, 1\t2\t3 and 4\t5\t6 become \t1\t4, \t2.0\t5.0 and \t3.0\t6.0,
		// each ending in CRLF. The column titles are not written to the output.
		List<Object> columnData = new ArrayList<Object>();
		List<Object> rowData = new ArrayList<Object>();
		List<Object> columnTitleData = new ArrayList<Object>();
		
		String[] rowStrSplit = null;
		if (chartData.indexOf( "\r\n\r\n" )!=-1)
			rowStrSplit = chartData.replaceAll("\r\n\r\n", "").split("\n");
		else
			rowStrSplit = chartData.split("\n");
		String[] title = rowStrSplit[0].split("\t");
		
		// 행과 열 데이터를 분리 처리 
		for ( int i=1; i<title.length; i++) // 열타이틀 데이터 처리
			columnTitleData.add(title[i]);
	
		for (int i=1; i<title.length; i++ )
		{
			columnData.add(new ArrayList<Double>());
			
			for (int j=0; j<rowStrSplit.length; j++)
			{
				if (j!=0) // 열타이틀 데이터 제외
				{
					String colStr[] = rowStrSplit[j].split("\t");
					
					// Row labels are collected once, during the pass for the first column.
					if( i==1 ) rowData.add( colStr[0] );
					
					for (int k=1; k<colStr.length; k++)
					{
						if( k==i )
						{
							// A non-numeric cell throws NumberFormatException, which escapes
							// render because the call is outside any try.
							double data =  Double.valueOf(colStr[k]);
							((ArrayList<Double>) columnData.get(i-1)).add(data);	
						}
					}
				}
			}
		}		
		
		StringBuffer datasb = new StringBuffer();
		datasb.append("\t");
		for(int i=0; i<rowData.size(); i++ )
		{
			// Labels are tab-separated, and the last one ends the header line with CRLF.
			if( i!= rowData.size()-1 )
			{
				datasb.append(rowData.get(i));
				datasb.append("\t");
			}
			else{
				datasb.append(rowData.get(i));
				datasb.append("\r\n");
			}
		}
		
		for(int i=0; i<columnData.size(); i++ )
		{
			ArrayList<Double> col = (ArrayList<Double>) columnData.get(i);
			// Each transposed line begins with an empty title cell.
			datasb.append("\t"); // title
	
			for(int j=0; j<col.size(); j++ )
			{
				if( j!= col.size()-1 )
				{
					datasb.append(col.get(j));
					datasb.append("\t");
				}
				else{
					datasb.append(col.get(j));
					datasb.append("\r\n");
				}	
			}
		}
		
		return datasb.toString();
	}
	
	// Generate unique temp path
	private String generateFileName()
	{
		// The name is AIChart, a random int (which may be negative), a hyphen, a yyMMddhhmmssSSS
		// timestamp on the 12-hour clock, and .png.
		Random random = new Random(); 
		int number = random.nextInt();
		String numberWithLeadingZeroes = String.format("%d",number);
		
		StringBuilder builder = new StringBuilder("AIChart");
		builder.append(numberWithLeadingZeroes).append("-");
		String dateFormat = "yyMMddhhmmssSSS";
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		builder.append(sdf.format(cal.getTime()));
		builder.append(".png");
		return builder.toString();
	}
	
	/**
	 * Reads the whole gzip stream into memory. On IOException it logs #2010 and returns whatever
	 * was read so far, which may be empty.
	 */
	private byte []  decompress( InputStream compressedStream )
	{
		String workFile = generateFileName();
		workFile = workFile.replace("png", "xml");
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try ( GZIPInputStream gz = new GZIPInputStream( compressedStream ) )
		{
			
			byte[] buffer = new byte[1024];
			int len;
			
			// Reads at most 512 bytes per call into the buffer, until the stream reports -1.
			while( (len = gz.read(buffer, 0, 512)) != -1 )
			{
				baos.write(buffer, 0, len);
			}
		}
		catch (IOException e)
		{
			// #2010 압축 해제 오류
			logger.error( "#2010 " + e );
		}		
		
		return baos.toByteArray();
	}
}
