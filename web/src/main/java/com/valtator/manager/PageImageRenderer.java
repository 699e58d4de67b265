/*
 * Renders a list of report pages into PNG files, one file per page, and collects for each file a
 * request URL in imageTags. writeImages has each AIPage build its tables and then calls
 * renderImages, which creates a fresh white BufferedImage and Graphics2D in fields that drawTable,
 * drawObject, drawText and the border helpers all paint on, so drawing is only valid between that
 * allocation and the file write. drawTable sorts a table's draw objects by z-index around its grid
 * cells, and drawObject paints one shape, image, barcode or chart and then its text. Layout values
 * are multiplied by 1.3 before they are painted.
 */
package com.valtator.manager;

import ai.com.lowagie.text.pdf.BaseFont;
import ai.com.lowagie.text.pdf.DefaultFontMapper;
import ai.com.lowagie.text.pdf.DefaultFontMapper.BaseFontParameters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.AttributedString;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * 페이지를 PNG 이미지로 렌더링하여 파일로 저장하고, 각 이미지에 접근하기 위한 태그를 모은다.
 */
public final class PageImageRenderer {
        
	/**
	 * Pages in the order writeImages renders them, and so the order of the entries added to
	 * imageTags.
	 */
	private List<AIPage> pages = null;
	private AIStyleInfo styleInfo = null;
	private AIBandInfo bandInfo = null;		
	/**
	 * Canvas of the page currently being rendered; renderImages replaces it for each page and sets
	 * it to null once the PNG is written.
	 */
	private BufferedImage pageImage = null;
	/**
	 * Graphics of pageImage; every drawing helper paints through this field, so it must be set by
	 * renderImages before any of them runs.
	 */
	private Graphics2D g2d = null;
	private RenderingHints hints = null;
	private DefaultFontMapper fontMapper = new DefaultFontMapper();   
	private BaseFontParameters fontParam = null;
	/**
	 * Overwritten by renderImages from the page's paper size before any drawing, so this initial
	 * value is not what sizes the image.
	 */
	private int pageHeight = 842;
	private int pageWidth = 0;					
	private AIreqres reqres = null;	
	private Logger logger = null;	
	/**
	 * Read once when the renderer is built; drawText falls back to this face when fontMapper has
	 * no parameters for the face the character shape asks for.
	 */
	private String defaultFontName = AIScriptManager.aiProps.getProperties("defaultFont") == null ? "굴림체"
			: AIScriptManager.aiProps.getProperties("defaultFont"); // the font of text whose own font is not installed
	/**
	 * Reset to false for each page in renderImages; drawTable sets it when it holds back the
	 * AI_WATERMARK1 object so that renderImages draws it last.
	 */
	private boolean setWaterMark = false;
	/**
	 * Set for each page from inPage.manager.reportFile; while true, drawObject paints chart (6)
	 * and barcode (7) objects from the Base64 image held in their text instead of generating them.
	 */
	private boolean storedImages = false; // pages read from a report file, which keeps charts and barcodes as their image
	/**
	 * Image cache keyed by the resolved image URL; it lives as long as the renderer, so an image
	 * loaded on one page is reused on later pages.
	 */
	private Map<String, BufferedImage> imageMap =null;	
	
	/**
	 * One entry per rendered page, appended in page order by renderImages; callers read it after
	 * writeImages returns.
	 */
	public Vector<String> imageTags = new Vector<String>();
	
	/**
	 * Only stores references; reqres must be non-null because its logger is fetched here, and the
	 * field's own DefaultFontMapper is replaced by the shared AIScriptManager.fontMapper.
	 */
	public PageImageRenderer(List<AIPage> inPages,
			AIStyleInfo inStyleInfo,
			AIBandInfo inBandInfo,
			AIreqres  inReqres){		
		pages = inPages;
		styleInfo = inStyleInfo;
		bandInfo = inBandInfo;
		reqres = inReqres;
		logger = reqres.getLogger();
		fontMapper = AIScriptManager.fontMapper;
		imageMap = new HashMap<String, BufferedImage>();
	}
	
	/**
	 * With an empty page list no file is written and imageTags stays unchanged; an IOException
	 * from writing one page stops the loop, so later pages get no image.
	 */
	public final void writeImages()
			throws IOException{
		
		// 1. 페이지 별로 진행
		int pageNo = pages.size();
		for (int pNo =0 ; pNo < pageNo; pNo++)
		{
			// CreateTable receives the total page count (pageNo), not the index pNo, and must run
			// before renderImages because drawTable reads the tables it builds.
			AIPage aiPage = pages.get(pNo);
			//페이지 테이블 정보(CrossTable2,AITableGrid 객체) 생성
			aiPage.CreateTable(styleInfo,  bandInfo, pageNo,  false);		
			
			//페이지 테이블 정보 리스트로부터 이미지 렌더링
			renderImages(aiPage);    
		}						
	}

	/**
	 * Sizes a new canvas from the page's paper, paints all tables onto it, draws a held-back
	 * watermark last, writes the PNG and appends the URL that refers to it.
	 */
	private final void renderImages(AIPage inPage) throws IOException
	{
		AIPaperInfo paperInfo = styleInfo.getPaperInfo(inPage.getPaperInfo());
		// Paper size in points times 1.3, rounded; for example a height of 842 gives round(1094.6)
		// = 1095 pixels.
		pageHeight	= (int) Math.round(paperInfo.getHeight(AIPaperInfo.MM_POINT, true)* 1.3);
		pageWidth = (int) Math.round(paperInfo.getWidth(AIPaperInfo.MM_POINT, true)*1.3);	
		Hashtable<RenderingHints.Key,Object> tempHash = new Hashtable<RenderingHints.Key,Object>();
		tempHash.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		tempHash.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints = new RenderingHints(tempHash);							        
        // TYPE_INT_RGB has no alpha, so the white fill below is the background of every area no
        // object paints.
        pageImage = new BufferedImage( pageWidth,  pageHeight, BufferedImage.TYPE_INT_RGB);
        g2d = pageImage.createGraphics();
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0,   pageWidth,  pageHeight );
        g2d.addRenderingHints(hints);	        
        g2d.getStroke();
        g2d.getFontRenderContext();                      
        	
		setWaterMark = false;
		// Decided per page, since each page may come from a different manager.
		storedImages = inPage.manager.reportFile != null;

		// 2. 대표타입 그리기
		ListIterator ePos = inPage.getTableIterator();
		// Tables are painted in iterator order, so a later table covers an earlier one where they
		// overlap.
		while (ePos.hasNext())
		{		
			drawTable((AITable)ePos.next());			
		}

