package com.valtator.manager;

import java.awt.Point;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

/**
 * Renders report tables as HTML to a JspWriter, using VML or canvas for lines and drawing objects.
 */
public final class AIHtmlWriter
{
	private AIScriptManager scriptManager;
	private AIStyleInfo styleInfo;
	private AIBandInfo bandInfo;
	private JspWriter out = null;
	private boolean initialized = false;
	private StringBuilder html;
	private Logger logger;
	
	/**
	 * Writes one table as a positioned div holding the cell grid, followed by its drawing objects.
	 * Cells go through html, while the frame and objects go straight to out.
	 */
	private void renderTable(int seq, AITable pTable) throws IOException
	{
		List dwu;
		List pList;
		List pvVertLines;
		List pvHorzLines;
		String tName;
			
		// Only MergedTable and ReportTable are handled. Any other AITable fails the cast.
		if(pTable instanceof MergedTable) {
			dwu = ((MergedTable)pTable).drawObjects;
			pList = ((MergedTable)pTable).cellRows;
			pvVertLines = ((MergedTable)pTable).vertLines;
			pvHorzLines = ((MergedTable)pTable).horzLines;
			tName = ((MergedTable)pTable).name;
		}else {
			dwu = ((ReportTable)pTable).drawObjects;
			pList = ((ReportTable)pTable).cellRows;
			pvVertLines = ((ReportTable)pTable).vertLines;
			pvHorzLines = ((ReportTable)pTable).horzLines;
			tName = ((ReportTable)pTable).name;
		}
		
		// The grid has one more line than cells on each axis. With no lines the count is -1, and
		// later get(nCols) throws.
		int nCols = pvVertLines.size() - 1;
		int nRows = pvHorzLines.size() - 1;
		
		AIDrawObj pObj;
		AICellObj pCell;

		AIObjectStyle pObjStyle;
		AIParaShape pParaShape;
		AILinkInfo pLinkInfo;
		
		int TLeft = pTable.getLeft();
		int TTop = pTable.getTop();
		
		List tList;
		
		out.print("<div style=\"position:relative;margin-left:");
		out.print(TLeft);
		out.print("pt;margin-top:");
		// The top margin is reduced by seq.
		out.print(TTop - seq);
		out.print("pt\">\r\n");
		out.print("<table style=\"width:");
		out.print(((Integer)pvVertLines.get(nCols)).intValue() - ((Integer)pvVertLines.get(0)).intValue());
		out.print("pt;height:");
		out.print(((Integer)pvHorzLines.get(nRows)).intValue() - ((Integer)pvHorzLines.get(0)).intValue());
		out.print("pt;margin-left:0pt;margin-top:0pt\">\r\n");
			
		for(int col = 0; col < nCols ; col++)
		{
			out.print("<col style=\"width:");
			out.print(((Integer)pvVertLines.get(col+1)).intValue() -((Integer)pvVertLines.get(col)).intValue());
			out.print("pt\"/>\r\n");
		}
			
		// hDwu collects the drawing objects not absorbed into a cell and replaces dwu afterwards.
		List hDwu = new ArrayList();
	
		
		for( int k =0; k< dwu.size(); k++)
		{
			pObj = (AIDrawObj) dwu.get(k);	
		
			
			int st = pObj.style;
			pObjStyle = styleInfo.getObjectStyle(st);

			// a text rectangle that exactly fills the margins of its "_Dummy" cell becomes that cell's content
		    boolean isDrawn = false;
		    
		    if(pObj.getType() == 5 && !pObj.getText().equals("") )
			{
				// A one-by-one table whose only cell is null, or a table with no rows or columns,
				// has no cell to take the object.
				if(pvHorzLines.size() -1 ==1 && pvVertLines.size()-1 ==1 && ((List)(pList.get(0))).get(0) == null)
					isDrawn = false;
				else if (pvHorzLines.size() -1 == 0 || pvVertLines.size() -1 == 0)	
					isDrawn = false;
				else
				{	
				
					Point idx = new Point();
				    idx.x = Collections.binarySearch(pvVertLines, Integer.valueOf(pObj.left));
				    if(idx.x < 0)
				    {
				      // binarySearch returns -(insertion point) - 1 for a missing key, so -(idx +
				      // 2) is the insertion point minus one: the grid line just left of the
				      // position. For lines [0, 50, 100] and left 70, the search gives -3 and this
				      // yields 1, the line at 50.
				      idx.x = -(idx.x+2);
				    }
				    
					idx.y = Collections.binarySearch(pvHorzLines, Integer.valueOf(pObj.top));
				    if(idx.y < 0)
				    {
				      idx.y = -(idx.y+2);
				    }
				    
					pCell = findCellAt(pList,idx);
							
					
					if(pCell == null )
						isDrawn = false;
					else if(pCell.value != null && !pCell.value.toString().equals(""))
						isDrawn = false;
					else
					{

						AIObjectStyle objSty = new AIObjectStyle(styleInfo.getObjectStyle(pCell.style));
						AIParaShape parSh = new AIParaShape(styleInfo.getParaShape(objSty.paraShape));

						int objLeft = ((Integer)pvVertLines.get(idx.x)).intValue() + parSh.leftMargin;
						int objTop = ((Integer)pvHorzLines.get(idx.y)).intValue() + parSh.topMargin;
						int objRight = ((Integer)pvVertLines.get(idx.x + pCell.colSpan)).intValue() - parSh.rightMargin;
						int objBottom = ((Integer)pvHorzLines.get(idx.y + pCell.rowSpan)).intValue() - parSh.bottomMargin;

						// Only an exact match of the cell's inner margins plus the "_Dummy" name
						// moves the object into the cell. Matched objects are left out of hDwu, so
						// they are not drawn again over the table.
						if(objLeft == pObj.left  && objTop == pObj.top
						&& objRight == pObj.left + pObj.width && objBottom == pObj.top +  pObj.height 
						&& pCell.name.equals(pObj.getName() + "_Dummy"))
						{
							pCell.value = pObj;
							isDrawn = true;
						}
					}	
				}
			}
   
			if(isDrawn)
				continue;
			
			hDwu.add(pObj);
			
		}

		dwu = hDwu;
		
		for(int row = 0; row < nRows; row++)
		{
			tList = (List)pList.get(row);

			out.print("<tr style=\"height:");
			out.print(((Integer)pvHorzLines.get(row + 1)).intValue() - ((Integer)pvHorzLines.get(row)).intValue());
			out.print("pt\">\r\n");

			int y = ((Integer)pvHorzLines.get(row)).intValue();
			
			for(int col = 0; col < nCols; col++)
			{
				// Null entries in a row produce no td.
				if((pCell = (AICellObj)tList.get(col)) == null)
					continue;
				
				pObjStyle = styleInfo.getObjectStyle(pCell.style);
				pParaShape = styleInfo.getParaShape(pObjStyle.paraShape);
				int w = ((Integer)pvVertLines.get(col + pCell.getColSpan())).intValue() - ((Integer)pvVertLines.get(col)).intValue();
				int h = ((Integer)pvHorzLines.get(row + pCell.getRowSpan())).intValue() - ((Integer)pvHorzLines.get(row)).intValue();
				int x = ((Integer)pvVertLines.get(col)).intValue();
			
				AIBorderShape disg_BorderShape = styleInfo.getBorderShape(pObjStyle.slashBorder);
				AIBorderShape disg_BorderShape2 = styleInfo.getBorderShape(pObjStyle.bslashBorder);
				
				// Cells without diagonal borders are written as a plain td. Otherwise the same td
				// is followed by line overlays.
				if(disg_BorderShape.type == 0 && disg_BorderShape2.type == 0)
				{
	
// output cell
					
					html.append("<td");
					html.append(" class=\""+"cell_style_"+pCell.style+"\"");
					
					if((pCell.value instanceof AIDrawObj))
					{
						html.append(" style=\"");
						html.append("vertical-align:top");
					
						html.append("\"");
					}
					
					if(pCell.colSpan !=1)
						html.append(" colspan=\"").append(pCell.colSpan).append("\"");
					if(pCell.rowSpan !=1)
						html.append(" rowspan=\"").append(pCell.rowSpan).append("\"");
					html.append(">");
					if(pObjStyle.show == true)
					{					
						if(pCell.value instanceof AIDrawObj)
						{
							appendObject((AIDrawObj)pCell.value);
							// The value is replaced after the object is appended, so the object is
							// appended only once and the value is no longer a drawing object.
							pCell.value = "";
						}
									
						List textLineInfo;
						textLineInfo = pCell.getTextLineInfo(styleInfo);
						// With no text lines, no anchor is opened and only the cell shell is
						// written.
						if(textLineInfo != null && !textLineInfo.isEmpty())
						{
							int r = 0;					
							if(pObjStyle.link != 0)
							{	
								pLinkInfo = styleInfo.getLinkInfo(pObjStyle.link);
								if(("").equals(pLinkInfo.method))
								{						
									if(!pLinkInfo.url.equals(""))
									{
										
										if(pLinkInfo.getTarget().equals("new"))
										{			
											
												html.append("<a href=\"");
												html.append(pLinkInfo.url).append("\" target=\"_blank\" >");
												
										}
										else
										{
											html.append("<a href=\"");
											html.append(pLinkInfo.url).append("\">");
										}
										// r records that an anchor was opened, so it is closed
										// after the paragraph.
										r = 1;	
									}
								}
								else
								{	if("GET".equals(pLinkInfo.method))						
										html.append(String.format("<a href=\"#\" onclick=\"callLink(\'GET\', \'%s\', \'%s\', \'%s\');return false;\">", pLinkInfo.url, pLinkInfo.params, pLinkInfo.target));		
										else if(!"".equals(pLinkInfo.callBackFunction))
										html.append(String.format("<a href=\"#\" onclick=\"callLink(\'POST\', \'%s\', \'%s\', \'%s\', %s);return false;\">", pLinkInfo.url, pLinkInfo.params, pLinkInfo.target, pLinkInfo.callBackFunction));		
										else
										html.append(String.format("<a href=\"#\" onclick=\"callLink2(\'POST\', \'%s\', \'%s\', \'%s\');return false;\">", pLinkInfo.url, pLinkInfo.params, pLinkInfo.target));		
										r = 1;
								}
							}

							renderParagraph(pObjStyle, textLineInfo, w, h);
							if(r == 1)
							html.append("</a>");
						}
					}
					
					html.append("</td>\r\n");
										
				}else{


// output cell
					
					x = ((Integer)pvVertLines.get(col)).intValue() - TLeft;
					// Diagonal overlays are absolutely positioned, so x and y are taken relative
					// to the table origin rather than the page.
					y = ((Integer)pvHorzLines.get(row)).intValue() - TTop;

					html.append("<td");
					html.append(" class=\""+"cell_style_"+pCell.style+"\"");
					
					if((pCell.value instanceof AIDrawObj))
					{
						html.append(" style=\"");
						html.append("vertical-align:top");
					
						html.append("\"");
					}
					
					if(pCell.colSpan !=1)
						html.append(" colspan=\"").append(pCell.colSpan).append("\"");
					if(pCell.rowSpan !=1)
						html.append(" rowspan=\"").append(pCell.rowSpan).append("\"");
					html.append(">");
					if(pObjStyle.show == true)
					{					
						if(pCell.value instanceof AIDrawObj)
						{
							appendObject((AIDrawObj)pCell.value);
							pCell.value = "";
						}
									
						List textLineInfo;
						textLineInfo = pCell.getTextLineInfo(styleInfo);
						if(textLineInfo != null && !textLineInfo.isEmpty())
						{
							int r = 0;					
							if(pObjStyle.link != 0)
							{	
								pLinkInfo = styleInfo.getLinkInfo(pObjStyle.link);
								if(("").equals(pLinkInfo.method))
								{						
									if(pLinkInfo.getTarget().equals("new"))
									{			
										
											html.append("<a href=\"");
											html.append(pLinkInfo.url).append("\" target=\"_blank\" >");
											
									}
									else
									{
										html.append("<a href=\"");
										html.append(pLinkInfo.url).append("\">");
									}
									r = 1;	
								}
								else
								{	if("GET".equals(pLinkInfo.method))						
										html.append(String.format("<a href=\"#\" onclick=\"callLink(\'GET', \'%s\', \'%s\', \'%s\');return false;\">", pLinkInfo.url, pLinkInfo.params, pLinkInfo.target));		
									else if(!"".equals(pLinkInfo.callBackFunction))
										html.append(String.format("<a href=\"#\" onclick=\"callLink(\'POST', \'%s\', \'%s\', \'%s\', %s);return false;\">", pLinkInfo.url, pLinkInfo.params, pLinkInfo.target, pLinkInfo.callBackFunction));		
									else
										html.append(String.format("<a href=\"#\" onclick=\"callLink2(\'POST', \'%s\', \'%s\', \'%s\');return false;\">", pLinkInfo.url, pLinkInfo.params, pLinkInfo.target));		
									r = 1;
								}
							}

							renderParagraph(pObjStyle, textLineInfo, w, h);
							if(r == 1)
							html.append("</a>");
						}
					}
					
					disg_BorderShape = styleInfo.getBorderShape(pObjStyle.slashBorder);
					disg_BorderShape2 = styleInfo.getBorderShape(pObjStyle.bslashBorder);
					StringBuilder borderLine = new StringBuilder();
				
					// diagonal borders: VML lines or a canvas drawn over the cell
					if(disg_BorderShape.type != 0 || disg_BorderShape2.type != 0)
					{					
						if(initialized)
						{
							if(disg_BorderShape.type != 0)
							{
								borderLine.append("<!--[if gte vml 1]>\r\n");
								
				
				
								borderLine.append("<v:line style=\"position:absolute;");
								borderLine.append("left:").append(x).append("pt").append(";top:").append(y).append("pt").append(";width:").append(w).append("pt").append(";height:").append(h).append("pt").append(";");
				
								if(disg_BorderShape.type != 0)
									borderLine.append("flip:y;");
							
								borderLine.append("z-index:40\"");
								borderLine.append(" from=\"0pt,0pt\" to=\"").append(w).append("pt,").append(h).append("pt\"");
								borderLine.append(" strokecolor=\"").append(AIFunction.getRGBString(disg_BorderShape.lineColor)).append("\" strokeweight=\"").append(getBorderWidth(disg_BorderShape)).append("pt\" o:insetmode=\"auto\">\r\n");
								
								borderLine.append("</v:line>\r\n");
								borderLine.append("<![endif]-->\r\n");

							}
			
							if(disg_BorderShape2.type != 0)
							{
								borderLine.append("<!--[if gte vml 1]>\r\n");
								
				
				
								borderLine.append("<v:line style=\"position:absolute;");
								borderLine.append("left:").append(x).append("pt").append(";top:").append(y).append("pt").append(";width:").append(w).append("pt").append(";height:").append(h).append("pt").append(";");
					            borderLine.append("z-index:40\"");
								borderLine.append(" from=\"0pt,0pt\" to=\"").append(w).append("pt,").append(h).append("pt\"");
								
				
								borderLine.append(" strokecolor=\"").append(AIFunction.getRGBString(disg_BorderShape2.lineColor)).append("\" strokeweight=\"").append(getBorderWidth(disg_BorderShape2)).append("pt\" o:insetmode=\"auto\">\r\n");
								
								borderLine.append("</v:line>\r\n");
								borderLine.append("<![endif]-->\r\n");
								
							}
						}else
						{
			
							// The canvas id comes from a random int so that initCanvas can address
							// this cell's canvas.
							Random pRandom = new Random();
							int rNum = pRandom.nextInt();
							String cd = String.format("cell_%d", rNum);

							// Points are converted to pixels at 96/72 with integer division: a
							// 72pt cell is 96px, and a 10pt cell is 13px because the fraction is
							// truncated.
							borderLine.append("\r\n<canvas id=\"").append(cd).append("\" width=\"").append(String.format("%dpx", w*96/72)).append("\" height=\"").append( String.format("%dpx", h*96/72) );
							borderLine.append(String.format("\" style=\"position:absolute;left:%dpt;top:%dpt;z-index:40;\">\r\n<script>\r\ninitCanvas(\"", x, y + 1)).append(cd).append("\")\r\n");
							double dX1;
							double dY1;
							double dX2;
							double dY2;
							double dWidth;
								
							DecimalFormat df = new DecimalFormat("0.00");

							// coordinates are converted from points to pixels (96/72)
							if(disg_BorderShape.type != 0){

								// The first diagonal runs from bottom-left to top-right. The
								// second, at 413, runs from top-left to bottom-right.
								dX1 = 0;
								dY1 = h;
								dX2 = w;
								dY2 = 0;
								dWidth = getBorderWidth(disg_BorderShape) * 96 / 72;
								borderLine.append("drawLine2(").append(df.format(dX1)).append(", ").append(df.format(dY1*96/72)).append(", ");
				
								borderLine.append(df.format(dX2*96/72) + ", " + df.format(dY2*96/72) + ", ");
						
								borderLine.append(df.format(dWidth) + ", ");
								borderLine.append("\"").append(AIFunction.getRGBString(disg_BorderShape.lineColor)).append("\",1);\r\n");
							}

							if(disg_BorderShape2.type != 0){
								dX1 = 0;
								dY1 = 0;
								dX2 = w;
								dY2 = h;
								dWidth = getBorderWidth(disg_BorderShape2) * 96 / 72;
							
								borderLine.append("drawLine2(").append(df.format(dX1)).append(", ").append(df.format(dY1)).append(", ");
						
								borderLine.append(df.format(dX2*96/72) + ", " + df.format(dY2*96/72) + ", ");
							
								borderLine.append(df.format(dWidth) + ", ");
								borderLine.append("\"").append(AIFunction.getRGBString(disg_BorderShape2.lineColor)).append("\",1);\r\n");
							}
							borderLine.append("</script>\r\n</canvas>\r\n");
						}
					html.append(borderLine.toString());
					}
					html.append("</td>\r\n");
				}
				// Each cell is built in html and then flushed, and the buffer is reset so the next
				// cell starts empty.
				out.print(html.toString());
				html.setLength(0);

			}
			
			out.print("</tr>\r\n");
		}
		
		out.print("</table>\r\n");
		List later_job = new ArrayList();
		
		
		if(!dwu.isEmpty())
		{
			int count = 0;
			for( int k =0; k< dwu.size(); k++)
			{
				pObj = (AIDrawObj) dwu.get(k);	
				// Only objects that are not of type 5, 6, 7 or 9 are drawn inside the shared
				// canvas or VML block. If there are none, the canvas is sent behind the table with
				// z-index -1.
				if(pObj.getType() == 5 || pObj.getType() == 9
                        || pObj.getType() == 6
                        || pObj.getType() == 7)
				{}
				else
				 count++;
			}
			// initialized selects VML output; otherwise an HTML canvas with script calls is
			// written.
			if(initialized)
			{		
				out.print("<!--[if gte vml 1]>\r\n");
			}else{
			
				String cd = tName;

				DecimalFormat df = new DecimalFormat("0.00");

				out.print("<canvas id=\"");
				out.print(cd);
				out.print("\" width=\"");
				// The canvas covers the table's extent in pixels plus 10px of slack on each axis.
				out.print(String.format("%dpx", (pTable.getRight() - TLeft) * 96/72 + 10));
				out.print("\" height=\"");
				out.print(String.format("%dpx", (pTable.getBottom() - TTop) * 96/72 + 10));
				if(count != 0)
					out.print("\" style=\"position:absolute;left:0pt;top:0pt;z-index:40;\">\r\n<script>\r\ninitCanvas(\"");
				else
					out.print("\" style=\"position:absolute;left:0pt;top:0pt;z-index:-1;\">\r\n<script>\r\ninitCanvas(\"");
				out.print(cd);
				out.print("\")\r\n");
				
			}

			// drawing objects are ordered by z-index, then by their position in the list
			TreeMap offsetPositive = new TreeMap();
			TreeMap offsetNegative = new TreeMap();
			int z=0;			
			for(ListIterator li = dwu.listIterator(); li.hasNext();)
			{
				pObj = (AIDrawObj)li.next();
				
				if(pObj.getType() != 5 && pObj.getType() != 9
                        && pObj.getType() != 6
                        && pObj.getType() != 7)
				{
					z++;
					int st = pObj.style;
					pObjStyle = styleInfo.getObjectStyle(st);
					int zIndex = AIFunction.atoi(pObjStyle.imageZIndex);

					if(zIndex < 0)
						offsetNegative.put(String.format("%05d@%05d", zIndex + 99999, z), pObj );
					else
					offsetPositive.put(String.format("%05d@%05d", zIndex, z), pObj );
				}
				else
					later_job.add(pObj);
			}

			Set set = offsetNegative.keySet();
			for(Iterator i = set.iterator(); i.hasNext();){
				String key = (String)i.next();
				renderObject(TLeft, TTop, (AIDrawObj)offsetNegative.get(key), pTable);
			}
			
			set = offsetPositive.keySet();
			for(Iterator i = set.iterator(); i.hasNext();){
				String key = (String)i.next();
				renderObject(TLeft, TTop, (AIDrawObj)offsetPositive.get(key), pTable);
			}
			
			if(initialized)
			{
				out.print("<![endif]-->\r\n");
			}
			else
			{
				out.print("</script>\r\n</canvas>\r\n");
			}
		}

		// Objects of type 5, 6, 7 and 9 are rendered after the canvas or VML block has been
		// closed, so they are not written inside it.
		for(ListIterator li = later_job.listIterator(); li.hasNext();)
		{
			pObj = (AIDrawObj)li.next();
			
			renderObject(TLeft, TTop,  (AIDrawObj)pObj, pTable);			
		}
	
		later_job.clear();
		
		out.print("</div>\r\n");
	}
	
	/**
	 * A width of 0 falls back to a default: 3 for type 8, otherwise 1.
	 */
	private static double getBorderWidth( AIBorderShape disg_BorderShape )
	{
		double nWidth = disg_BorderShape.width;
		if(nWidth == 0)
		{
			if(disg_BorderShape.type == 8)
				nWidth = 3;
			else
				nWidth = 1;
		}
		return nWidth;
	}

	
}