		// Second pass for the watermark: it scans the tables again for the first type-9 object
		// named AI_WATERMARK1 whose style's imageZIndex is "99" and draws it on top of everything;
		// the break only leaves the inner loop, and findWatermark stops the outer one.
		if (setWaterMark)
		{
			// 워터마크 그리기 구현(모든 다른 제어객체보다 제일 나중에 그려진다.)
			boolean findWatermark = false;						
			ePos = inPage.getTableIterator();						
			while (ePos.hasNext() && (findWatermark == false))
			{
				AITable tempTable= (AITable)ePos.next(); 
				List drawObject = (tempTable instanceof CrossTable2) ? ((CrossTable2)tempTable).drawObjects
						: ((AITableGrid)tempTable).drawObjects;
				ListIterator lPos = drawObject.listIterator();

				while (lPos.hasNext())
				{	
					AIDrawObj drawObj = (AIDrawObj) lPos.next();

					if (9 == drawObj.getType())
					{
						int styleIndex = drawObj.style;

						AIObjectStyle objectStyle = styleInfo.getObjectStyle(styleIndex);

						if (drawObj.getName().equals("AI_WATERMARK1") && objectStyle.imageZIndex.equals("99"))
						{
							drawObject(drawObj.getLeft(), drawObj.getTop(), drawObj.getWidth(), drawObj.getHeight(), drawObj);
							findWatermark = true;
							break;
						}
					}
				}
			}
		}

		//3. BufferedImage를 PNG 파일로 저장
		Random rand = new Random();
		// The random int may be negative; with seq = -42 the name becomes "AItoImage-42-" followed
		// by the 15-digit timestamp from the "yyMMddhhmmssSSS" pattern.
		int seq = rand.nextInt();
		String nameTag = "AItoImage"+String.format("%d", seq)+"-"+formatTimestamp("yyMMddhhmmssSSS");

		// When a filename parameter is present its last path segment replaces the "AItoImage"
		// prefix; for "a/b/report" the name starts with "report", then the seq and timestamp.
		if (reqres.getParameter("filename") != null){
			nameTag = fileNamePart(reqres.getParameterB("filename"));
			nameTag = nameTag+String.format("%d", seq)+"-"+formatTimestamp("yyMMddhhmmssSSS");
		}		

		// The image directory is joined by plain concatenation, so getImagePath must already end
		// with a path separator.
		nameTag = AIScriptManager.aiURL.getImagePath() +nameTag+".png";
		// The URL handed back carries the value returned by AICipherAES128.encrypt for the full
		// path, not the path itself.
		String enText = AICipherAES128.encrypt(nameTag);
		File imgFile= new File(nameTag);									
		ImageIO.write(pageImage,"png",imgFile);  //파일 쓰기(이미지 데이터 외부 전달)

		pageImage=null;			        
        String jspRes = null;
        // Chooses the separator by whether the call tag already has a query string; for a tag like
        // "x.jsp?a=1" the result is "x.jsp?a=1&nameTag=...", otherwise "x.jsp?nameTag=...".
        if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?")!=-1) {//1개 이상 파라미터
        	jspRes = AIScriptManager.aiURL.getFlashCallTag() + "&nameTag="+enText;
        } else {
        	jspRes = AIScriptManager.aiURL.getFlashCallTag()+ "?nameTag="+enText;
        }  
        
        //4. 이미지 url로 응답        		
		imageTags.add(jspRes);		
	}
	
	/**
	 * Paints one table in three layers: draw objects with negative z-index, then the grid cells,
	 * then the rest in ascending z-index, with the watermark held back for renderImages.
	 */
	@SuppressWarnings("unchecked")
	private void drawTable(AITable inTable)
	{
		List drawObject = null;
		List cells = null;
		List vertLine = null;
		List horiLine = null;

		// Any table that is not a CrossTable2 is cast to AITableGrid, so only these two kinds can
		// reach this method.
		if (inTable instanceof CrossTable2)
		{
			drawObject = ((CrossTable2)inTable).drawObjects;
			cells = ((CrossTable2)inTable).cells;
			vertLine = ((CrossTable2)inTable).xBounds;
			horiLine = ((CrossTable2)inTable).yBounds;
		}
		else
		{
			drawObject = ((AITableGrid)inTable).drawObjects;
			cells = ((AITableGrid)inTable).cells;
			vertLine = ((AITableGrid)inTable).columnEdges;
			horiLine = ((AITableGrid)inTable).rowEdges;
		}

		// TreeMap keys are zero-padded strings so that string order matches draw order; seq keeps
		// keys unique and keeps objects with the same z-index in list order.
		TreeMap aftTable = new TreeMap();
		TreeMap predTable = new TreeMap(); 

		int seq=0;

		// 테이블 drawObject를 predTable과 aftTable로 구분하여 담는다.

		ListIterator lPos = drawObject.listIterator();
		while (lPos.hasNext())
		{	
			AIDrawObj drawObj = (AIDrawObj) lPos.next();
			seq++;
			int styleIndex = drawObj.style;
			AIObjectStyle objectStyle = styleInfo.getObjectStyle(styleIndex);
			int zOrder = AIFunction.atoi(objectStyle.imageZIndex);

			if (zOrder < 0) {
				// Negative z-indexes are shifted by 99999 so more negative values sort first; for
				// zOrder -3 with seq 7 the key is "99996@00007", and -1 gives "99998@...", which
				// sorts after it.
				predTable.put(String.format("%05d@%05d",zOrder+99999,seq), drawObj);
			} else { //정렬과정에서 순서대로 정렬되게 하기 위해 negative데이터는 99999를 더한다.
				// For zOrder 2 and seq 4 the key is "00002@00004"; the string order equals numeric
				// order only while both numbers fit in five digits.
				aftTable.put(String.format("%05d@%05d",zOrder,seq), drawObj);
			}			
		}				

		// 테이블 이전 drawObject들을 그린다. 
		Iterator ePos = predTable.keySet().iterator();					
		while (ePos.hasNext())
		{
			AIDrawObj drawObj = (AIDrawObj) predTable.get(ePos.next());
			drawObject(drawObj.getLeft(), drawObj.getTop(), drawObj.getWidth(), drawObj.getHeight(), drawObj);		
		}

		// 테이블 객체를 그린다.
		int cols = vertLine.size()-1;
		int rows = horiLine.size()-1;						

		for (int i = 0; i < rows; i++)
		{
			List rowCell = (List)cells.get(i);
			for (int j = 0; j < cols; j++)
			{		
				// Null entries are skipped; a cell's size spans its colSpan and rowSpan
				// boundaries, so with xBounds [0, 50, 120, 200] a cell at j = 1 with colSpan 2
				// gets x = 50 and width 200 - 50 = 150.
				AICellObj cellObj = (AICellObj) rowCell.get(j);
				if (cellObj != null)
					drawObject(((Integer)vertLine.get(j)).intValue(), ((Integer)horiLine.get(i)).intValue(),
							((Integer)vertLine.get(j+cellObj.getColSpan())).intValue()-((Integer)vertLine.get(j)).intValue(), 
							((Integer)horiLine.get(i+cellObj.getRowSpan())).intValue()-((Integer)horiLine.get(i)).intValue(),
							cellObj);
			}
		}

		// 테이블 이후 drawObject들을 그린다. 
		ePos = aftTable.keySet().iterator();
		while (ePos.hasNext())
		{
			AIDrawObj drawObj = (AIDrawObj) aftTable.get(ePos.next());

			// The watermark is only flagged here, not drawn, so that renderImages can paint it
			// after every table on the page.
			if (9 == drawObj.getType())
			{
				int styleIndex = drawObj.style;

				AIObjectStyle objectStyle = styleInfo.getObjectStyle(styleIndex);

				if (drawObj.getName().equals("AI_WATERMARK1") && objectStyle.imageZIndex.equals("99"))
				{
					setWaterMark = true;
					continue;
				}
			}
			drawObject(drawObj.getLeft(), drawObj.getTop(), drawObj.getWidth(), drawObj.getHeight(), drawObj);
		}
	}
	

	@SneakyThrows
	private void drawObject(int x, int y, int w, int h, AIObject obj) {
		List<TextParagraph> textLineInfo = null;
		int objStyle = 0;
		if (obj instanceof AIDrawObj) {
			objStyle = ((AIDrawObj)obj).style;
			textLineInfo = ((AIDrawObj)obj).getTextLineInfo(styleInfo);			
		} else {
			objStyle = ((AICellObj)obj).style;
			textLineInfo = ((AICellObj)obj).getTextLineInfo(styleInfo);
		}
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(objStyle);
    	// A hidden style returns before anything is drawn, its text and image borders included.
    	if (!objectStyle.show)
    		return;		    	
    	
    	int objectType = objectStyle.type;    	
		// Layout units become pixels by the same 1.3 factor as the page size; x = 100 gives left =
		// 130.
		int left = (int)Math.round(x*1.3);
		int top =(int)Math.round(y*1.3);
		int width =(int)Math.round(w*1.3);
		int height =(int)Math.round(h*1.3);		
		    	
    	// 1. 객체타입별  도형 및 배경, 경계선 그리기
    	if ( objectType == 0 )		//셀
    	{
    		// A fillColor of -1 means no fill; otherwise the packed value is split into red, green
    		// and blue by AIFunction.
    		if (objectStyle.fillColor != -1){
    			Color c=new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor));
    			g2d.setPaint(c );				
    			Rectangle2D.Double rect = new Rectangle2D.Double(left, top, width, height);
    			g2d.fill(rect);
    		}

    		AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.leftBorder);
    		// A border shape of type 0 means that edge is not drawn.
    		if (borderShape.type != 0)
    		{
    			int font = objectStyle.fillColor;
    			applyBorderStroke(borderShape);
    			Line2D.Double line = new Line2D.Double(left, top +height,  left, top);
    			g2d.draw(line);
    		}

    		borderShape = styleInfo.getBorderShape(objectStyle.topBorder);
    		if (borderShape.type != 0)
    		{			
    			int font = objectStyle.fillColor;
    			applyBorderStroke(borderShape);			
    			Line2D.Double line = new Line2D.Double(left, top,  left + width, top);
    			g2d.draw(line);
    		}

    		borderShape = styleInfo.getBorderShape(objectStyle.rightBorder);
    		if (borderShape.type != 0)
    		{
    			int font = objectStyle.fillColor;
    			applyBorderStroke(borderShape);
    			Line2D.Double line = new Line2D.Double(left + width, top,  left + width, top + height);
    			g2d.draw(line);
    		}

    		borderShape = styleInfo.getBorderShape(objectStyle.bottomBorder);
    		if (borderShape.type != 0)
    		{	
    			int font = objectStyle.fillColor;
    			applyBorderStroke(borderShape);
    			Line2D.Double line = new Line2D.Double(left, top + height,  left + width, top + height);
    			g2d.draw(line);
    		}

    		borderShape = styleInfo.getBorderShape(objectStyle.slashBorder);
    		if (borderShape.type != 0)
    		{	
    			int font = objectStyle.fillColor;
    			applyBorderStroke(borderShape);			
    			// The slash border runs from the top-right to the bottom-left corner; the
    			// back-slash below runs from top-left to bottom-right.
    			Line2D.Double line = new Line2D.Double(left + width, top,  left, top + height);
    			g2d.draw(line);
    		}
    		
    		borderShape = styleInfo.getBorderShape(objectStyle.bslashBorder);
    		if (borderShape.type != 0)
    		{	
    			int font = objectStyle.fillColor;
    			applyBorderStroke(borderShape);			
    			Line2D.Double line = new Line2D.Double(left, top, left + width, top + height);
    			g2d.draw(line);
    		}
    	}
    	else if (objectType == 1)	//사각형	
    	{
    		// Rectangles fill first and outline second, so the border stays visible over the fill.
    		AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.borderShape);    		
    		
    		if (objectStyle.fillColor != -1){
    			Color c=new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor));
    			g2d.setPaint(c );				
    			Rectangle2D.Double rect = new Rectangle2D.Double(left, top, width, height);
    			g2d.fill(rect);
    		}
    		
    		if (borderShape.type != 0)
    		{
    			int font = objectStyle.fillColor;
    			applyBorderStroke(borderShape);
    			Rectangle2D.Double rect =new Rectangle2D.Double(left, top, width, height);            			
    			g2d.draw(rect);
    		}
    	} else if (objectType == 2){ //둥근 사각형 그리기
    		
    		AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.borderShape);
    		// The scaled arc is only compared with the box; when it fits, the unscaled arcSize
    		// halved is used, otherwise half of the shorter side, so arcSize 20 in a 130 by 65 box
    		// gives 26 < 65 and an arc of 10, while arcSize 60 gives 78 >= 65 and an arc of 32.5.
    		float arcSize = Math.round((objectStyle.arcSize)*1.3);
    		if ((arcSize < width) && (arcSize < height)) {
    			arcSize = objectStyle.arcSize / 2.0F;
    		} else {
    			arcSize = (width < height ? width/2.0F : height/2.0F);
    		}
    		if (objectStyle.fillColor != -1){
    			Color c=new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor));
    			g2d.setPaint(c );				
    			RoundRectangle2D.Double rect = new RoundRectangle2D.Double(left, top, width, height, arcSize, arcSize);
    			g2d.fill(rect);
    		}
    		
    		if (borderShape.type != 0)
    		{
    			int font = objectStyle.fillColor;
    			applyBorderStroke(borderShape);
    			RoundRectangle2D.Double rect =new RoundRectangle2D.Double(left, top, width, height, arcSize, arcSize);            			
    			g2d.draw(rect);
    		}
    	} else if (objectType == 3){  //원형 그리기
    		
    		AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.borderShape);
    		Ellipse2D.Double el = new Ellipse2D.Double(left, top, width, height);
    		if (objectStyle.fillColor != -1) {
    			Color c=new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor));    			
    			g2d.setPaint(c );    			
    			g2d.fill(el);
    		}
    		if (borderShape.type != 0)
    		{
    			int font = objectStyle.fillColor;
    			applyBorderStroke(borderShape);    			
    			g2d.draw(el);
    		}
    	} else if (objectType == 4) {	//선 그리기
    		AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.borderShape);
    		if (borderShape.type != 0)
    		{	    			
    				// With flip the line runs from bottom-left to top-right instead of top-left to
    				// bottom-right.
    				if (objectStyle.flip) {						
    					applyBorderStroke(borderShape);
    					Line2D.Double line = new Line2D.Double(left, top + height,  left + width, top);
    					g2d.draw(line);
    				} else {									
    					applyBorderStroke(borderShape); 	
    					Line2D.Double line = new Line2D.Double(left, top,  left + width, top + height);
    					g2d.draw(line);    					
    				} 	
    				
    		}
    	} else if (objectType == 5 ||
    			objectType == 9) { //그림 객체 그리기 
    		String imgURL =null;
    		URL remoteFile = null;
    		BufferedImage bImage = null;
    		RenderedOp img = null;
    		if (objectStyle.binData.equals("url")) { // URL 형태 그 내용을 읽는다.				
    			// Empty text returns before any drawing, so the image's borders are skipped too.
    			if (obj.getText().equals("")) {
    				return;
    			}

    			String stringTmp = URLDecoder.decode(obj.getText());
    			
    			if (stringTmp.startsWith("file://")) { //데이타 폴더에 이미지파일 이름을 전송했을 경우
    				StringBuffer strBfr = new StringBuffer();    	            	    		
    				strBfr.append(reqres.getURL());
    				strBfr.append(AIScriptManager.aiURL.getFlashCallTag());
    				if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?")!=-1) 
    					strBfr.append("&nameTag=");
    				else 
    					strBfr.append("?nameTag=");
    				strBfr.append(stringTmp.substring(7));
    				imgURL = strBfr.toString();
    			} else {
    				String strImgURL = null;

    				if (objectStyle.imageSource.equals( "")) { // imageSource 가 설정되지 않은 경우 객체의 텍스트를 사용한다.
    					strImgURL = obj.getText();
    				} else { // imageSource값이 설정된 경우
    					strImgURL = objectStyle.imageSource;
    				}				    			

    				//사용자가 정의한 imageAbsoluteURL값있을 때 처리
    				String tmpRes = AIScriptManager.aiProps.getProperties("imageAbsoluteURL");    				
    				if (tmpRes == null) { //imageAbsoluteURL 설정이 없는 경우        				
    					if (objectStyle.absoluteURL==false) {//imageSource 앞에 '/'으로 시작되므로 0번째 엘리먼트 바로 버린다. 
    						String [] urlEleList = strImgURL.split("/");
    						StringBuffer fullName = new StringBuffer();    		    			    		
    						int check_http = 1;
    						if (strImgURL.toLowerCase().indexOf("http")!=-1) 
    							check_http =3;
    						for (int i=check_http; i< urlEleList.length;i++) {
    							fullName.append("/");
    							fullName.append(urlEleList[i]);
    						}    						
    						imgURL = reqres.getURL() + fullName.toString();  //절대경로로 처리 
    					} else { //절대경로인 경우는 그대로 사용
    						imgURL = strImgURL; 
    					}
    				} else { //절대 imageAbsoluteURL로 처리
    					imgURL = strImgURL;
    				}
    			}	  
    			
    			// A malformed URL is logged and rethrown, which ends the whole page rather than
    			// just this object.
    			try {
    				remoteFile = new URL(imgURL);	
    				
    			} catch(MalformedURLException mue) {
    				logError("#1020 "+mue);
    				throw new Exception(mue);
    			}
    			
    			//이미지 URL을 키로 캐시하며, 20개를 넘으면 비운다.
    			bImage = null;
    			// The cache is checked before any network load; a failed load only logs and
    			// returns, so one broken image leaves a blank area without stopping the page.
    			bImage = (BufferedImage)imageMap.get(imgURL);    			
    			
    			if (bImage == null) {    				
    				try {
    					img = JAI.create("url", remoteFile);
    					bImage = img.getAsBufferedImage();
    				} catch(Exception ex) {
    					logError("#1030 "+ex);		
    					return;
    				}    				
    				img.dispose();    				       				
    				// The whole cache is dropped once it holds more than 20 entries, before the
    				// new one is added, so it can reach 21 entries.
    				if (imageMap.size() > 20)
    					imageMap.clear();    				
    				imageMap.put(imgURL, bImage);    				    				    				 			
    			}    			
    			
    			int bHeight = height;
    			int bWidth  = width;
    			// With a constant ratio the image keeps its aspect ratio and is placed inside the
    			// box; for a 100 by 50 layout box (130 by 65 pixels) and a 400 by 100 image, the
    			// scale is min(0.325, 0.65), giving 130 by 32 pixels.
    			if (objectStyle.imgConstRate) {    				
    				int bIWidth = bImage.getWidth();
    				int bIHeight= bImage.getHeight(); 		    				
    				double scale = getImageScale(((AIDrawObj)obj), bImage);    				
    				bWidth = (int)(bIWidth * scale);    				
    				bHeight= (int)(bIHeight* scale);    				
    				String align = getAlignString(objectStyle.imgAlign);
    				// The first digit of the align string feeds alignX and the third feeds alignY;
    				// for imgAlign 1 the string "0,1" gives 0 and 1.
    				int w_align= Integer.parseInt(align.substring(0, 1));
    				int h_align= Integer.parseInt(align.substring(2));
    				left = alignX(w_align, left, width, bWidth);
    				top =  alignY(h_align, top,  height,bHeight);
    			}
    			
    			try {    			
    				if (bImage != null) {
    		        g2d.drawImage(bImage, left, top, bWidth, bHeight, null);
    				}
    			} catch(Exception ex){
    				logError("#1040 "+ex);    				
    				throw new Exception(ex);
    			}    				    			  			
    			
    		} else if (objectStyle.binData.equals("stream")) {
    			
    			// Base64 text is decoded after CRLF pairs are removed; ImageIO.read returns null
    			// when no installed reader recognises the bytes, and that case is logged and
    			// skipped.
    			String strBin = obj.getText();
    			byte [] imageBytes = null;
    			try {        	    	
    				strBin = strBin.replaceAll("\r\n", "");        	    		
    				imageBytes = Base64.decode(strBin.getBytes());        	    			
    			}catch (Exception e) {
    				logError("#1045 "+e);
    				throw new Exception(e);
    			} 
    			ByteArrayInputStream imageStream = new ByteArrayInputStream(imageBytes); 
    			bImage = ImageIO.read(imageStream);
    			if (bImage == null) {
    				logError("image data could not be read");
    				return;
    			}
    			
    			int bHeight = height;
    			int bWidth  = width;
    			if (objectStyle.imgConstRate) {    				
    				int bIWidth = bImage.getWidth();
    				int bIHeight= bImage.getHeight(); 		    				
    				double scale = getImageScale(((AIDrawObj)obj), bImage);    				
    				bWidth = (int)(bIWidth * scale);    				
    				bHeight= (int)(bIHeight* scale);    				
    				String align = getAlignString(objectStyle.imgAlign);
    				int w_align= Integer.parseInt(align.substring(0, 1));
    				int h_align= Integer.parseInt(align.substring(2));
    				left = alignX(w_align, left, width, bWidth);
    				top =  alignY(h_align, top,  height,bHeight);
    			}
    			
    			try {    			
    				if (bImage != null) {
    		        g2d.drawImage(bImage, left, top, bWidth, bHeight, null);
    				}
    			} catch(Exception ex){
    				logError("#1065 "+ex);    				
    				throw new Exception(ex);
    			}    				    			  			
    			bImage.flush();
    		} else if (objectStyle.binData.equals("file")) {
    			obj.getText();
    		} else {    			
    			// A missing binary-data entry for the id returns quietly without drawing.
    			AIBinData binData = styleInfo.getBinData(objectStyle.binData); //id로 매치
    	    	if (binData == null) {
    	    		return;
    	    	}    	    	    	    	
    			byte [] imageBytes = null;
    			try {        	    	
    				String strBin = binData.data.replaceAll("\r\n", "");   
    				imageBytes = Base64.decode(strBin.getBytes());        	    			
    			}catch (Exception e){
    				logError("#1070 "+e);
    				throw new Exception(e);
    			}
    			
    			ByteArrayInputStream imageStream = new ByteArrayInputStream(imageBytes); 
    			bImage = ImageIO.read(imageStream);  
    			if (bImage == null) {
    				logError("image data could not be read");
    				return;
    			}
    			
    			int bHeight = height;
    			int bWidth  = width;
    			if (objectStyle.imgConstRate) {    				
    				int bIWidth = bImage.getWidth();
    				int bIHeight= bImage.getHeight(); 		    				
    				double scale = getImageScale(((AIDrawObj)obj), bImage);    				
    				bWidth = (int)(bIWidth * scale);    				
    				bHeight= (int)(bIHeight* scale);    				
    				String align = getAlignString(objectStyle.imgAlign);
    				int w_align= Integer.parseInt(align.substring(0, 1));
    				int h_align= Integer.parseInt(align.substring(2));
    				left = alignX(w_align, left, width, bWidth);
    				top =  alignY(h_align, top,  height,bHeight);
    			}
    			
    			try {    			
    				if (bImage != null) {
    		        g2d.drawImage(bImage, left, top, bWidth, bHeight, null);
    				}
    			} catch(Exception ex){
    				logError("#1090 "+ex);    				
    				throw new Exception(ex);
    			}    				    			  			
    			bImage.flush();
    		}    		
    	} else if ((objectType == 6 || objectType == 7) && storedImages) {
    		try {
    			g2d.drawImage(ImageIO.read(new ByteArrayInputStream(Base64.decode(((AIDrawObj) obj).getText().getBytes("UTF-8")))),
    					left, top, width, height, null);
    		} catch (Exception ex) {
    			logError("#1120 " + ex);
    		}
    	} else if (objectType == 7){
    		String barCodeURL =null;    		
    		BufferedImage bImage = null;
    		AIBinData binData = styleInfo.getBinData(objectStyle.binData);
    		String barCodeString = obj.getText();    
    		if (binData == null) {
    			return;
    		}
    		// The builder receives the unscaled layout box, while the resulting image is drawn
    		// into the scaled box.
    		BarcodeImageBuilder barCode = new BarcodeImageBuilder(x, y, w, h, barCodeString,  binData.data, reqres);
    		try{	 
    			barCodeURL = barCode.render("URL");
    			// render's result is split on double quotes and element 1 is taken, so for a
    			// string of the form a"b"c the URL is b, resolved against the request's base URL.
    			String tempURL[] = barCodeURL.split("\"");
    			barCodeURL = tempURL[1];
    			URL renderURL = new URL(new URL(reqres.getURL()), barCodeURL);
    			RenderedOp img = JAI.create("url",renderURL);
    			bImage = img.getAsBufferedImage();
    			try {    			
    				if (bImage != null) {
    					g2d.drawImage(bImage, left, top, width, height,null);
    				}
    			} catch(Exception ex){
    				logError("#1160 "+ex);    				
    				throw new Exception(ex);
    			}        	       	
    			bImage.flush();
    			img.dispose();    			
    		}catch(MalformedURLException ex){
    			logError("#1140 "+ex);
    			throw new Exception(ex);
    		}    		
    	} else if (objectType == 6){
    		
    		AIBinData binData = styleInfo.getBinData(objectStyle.binData);
    		String chartGenerator = null;  		
    		String tempURL [] = null;
    		String chartString = obj.getText();
    		if (binData == null) {    			
    			return;
    		}
    		// binData.type chooses the chart engine: 2 or 6 for JFreeChart, 7 for ChartDirector,
    		// anything else for the generic chart image.
    		if (binData.type == 2 || binData.type == 6)				
    			chartGenerator = "JFreeChart";	    	
    		else if(binData.type == 7)
    			chartGenerator = "ChartDirector";	    	
    		else   	
    			chartGenerator = "AIChart";  
    		
    		RenderedOp img =null;
    		URL imageURL=null;
    		BufferedImage bImage = null;
    		String chartURL = null;
    		
    		if (chartGenerator.indexOf("JFreeChart") != -1) { 
    			JFreeChartImage jfreeChart = new JFreeChartImage(x,  y,  w,  h, chartString, binData.data, reqres,
    					objectStyle, styleInfo, ((AIDrawObj)obj).getName());
    			// A chart that cannot be rendered or whose URL cannot be built only logs and
    			// returns, leaving the area empty.
    			try {
    				chartURL =jfreeChart.render("URL");
    				tempURL = chartURL.split("\"");
    				imageURL= new URL(new URL(reqres.getURL()), tempURL[1]);
    			} catch(Exception ex) {
    				logError("#1110 "+ex);
    				return;
    			}
    		} else if (chartGenerator.indexOf("ChartDirector") != -1) { 
    			ChartDirectorImage chartDirector = new ChartDirectorImage( x,  y,  w,  h, chartString, binData.data, reqres,
    					objectStyle, styleInfo, ((AIDrawObj)obj).getName());
    			try {
    				chartURL =chartDirector.render("URL");
    				tempURL = chartURL.split("\"");
    				imageURL= new URL(new URL(reqres.getURL()), tempURL[1]);
    			} catch(Exception ex) {
    				logError("#9993 "+ex);
    				return;
    			}
    		} else {    				
    			GenericChartImage ch= new GenericChartImage( x,  y,  w,  h, chartString, binData.data, reqres,
    					objectStyle, styleInfo, ((AIDrawObj)obj).getName());
    			try {
    				chartURL =ch.render("URL");    			    		
    				tempURL = chartURL.split("\"");
    				imageURL= new URL(new URL(reqres.getURL()), tempURL[1]);
    			} catch(Exception ex) {
    				logError("#9993 "+ex);
    				return;
    			}
    		}
    		// Each generator yields a URL for its image, which JAI loads before it is drawn into
    		// the scaled box; a drawing error here is only logged.
    		img = JAI.create("url", imageURL);   			
    		bImage = img.getAsBufferedImage(); 		
    		
    		try {    			
    			if (bImage != null) {
    				g2d.drawImage(bImage, left, top, width, height, null);
    			}
    		} catch(Exception ex){
    			logError("#1135 "+ex);    					        		
    		}   			 
    		bImage.flush();      	        	            	        	        	      	        	            	        		  				    	
    		img.dispose();    	        	  		      		 
    	}
    	
    	// 2. 글자 그리기 (객체 타입이 선 이상인 경우에는 그리지않음)
    	if (objectType < 4)
    	{	        	
	    	// Empty or missing paragraph lists skip drawText, which would otherwise still resolve
	    	// fonts and may throw.
	    	if ((textLineInfo != null) && (!textLineInfo.isEmpty()))
				drawText(objectStyle, textLineInfo, new Point( left, top), new Point( left+width, top+height) ); 
    	}    	
    	    	
    	// 3. 그림 객체에 경계선이 설정된 경우, 경계선은 별도의 사각형 또는 선 객체로 만들어 그린다.
		if ((objectType == 5) || (objectType == 9))
		{	    			
			if ((objectStyle.borderShape != 0)||
					((objectStyle.leftBorder != 0)||
					((objectStyle.topBorder != 0)||
							((objectStyle.rightBorder != 0)||
									((objectStyle.bottomBorder != 0))))))
			{
				addBorderObjects((AIDrawObj) obj);
			}   	    				
		}    		
	}
	
	// 경계선이 설정된 객체의 외곽선을 그린다.
	// borderShape가 설정되어 있으면 사각형 하나로, 아니면 설정된 변마다 선 객체를 만들어 그린다.
	private void addBorderObjects(AIDrawObj aiDrawObj)
	{
		// Builds temporary AIDrawObj instances in unscaled layout units and hands each to
		// drawBorderLine, which scales them.
		AIDrawObj borderObj = null;
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(aiDrawObj.style);

		// A borderShape on the style wins: the outline is one rectangle reusing the image's own
		// style, and the per-edge borders are ignored.
		if (objectStyle.borderShape != 0)  {
			borderObj = new AIDrawObj();
			borderObj.type = 1;
			borderObj.left = aiDrawObj.left;
			borderObj.top = aiDrawObj.top;
			borderObj.width = aiDrawObj.width;
			borderObj.height = aiDrawObj.height;
			borderObj.style = aiDrawObj.style;
			drawBorderLine(borderObj);

		} else {

			if (objectStyle.leftBorder != 0) {
				borderObj = new AIDrawObj();
				borderObj.type = 4;
				borderObj.left = aiDrawObj.left;
				borderObj.top = aiDrawObj.top;
				// Zero width makes drawBorderLine draw a vertical line down the left edge.
				borderObj.width = 0;
				borderObj.height = aiDrawObj.height;				
				// Each edge gets a copied style whose borderShape is that edge's border, because
				// drawBorderLine reads only borderShape; the index returned by addObjectStyle is
				// what the temporary object refers to.
				AIObjectStyle new_obj_style = new AIObjectStyle(objectStyle);				
				new_obj_style.borderShape = objectStyle.leftBorder;
				borderObj.style = styleInfo.addObjectStyle(new_obj_style);
				drawBorderLine(borderObj);
			}

			if (objectStyle.rightBorder != 0) {
				borderObj = new AIDrawObj();
				borderObj.type = 4;
				borderObj.left = aiDrawObj.left + aiDrawObj.width;
				borderObj.top = aiDrawObj.top;
				borderObj.width = 0;
				borderObj.height = aiDrawObj.height;				
				AIObjectStyle new_obj_style = new AIObjectStyle(objectStyle);
				new_obj_style.borderShape = objectStyle.rightBorder;
				borderObj.style = styleInfo.addObjectStyle(new_obj_style);
				drawBorderLine(borderObj);
			}

			if (objectStyle.topBorder != 0) {
				borderObj = new AIDrawObj();
				borderObj.type = 4;
				borderObj.left = aiDrawObj.left;
				borderObj.top = aiDrawObj.top;
				borderObj.width = aiDrawObj.width;
				// Zero height makes the line horizontal along the top edge.
				borderObj.height = 0;				
				AIObjectStyle new_obj_style = new AIObjectStyle(objectStyle);
				new_obj_style.borderShape = objectStyle.topBorder;
				borderObj.style = styleInfo.addObjectStyle(new_obj_style);
				drawBorderLine(borderObj);
			} 

			if (objectStyle.bottomBorder != 0) {
				borderObj = new AIDrawObj();
				borderObj.type = 4;
				borderObj.left = aiDrawObj.left ;
				borderObj.top = aiDrawObj.top + aiDrawObj.height;
				borderObj.width = aiDrawObj.width;
				borderObj.height = 0;				
				AIObjectStyle new_obj_style = new AIObjectStyle(objectStyle);
				new_obj_style.borderShape = objectStyle.bottomBorder;
				borderObj.style = styleInfo.addObjectStyle(new_obj_style);
				drawBorderLine(borderObj);
			} 
			
		}
	}
	
	private void drawBorderLine(AIDrawObj drawObj) {
		AIBorderShape borderShape = null;		
		// Scales by 1.3 itself, so callers pass layout units as stored on the object.
		int left = (int)Math.round(drawObj.left *1.3);
		int top = (int)Math.round(drawObj.top *1.3);
		int width =(int)Math.round(drawObj.width *1.3);
		int height =(int)Math.round(drawObj.height *1.3);
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(drawObj.style);    	
    	// 1. 객체타입별  도형 및 배경, 경계선 그리기    	
    	if ( drawObj.type == 1 )  { 
    		//선 모양 찾기
    		borderShape = styleInfo.getBorderShape(objectStyle.borderShape);
    		// Type 1 draws an outline only, never a fill, so the image underneath stays visible.
    		if (borderShape.type != 0) {
    			int font = objectStyle.fillColor;
    			applyBorderStroke(borderShape);
    			Rectangle2D.Double rect =new Rectangle2D.Double(left, top, width, height);            			
    			g2d.draw(rect);
    		}
    	} else if (drawObj.type == 4) {
    		borderShape = styleInfo.getBorderShape(objectStyle.borderShape);
    		if (borderShape.type != 0) {
    			applyBorderStroke(borderShape); 	    			
    			// Type 4 always runs top-left to bottom-right; with width or height 0 this is a
    			// vertical or horizontal edge.
    			Line2D.Double line = new Line2D.Double(left, top, left + width, top + height);
    			g2d.draw(line);
    		}
    	}
	}
	
	private static double getImageScale(AIDrawObj rec, BufferedImage imgBuff) {
		// Returns the smaller of the two ratios so the whole image fits in the box; the box is
		// rec's layout size times 1.3, the same size drawObject uses before rounding.
		int bIWidth = imgBuff.getWidth();
		int bIHeight= imgBuff.getHeight();
		double widthScale = rec.width*1.3 / bIWidth;				
		double heightScale = rec.height*1.3 / bIHeight;
		double scale;				
		if (widthScale < heightScale) {					
			scale = widthScale;				
		} else 
			scale = heightScale;
		return scale;		
	}

	// 정렬 값을 "세로,가로" 형태의 문자열로 바꾼다.
	private static String getAlignString(int align){
		// Maps 0 to 8 onto a three-by-three grid, two digits separated by a comma; any other value
		// gives "1,1", which both alignX and alignY treat as centred.
		if (align == 0) {					
			return "0,0";					
		} else if (align == 1) {					
			return "0,1";					
		} else if (align == 2) {					
			return "0,2";   					
		}
		else if (align == 3) {
			return "1,0";     					
		} else if (align == 4) {	
			return "1,1";     					
		} else if (align == 5) {	   					
			return "1,2";	   					
		} else if (align == 6) {
			return "2,0";     					
		} else if (align == 7) {	
			return "2,1";
		}else if (align == 8) {
			return "2,2";
		}
		return "1,1";
	}
	
	private static int alignX( int w_align, int left, int width, int bWidth) {
		// 0 keeps the left edge, 1 centres, and any other value aligns right; for left 10, width
		// 130 and bWidth 100, centring gives 10 + 15 = 25.
		int ratio =0;
		
		if (w_align == 0) {
			ratio = left;					//left
		} else if (w_align == 1) {
			ratio = left +(width-bWidth)/2; //center
		}else {
			ratio = left +width-bWidth;        //right			
		}
		return ratio;		 		
	}
	
	private static int alignY(int h_align, int top, int height, int bHeight) {
		// Mirrors alignX vertically: 0 top, 1 centre, anything else bottom, so top 20, height 65
		// and bHeight 32 give 20 + 33 = 53 at the bottom.
		int ratio = 0;
		
		 if (h_align == 0){ 
			 ratio = top; 
		} else if (h_align == 1){
			ratio = top + (height - bHeight)/2;
		} else	{ //bottom
			ratio = top + height - bHeight;
		}
		return ratio;				
	}
	
	private void applyBorderStroke(AIBorderShape borderShape)
	{
		// Sets both the paint and the stroke; for a null shape or type 0 neither changes, so
		// whatever was set before stays in effect.
		BasicStroke bs = null;

		if (borderShape != null && borderShape.type != 0)
		{
			Color c = new Color(AIFunction.getRed(borderShape.lineColor), AIFunction.getGreen(borderShape.lineColor), AIFunction.getBlue(borderShape.lineColor));
			g2d.setPaint(c );
			// A width of 0 becomes a 0.5-pixel hairline; type 8 then forces 2.0 whatever the
			// width.
			if (borderShape.width == 0.0)
				bs = new BasicStroke(0.5f);		// 두께 설정
			else				
				bs = new BasicStroke((float)borderShape.width);              						
			if (borderShape.type == 8)
				bs = new BasicStroke(2.0f);
			// Dashed types 2, 4 and 5 use 4-on, 4-off and type 3 uses 2-on, 2-off, all 1.0 wide,
			// so their configured width has no effect.
			if (borderShape.type  == 2) {
				bs = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] {4.0f, 4.0f}, 0.0f);				
			} else if (borderShape.type == 3) {
				bs = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] {2.0f, 2.0f}, 0.0f);				
			} else if (borderShape.type == 4) {
				bs = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] {4.0f, 4.0f}, 0.0f);				
			} 
			else if (borderShape.type == 5) {
				bs = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] {4.0f, 4.0f}, 0.0f);   						   						
			}
		}
		if (bs != null) {
			g2d.setStroke(bs);  				
		}  			
	}
	
	/**
	 * Lays out the paragraphs inside the box from lT to rB, shrunk by the paragraph margins,
	 * positions them vertically, then draws each paragraph as one attributed line; lT and rB are
	 * modified, so callers pass new Points.
	 */
	@SneakyThrows
	private void drawText(AIObjectStyle objectStyle, List<TextParagraph> lines, Point lT, Point rB)
	{  
			// **** 문단단위로 처리한다. TextPart && 폭(손실없이 개행처리를 위해) 을 구한다. **** //  	
			AICharShape charShape = null;    		
			AIParaShape paraShape = null;    					
			// Style indexes come from objectStyle, so a cell's text formatting is driven by its
			// object style, not by the runs alone.
			charShape= styleInfo.getCharShape(objectStyle.charShape);     //글자모양 키값으로 charShape's object      	    	   			  		       	    
			paraShape = styleInfo.getParaShape(objectStyle.paraShape);   
										
			// **** 글자모양에 대한 정보로 폰트객체 생성 **** //			    			
			int fontSize = (int)Math.round(charShape.height *1.3);    			    			
    			
			// 문단 여백 적용
			lT.x = (int)(lT.x + paraShape.leftMargin*1.3);
			lT.y = (int)(lT.y + paraShape.topMargin*1.3);				  				
			rB.x = (int)(rB.x - paraShape.rightMargin*1.3);
			rB.y = (int)(rB.y - paraShape.bottomMargin*1.3);	
			//글자 폰트 모양에 따라	 폰트 생성 
			String defaultFaceNm = styleInfo.getFontFace(charShape.fontface);
			boolean defaultBold = charShape.bold;      			
			boolean defaultItalic=charShape.italic;
			boolean defaultUnder  = charShape.underline;
			Color   defaultFont   = new Color(AIFunction.getRed(charShape.fontColor), AIFunction.getGreen(charShape.fontColor), AIFunction.getBlue(charShape.fontColor));      					      			      			      			 
			
			// The face's parameters are changed in place to embedded, IDENTITY_H and cached before
			// a BaseFont is created and turned into an AWT font.
			fontParam = fontMapper.getBaseFontParameters(defaultFaceNm);    			
			if(fontParam != null){    				
				fontParam.embedded = true;    				
				fontParam.encoding = BaseFont.IDENTITY_H;
				fontParam.cached = true;
			}else{
				// When the face is not available the configured default face is tried; if that too
				// is missing the whole page aborts.
				fontParam = fontMapper.getBaseFontParameters(defaultFontName);   
				defaultFaceNm = defaultFontName;
				if(fontParam == null){
					logError("#1173 defaultFont(굴림체) not found");					
					throw new Exception("#1173 defaultFont(굴림체) not found");    					
				}else{
					fontParam.embedded = true;    				
					fontParam.encoding = BaseFont.IDENTITY_H;
					fontParam.cached = true;
				}
			}

			Font   font=null;
			try {
				font = AIScriptManager.fontMapper.pdfToAwt(BaseFont.createFont(fontParam.fontName,
						fontParam.encoding,
						fontParam.embedded,
						fontParam.cached,
						fontParam.ttfAfm,
						fontParam.pfb), fontSize);    					
			}catch(Exception x) {
				throw new Exception("#1175 pdf Font to awt font conversion error...");
			}      			      		   				    			
			// The paragraph's base font and colour are set on the graphics as well as used as
			// defaults for runs that match the base character shape.
			g2d.setFont(font);


			g2d.setPaint(defaultFont);    		    		 	
			// Sums the value from getWidth, scaled by 1.3, as each paragraph's vertical extent;
			// the last paragraph uses getWidth(false), the others getWidth(true).
			int y_temp  = 0;    		    				
			// **** 전체 높이계산으로 수직정렬방법 구함 **** //    			// 문단 total height 구하기
			for (int i=0; i < lines.size(); i++) {    				
				//마지막 문단인 경우 라인 맨 마지막일 경우 역행 간격 제외요소포함하기
				if (i==lines.size()-1)
					y_temp +=  (int)(lines.get(i).getWidth(false)*1.3);
				else
					y_temp +=  (int)(lines.get(i).getWidth(true)*1.3);
			}		
			// vertAlign 0 puts the first baseline fontSize below the top; 2 aligns to the bottom
			// only when that is lower than the top; other values centre. With top 100, bottom 300,
			// total 80 and fontSize 16, bottom gives 300 - 80 + 16 = 236 and centring gives 100 +
			// 60 + 16 = 176.
			if (objectStyle.vertAlign != 0) {
				if (objectStyle.vertAlign == 2) {
					y_temp = rB.y-y_temp+fontSize;
					if (lT.y < y_temp)
						lT.y = y_temp;
				} else {
					y_temp = (rB.y-lT.y-y_temp)/2;
					// The centring offset is only applied when positive, so overflowing text
					// starts at the top instead of above it.
					if (lT.y < lT.y+y_temp)
						lT.y = lT.y +y_temp;
					lT.y += fontSize;
				}    				
			} else  {
				lT.y += fontSize;				 
			}				

			AttributedString styledText = null;    			  		
			//**** 문단단위 & textRun단위로 글자모양 추출 적용 ****// 				
			for ( int i=0; i < lines.size(); i++ ) {

				StringBuffer strBff = new StringBuffer();
				
				//문단단위 끝까지 처리 textPart== line			            
				for (int j=0; j < lines.get(i).runs.size(); j++)
					strBff.append(lines.get(i).runs.get(j).getText());
				
				// A paragraph without text only advances the baseline by its own extent, because
				// AttributedString cannot style an empty string.
				if (strBff.length() == 0) {
					lT.y += (int)Math.round((lines.get(i).getWidth(true)*1.3));
					continue;
				}
				
				styledText =  new AttributedString(strBff.toString());
				
				
				// **** textRun 정보를 추출하여 글자모양으로 적용하면서 게산함   **** //  	
				int tempLength = 0;
				for (int j=0; j < lines.get(i).runs.size(); j++) {
					TextRun textRun=lines.get(i).runs.get(j);
					int styleIndex = textRun.getStyle();
					AICharShape charShapeTemp = styleInfo.getCharShape(styleIndex);	
												
					int check_flag;

					Color  new_font = defaultFont;				
					Font   new_font_type = font;					

					// Only a run whose character shape differs from the paragraph's gets its own
					// font and colour; bit 4 selects the colour and bit 2 the size, and a missing
					// face here aborts the page with no default fallback.
					if ((check_flag=charShape.getDifferenceFlag(charShapeTemp))!=0) {
						int high = fontSize;									 
						String faceNm = styleInfo.getFontFace(charShapeTemp.fontface);								
						if ((check_flag & 8L) == 8L) {
							boolean check_bold = charShapeTemp.bold;
						}

						if ((check_flag & 16L) == 16L) {
							boolean check_italic = charShapeTemp.italic;
						}

						if ((check_flag & 4L) == 4L)  //색추출
							new_font = new Color(AIFunction.getRed(charShapeTemp.fontColor), AIFunction.getGreen(charShapeTemp.fontColor), AIFunction.getBlue(charShapeTemp.fontColor));
						if ((check_flag & 2L) == 2L) 
							high = (int)Math.round(charShapeTemp.height *1.3);    			 

						//글자 폰트 모양에 따라	 폰트 생성
						// 글꼴 옵션이 추가로 들어올 때 가져오기 

						BaseFontParameters runFontParam = fontMapper.getBaseFontParameters(faceNm);  

						if (runFontParam==null) {
						   throw new Exception("#3060 "+faceNm+" font creation error...");								  
						} else {
							runFontParam.embedded = true;    				
							runFontParam.encoding = BaseFont.IDENTITY_H;
							runFontParam.cached  = true;	    				
						}	
						
						try {
							new_font_type = AIScriptManager.fontMapper.pdfToAwt(BaseFont.createFont(runFontParam.fontName,														
									runFontParam.encoding,
									runFontParam.embedded,
									runFontParam.cached,
									runFontParam.ttfAfm,
									runFontParam.pfb), high);    					
						}catch(Exception x) {
							throw new Exception("#3070 pdf Font to awt font conversion error...");								   					   		
						} 
					} 	    				

					styledText.addAttribute(TextAttribute.FOREGROUND, new_font, tempLength, tempLength + textRun.text.length());					
					// Bold and italic come from the run's own character shape even when no
					// difference flag is set.
					new_font_type = new_font_type.deriveFont((charShapeTemp.bold ? Font.BOLD : Font.PLAIN)
							| (charShapeTemp.italic ? Font.ITALIC : Font.PLAIN));
					if (charShapeTemp.underline)
						styledText.addAttribute(TextAttribute.UNDERLINE,
								TextAttribute.UNDERLINE_ON, tempLength, tempLength + textRun.text.length());

					// fontScript 1 marks the run as subscript and 2 as superscript; only in other
					// cases is the run's FONT attribute set.
					if (charShapeTemp.fontScript == 1) {
						styledText.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB, tempLength, tempLength + textRun.text.length());
					} else if (charShapeTemp.fontScript == 2) {
						styledText.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER, tempLength, tempLength + textRun.text.length());
					} else {  									
						styledText.addAttribute(TextAttribute.FONT, new_font_type, tempLength, tempLength + textRun.text.length());					
					}
					// Added without a range, so left-to-right direction applies to the whole
					// paragraph text.
					styledText.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_LTR);

					tempLength +=textRun.getText().length();	
				}    				


				// **** 각 문단단위행마다 새로운 x값 구하기 ****

				//라인별로 왼쪽여백과 조절오프셋을 더한 위치 구한다.	    				
				float left_temp =  ((float)lines.get(i).getIndent()*1.3f);    				    				
				Point temp = new Point();
						
				// **** 문단 정렬에 따라 시작 위치를 정한다 ****
				if (paraShape.align == 1) { //중앙정렬시   					
					temp.x = lT.x + (rB.x-lT.x)/2-(int)(left_temp)/2;    					
					// The baseline is lifted by the paragraph's scaled offset from the running y
					// position.
					temp.y = (int)(lT.y - lines.get(i).getOffset()*1.3); 
				} else if (paraShape.align == 2) { //우정렬시								
					temp.x = rB.x-(int)(left_temp);    								
					temp.y = (int)(lT.y - lines.get(i).getOffset()*1.3); 
				} else { // 좌정렬시    					    					
					temp.x = lT.x;		    						    					
					temp.y = (int)(lT.y - lines.get(i).getOffset()*1.3); 
				}
    				
				// Antialiasing is switched off only while the text is drawn and turned back on for
				// the shapes that follow.
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);    				
				g2d.drawString(styledText.getIterator(), temp.x, temp.y);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);    				
				//문단 정보에서 줄과 문단 사잇값 구하기   				
				
				lT.y += (int)Math.round((lines.get(i).getWidth(true)*1.3));    				
			}      		
	}
	
	// 경로 구분자 이후의 파일 이름 부분만 취한다.
	private static String fileNamePart(String name) {
		// Takes whatever follows the last '/' or '\', so "dir\\a" gives "a", a name with no
		// separator is returned whole, and a trailing separator gives an empty string.
		if (name == null)
			return null;
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(cut + 1);
	}

	private static String formatTimestamp(String fmt) {
		// Formats the current time in the default time zone with a new SimpleDateFormat on each
		// call.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf=new SimpleDateFormat(fmt);        		  
		return sdf.format(c.getTime());    		
	}

	private void logError(Object message) {		
		// Every message is prefixed with "AItoImage " so these entries can be found in the shared
		// request log.
		logger.error("AItoImage " + message);
	}
}
