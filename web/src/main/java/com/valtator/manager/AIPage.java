/*
 * Turns the positioned objects of one report page into table grids in tableContainer. Callers add
 * objects directly or through a named frame opened with openFrame, and objects added while a frame
 * is open stay in that frame until a CreateTable overload copies every frame's objects into
 * objects. Each CreateTable overload then trims overlapping cells with changeCellPos, rewrites
 * page-number and escape tokens, and applies display formats. It groups the objects into
 * TableLayouts and renders them as AITableGrids. init resets the page for reuse and close empties
 * it; both tolerate objects being null, which the band-based CreateTable can leave behind.
 */
package com.valtator.manager;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class AIPage {
	/**
	 * Loose objects of the page; addObject only appends here while no frame is open.
	 */
	protected List<InterObject> objects;
	
	/**
	 * Type-0 objects queued by setChangeCellPos, whose rectangles changeCellPos uses to trim or
	 * remove other type-0 objects.
	 */
	protected List<InterObject> changePos;   
	/**
	 * Tables already on the page plus every grid rendered by CreateTable; getTable hands out this
	 * live list, not a copy.
	 */
	protected List<AITable> tableContainer;     

	/**
	 * Within this class these two lists are only created and cleared.
	 */
	protected List<LabelSet> secureImageContainer;  
	protected List<PageImageEntry> bcqreImageContainer;  
	protected int pageNum;
	/**
	 * Index into the style's paper list, passed to styleInfo.getPaperInfo and replaced by the
	 * index addPaperInfo returns when a cross table outgrows the paper.
	 */
	protected int paperInfo;
	protected AIScriptManager manager;
	/**
	 * Band name of the first object seen by CreateTable; it stays set until init resets it to the
	 * empty string.
	 */
	protected String name = "";
	protected List<AIFrame> frames = null;
	/**
	 * Cleared by close but not by init.
	 */
	protected Map<String, Integer> drawObjectKey;  
	/**
	 * Frame currently open; while non-null, addObject and getObject go to it instead of objects.
	 */
	private AIFrame frame = null;
	
	public AIPage(int aPageNum, int aPaperInfo, AIScriptManager aMan) {		
		objects = new ArrayList<InterObject>();
		
		changePos = new ArrayList<InterObject>();
		tableContainer = new ArrayList<AITable>(); 
		secureImageContainer = new ArrayList<LabelSet>();
		bcqreImageContainer = new ArrayList<PageImageEntry>();
	
		pageNum = aPageNum;
		paperInfo = aPaperInfo;
		manager = aMan;
		
		drawObjectKey = new HashMap<String, Integer>();
	}

	/**
	 * Reuses the page for a new page number; objects is rebuilt when a band-based CreateTable left
	 * it null, and frames are dropped entirely.
	 */
	public void init(int aPageNum, int aPaperInfo) {
		if (objects == null) {
			objects = new ArrayList<InterObject>();
		} else {
			objects.clear(); 
		}
		
		changePos.clear();
		tableContainer.clear();
		secureImageContainer.clear();
		bcqreImageContainer.clear();
		
		frames = null;
		frame = null;
		
		pageNum = aPageNum;
		paperInfo = aPaperInfo;
		name = "";		
	}

	public void close() {
		if (objects != null) {
			objects.clear();
		}
		
		changePos.clear();
		tableContainer.clear();
		secureImageContainer.clear();
		bcqreImageContainer.clear();
		drawObjectKey.clear();
	}
	
	public void addTable(AITable aTable) {
		tableContainer.add(aTable);
	}

	public void addObject(InterObject obj) {
		if (frame != null) {
			frame.addObject(obj);
		} else {
			objects.add(obj);
		}
	}
	
	/**
	 * Searches from the end, so when two objects share a name the one added last is returned; the
	 * hashCode comparison is a cheap pre-check before equals.
	 */
	public InterObject getObject(String aName) {
		if (frame != null) return frame.getObject(aName);
		
		InterObject tempObj;
		String tempName;
		
		for (int i=objects.size()-1; i>-1; i--) {
			tempObj =  objects.get(i);
			tempName = tempObj.getObjectName();
			if ((tempName.hashCode() == aName.hashCode()) &&
				 tempName.equals(aName)) {
				return tempObj;
			}
		}
		
		return null;
	}

	
	/**
	 * Only type-0 objects are queued; any other type is ignored.
	 */
	public void setChangeCellPos(InterObject aInterObject) {
		if (aInterObject.getType() == 0) {
			changePos.add(aInterObject);
		}
	}

	/**
	 * For each queued object r1, every other type-0 object r2 that overlaps it is either removed
	 * (r2 lies fully inside r1) or has the overlapped edge cut back to the edge of the overlap.
	 * Example: r1 spans x 0..50 and r2 spans x 40..100, so the overlap is 40..50; it starts at
	 * r2's left edge but does not reach its right edge, so setLeft(50) is called on r2.
	 */
	public void changeCellPos() {
		Rectangle2D r1, r2, rectTmp;
		InterObject ObjectFrame1, ObjectFrame2; 
		double sx1, sx2, sx1e, sx2e, sy1, sy2, sy1e, sy2e;
		
		for(int i=0;i<changePos.size();i++) {
			ObjectFrame1 = (InterObject)changePos.get(i);
			r1 = new Rectangle2D.Double(ObjectFrame1.getLeft(), ObjectFrame1.getTop(), ObjectFrame1.getWidth(), ObjectFrame1.getHeight());
	
			for(int j=0;j<objects.size();j++) {
				ObjectFrame2 = (InterObject)objects.get(j);	
				// The identity check keeps a queued object from being compared with itself.
				if (ObjectFrame2.getType() == 0 && ObjectFrame1 != ObjectFrame2) {		
					r2 = new Rectangle2D.Double(ObjectFrame2.getLeft(), ObjectFrame2.getTop(), ObjectFrame2.getWidth(), ObjectFrame2.getHeight());
					
					if (r1.intersects(r2)) {
						rectTmp = r1.createIntersection(r2);
						if (rectTmp.equals(r2)) {
							// r2 is removed from both lists; decrementing i when its queue
							// position was before i keeps the outer loop from skipping an entry,
							// and j-- keeps the inner loop from skipping the object shifted into
							// slot j.
							objects.remove(j);
							int k = changePos.indexOf(ObjectFrame2);
							if (k >= 0) {
								changePos.remove(k);
								if (k < i) i--;
							}
							j--;
						} else {
							// Edges of the overlap (sx1..sx2, sy1..sy2) and of r2 (sx1e..sx2e,
							// sy1e..sy2e); an edge is moved only when the overlap touches one side
							// of r2 but not the opposite side, so partial overlaps in the middle
							// leave r2 unchanged.
							sx1 = rectTmp.getX();
							sx2 = sx1 + rectTmp.getWidth();
							sy1 = rectTmp.getY();
							sy2 = sy1 + rectTmp.getHeight();
							
							sx1e = r2.getX();
							sx2e = sx1e + r2.getWidth();
							sy1e = r2.getY();
							sy2e = sy1e + r2.getHeight();
							
							if (sx1 == sx1e && sx2 != sx2e) {
								ObjectFrame2.setLeft((int)sx2);
							}
							if (sx2 == sx2e && sx1 != sx1e) {
								ObjectFrame2.setRight((int)sx1);
							}
							if (sy1 == sy1e && sy2 != sy2e) {
								ObjectFrame2.setTop((int)sy2);
							}
							if (sy2 == sy2e && sy1 != sy1e) {
								ObjectFrame2.setBottom((int)sy1);
							}
						}
					}
				}
			}
		}
	}
	
	public int getPaperInfo() {
		return paperInfo;
	}

	public void setPaperInfo(int aPaperInfo) {
		this.paperInfo = aPaperInfo;
	}

	public ListIterator<AITable> getTableIterator() {
		return tableContainer.listIterator();
	}

	public List<AITable> getTable() {
		return tableContainer;
	}
	
	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int aPageNum) {
		this.pageNum = aPageNum;
	}

	/**
	 * Band-aware layout: objects are sorted top-left and then grouped into one TableLayout per
	 * band run or per vertically overlapping block. Type-9 objects go into a single background
	 * grid placed first in the container. When aResetIndex is -1, page tokens are only flagged
	 * instead of replaced.
	 */
	public void CreateTable(AIStyleInfo styleInfo, AIBandInfo bandInfo, int aResetIndex, boolean isOriginalTable) {
		if (objects == null) return;

		if (frames != null) {
			AIFrame tempFrame;
			List<InterObject> tempObjs;
			int size = frames.size();

			for (int i=0; i<size; i++) {
				tempFrame = frames.get(i);
				tempObjs = tempFrame.getAll();
				if (tempObjs != null && !tempObjs.isEmpty()) {
					objects.addAll(tempObjs);
				}
			}
		}

		// maxRight and maxBottom track the largest extent over existing and newly rendered tables;
		// they are only used for the cross-table paper resize at the end.
		long maxRight = 0;
		long maxBottom = 0;
		boolean crossBand = false;
		boolean tableCreated = false;

		// tableCreated records that tables existed before this call, which later turns on merging
		// of vertically overlapping tables.
		if (!tableContainer.isEmpty()) {
			tableCreated = true;
			AITable temp;
			int size = tableContainer.size();
			int etc;

			for (int i=0; i<size; i++) {
				temp = tableContainer.get(i);
				if (temp instanceof CrossTable2) {
					crossBand = true;	
				}

				etc = temp.getRight();
				if (maxRight < etc) {
					maxRight = etc;
				}

				etc = temp.getBottom();
				if (maxBottom < etc) {
					maxBottom = etc;
				}
			}
		}
				
		changeCellPos();
		// The top-left sort matters for the grouping below, which only compares each object with
		// the most recently opened table.
		Collections.sort(objects, new TopLeftComparator());
		
		List<TableLayout> tables = new ArrayList<TableLayout>();
		Vector<InterObject> bgImage = new Vector<InterObject>();
		ListIterator<InterObject> listIter = objects.listIterator();
		
		String strVal1 = styleInfo.request.getParam("decimal_round");
		String strVal2 = styleInfo.request.getParam("skip_Decimal_Point");
		// Any parameter value other than "true" or "false", for example "yes", is treated as
		// "false".
		if (!strVal1.equals("true") && !strVal1.equals("false")) strVal1 = "false";
		if (!strVal2.equals("true") && !strVal2.equals("false")) strVal2 = "false";	
		
		String acceptLang = styleInfo.request.getRequest().getHeader("Accept-Language");
		
		// Requests without an Accept-Language header fall back to "ko-KR" for the formatter
		// locale.
		if (acceptLang == null) 	acceptLang = "ko-KR";
		
		AITextFormat textFormatter = new AITextFormat(Boolean.valueOf(strVal1).booleanValue(), Boolean.valueOf(strVal2).booleanValue(), AIFunction.getLocale(acceptLang));	 
		
		TableLayout table = null;
		String str, tmp;
		ChartNode chartNode;
		
		while (listIter.hasNext()) {
			InterObject obj = listIter.next();

			if (name.equals("")) {
				name = bandInfo.findBandName(obj.getObjectName()); 
			}
			// Type-9 objects bypass text handling and grouping and are collected for the
			// background grid built after the merge step.
			if (obj.getType() == 9) {
                bgImage.add(obj);
            } else {
				str = obj.getObjectText();
				
				if (str.indexOf("#PAGE") != -1 || str.indexOf("#TOTALPAGE") != -1) {
					if (aResetIndex != -1) {
						int page;
						int totalPage; 

						// PageNumberingReset is searched as a sorted list of reset page numbers,
						// and the two entries around pageNum give the section bounds. Example:
						// resets [0, 10, 25] and pageNum 13 give index -3, so the upper bound is
						// the entry at 2 (25) and the lower bound the entry at 1 (10), yielding
						// totalPage 15 and page 3. An exact hit at pageNum 10 uses entries 1 and
						// 0, giving totalPage 10 and page 10.
						int index = Collections.binarySearch(manager.PageNumberingReset, Integer.valueOf(pageNum));
												
						if (index < 0) {
							totalPage = manager.PageNumberingReset.get(-(index+1)).intValue() - manager.PageNumberingReset.get(-(index+2)).intValue();
							page = pageNum - manager.PageNumberingReset.get(-(index+2)).intValue();
						
						} else {
							totalPage = manager.PageNumberingReset.get(index).intValue() - manager.PageNumberingReset.get(index-1).intValue();
							page = pageNum - manager.PageNumberingReset.get(index-1).intValue();
						}
					
						// "#PAGE" never occurs inside "#TOTALPAGE", so replacing it first leaves
						// the total-page token intact.
						tmp = str.replace("#PAGE", Integer.toString(page));
						str = tmp.replace("#TOTALPAGE", Integer.toString(totalPage));
						obj.setObjectText(str);
					} else {
						// The text is left unchanged and the object is only marked as holding a
						// page variable.
						obj.isPageVar = true;
					}
				}

				boolean parseComplete = false;
				
				// Escape tokens are turned into their literal characters only after page
				// substitution, so a "#" produced from AI{S} is not read as a page token in this
				// pass.
				if (str.indexOf("AI{P}") != -1) {
					str = str.replace("AI{P}", "^");
					parseComplete = true;
				}
				if (str.indexOf("AI{F}") != -1) {
					str = str.replace("AI{F}", "@");
					parseComplete = true;
				}
				if (str.indexOf("AI{S}") != -1) {
					str = str.replace("AI{S}", "#");
					parseComplete = true;
				}
				if (str.indexOf("AI{E}") != -1) {
					str = str.replace("AI{E}", "=");
					parseComplete = true;
				}
				
				if (parseComplete)
					obj.setObjectText(str);

				// A nonzero result from defineFormat means the style has a display format; the
				// text is replaced with the formatted value, and for format types 1 and 4 the
				// unformatted source text and type are kept on the object.
				if (textFormatter.defineFormat(styleInfo.getDisplayFormat(obj.getStyle())) != 0) {
					String sourceStr = obj.getObjectText();
					obj.setObjectText(textFormatter.getTextFormat(sourceStr));
					int format = textFormatter.getFormatType();
					if (format == 1 || format == 4) {
						obj.setFormatType(format);
						obj.setStrFormat(sourceStr);
						
						String strReportMode = manager.reqres.getParameter("reportMode");
						if (textFormatter.enableChangeFormat && "EXCEL".equals(strReportMode)) {
							// For EXCEL report mode the object's display format is replaced, and
							// changeObjectProperty returns the style index the object now uses.
							int changedStyle = styleInfo.changeObjectProperty(obj.getStyle(), "displayFormat", textFormatter.getChangedFormat(), obj);
							obj.setStyle(changedStyle);
						}
					} 
					obj.isFormatChanged = true;
					
				}
 
				if (table == null) {	
				} else { 
					int minTop = table.getMinTop();
					int tableBottom = table.getMaxBottom();
					int objTop = obj.getTop();
					int objBot = obj.getBottom();
					
					// An object joins the open table when its top falls inside the table's
					// vertical span, when its bottom does, or when the object encloses that span;
					// otherwise it goes through the band rules below.
					if (minTop <= objTop && objTop <= tableBottom) {
						table.addObject(obj);
						continue;
					
					} else if ((minTop <= objTop && tableBottom > objTop) ||
							(minTop <= objBot && tableBottom >= objBot) ||
							(minTop >= objTop && tableBottom <= objBot)) {
						table.addObject(obj);
						continue;
					}
				}
				/* band  */
				chartNode = bandInfo.findRule(obj.getObjectName());
				if (chartNode != null) {  
					if ((!chartNode.value.equals("") && !chartNode.title.equals("repeat"))) {
						tmp = chartNode.value;
						// Follows the chain of linked rules until reaching one with an empty value
						// or a "repeat" title, so objects of linked bands end up under that final
						// band's name.
						while (!((chartNode = bandInfo.findRuleInBands(tmp)).value.equals("") || chartNode.title.equals("repeat"))) {
							tmp = chartNode.value;
						}
					}					
					// 이전 밴드 이어지는 band
					if (table == null || !chartNode.name.equals(table.getName().substring(0, table.getName().lastIndexOf('_', table.getName().lastIndexOf('_') - 1)))) {
						// Table names are band_page_count, and the substring before the last two
						// underscores recovers the band. Example: "detail_3_2" yields "detail", so
						// the next object of band detail keeps filling that table rather than
						// starting a new one.
						table = new TableLayout(chartNode.name+"_"+pageNum+"_"+(tables.size()+1));
						tables.add(table);
					}
					table.addObject(obj);
				} else {
					// An object with no band rule always starts its own table, even when the
					// previous table had the same kind.
					table = new TableLayout("band_"+pageNum+"_"+(tables.size()+1));
					tables.add(table);
					table.addObject(obj);
				}
			}
		}
		
		objects.clear();
		// With copyProtection equal to the string "null" the list is dropped, so later addObject
		// calls with no frame open depend on init recreating it.
		if (manager.reqres.copyProtection.equals("null")) {
			objects = null;
		}
		ListIterator<TableLayout> tableIter = tables.listIterator();
		
		while (tableIter.hasNext()) {
			AITableGrid gTable = new AITableGrid();
				
			table = tableIter.next();
			table.renderTo(gTable, styleInfo, isOriginalTable);

			tableContainer.add(gTable);

			int t = gTable.getRight();
			if (maxRight < t) {
				maxRight = t;
			}
			t = gTable.getBottom();
			if (maxBottom < t) {
				maxBottom = t;
			}
		}
		
		if (tableCreated) {
			// Sorting by the table's natural order lets the pass below merge each run of
			// consecutive tables whose tops fall inside the running span. Example: tables spanning
			// 0..100, 50..120 and 130..200 produce a merge of the first two (the span grows to
			// 120), and the third stays separate because 130 is past 120.
			Collections.sort(tableContainer); 

			AITable table1, table2;
			List<AITable> tableTmp = new ArrayList<AITable>();
			
			int top1, bottom1;

			int size = tableContainer.size();
			for (int i = 0; i < size - 1; i++) {
				table1 = tableContainer.get(i);
				top1 = table1.getTop();
				bottom1 = table1.getBottom();

				tableTmp.add(table1); 

				for (int j = i + 1; j < size; j++) {
					table2 = tableContainer.get(j);
					// A table joins the group only if its top lies within [top1, bottom1]; the
					// first one that doesn't ends the group.
					if (!(top1 <= table2.getTop() && bottom1 >= table2.getTop())) { 
						break;
					}

					bottom1 = table2.getBottom();

					tableTmp.add(table2); 
					// The joined table is removed in place, so size and j are decremented to keep
					// the indices aligned.
					tableContainer.remove(j);
					size--;
					j--;
				}

				if (tableTmp.size() > 1) {
					AITableGrid merge = new AITableGrid();
					merge.mergeFrom(tableTmp, isOriginalTable);
					// The merged grid replaces the group's first table at position i.
					tableContainer.set(i, merge);
				}

				tableTmp.clear();
			}
		}
		
		for (int i = 0; i < bgImage.size(); i++) {
            if (i == 0) {
                table = new TableLayout("bgImage_"+pageNum+"_"+(tables.size()+1));
            }
            table.addObject(bgImage.get(i)); 
            if (i == bgImage.size() - 1) {
                AITableGrid bgTable = new AITableGrid();
                table.renderTo(bgTable, styleInfo, isOriginalTable);
                // Inserted at index 0 so the background grid comes before every other table.
                tableContainer.add(0, bgTable);

                int t = bgTable.getRight();
                if (maxRight < t) {
					maxRight = t;
				}
				t = bgTable.getBottom();
				if (maxBottom < t) {
					maxBottom = t;
				}
            }
        }
		
		if (crossBand) {
			AIPaperInfo pInfo = styleInfo.getPaperInfo(this.paperInfo);
			
			// Multiplying by 254/72 converts points to tenths of a millimetre, the MM_LOMETRIC
			// unit of the paper size. Example: maxRight 700 plus a right margin of 20 gives 720 *
			// 254 / 72 = 2540, that is 254 mm.
			long right = Math.round((maxRight + pInfo.getRightMargin()) * 254 / 72);
			long bottom = Math.round((maxBottom + pInfo.getBottomMargin() + pInfo.getFooterMargin()) * 254 / 72);
			long hor = pInfo.getWidth(AIPaperInfo.MM_LOMETRIC, true);
			long ver = pInfo.getHeight(AIPaperInfo.MM_LOMETRIC, true);
			
			// The paper is enlarged only when content overflows in some direction, and each
			// dimension keeps at least the original paper size.
			if (right > hor || bottom > ver) {
				if (right < hor) {
					right = hor;
				}
				if (bottom < ver) {
					bottom = ver;	
				}
				
				AIPaperInfo newPaperInfo = new AIPaperInfo();
				StringTokenizer entries = new StringTokenizer("name|size|value|orientation|margin", "|");
				StringTokenizer values;
				
				if (pInfo.getLandScape()) {
					// Landscape paper lists the size as bottom x right, so the height figure comes
					// first in that case.
					values = new StringTokenizer("User Define|"+bottom+"x"+right+"|256|HORIZONTAL|0 0 0 0", "|");
				} else {   
					values = new StringTokenizer("User Define|"+right+"x"+bottom+"|256|VERTICAL|0 0 0 0", "|");
				}
				
				newPaperInfo.setInfo(entries, values);
				// The new user-defined paper is registered in the style and this page switches to
				// the index returned for it.
				paperInfo = styleInfo.addPaperInfo(newPaperInfo);
			}			

		}
		
		bgImage.clear();
		tables.clear();
	}
			
	/**
	 * Single-grid layout: after this call tableContainer always holds exactly one grid. Page
	 * tokens are always substituted, with no band grouping or sorting.
	 */
	public void CreateTable(AIStyleInfo styleInfo, int aBottomY, boolean isOriginalTable) {
		// With no loose objects and several existing tables, those tables are merged and returned
		// directly; nothing is rendered and frames are not read.
		if (objects.isEmpty() && tableContainer.size() > 1) {
			AITableGrid merge = new AITableGrid();
			merge.mergeFrom(tableContainer, isOriginalTable);
			tableContainer.clear();
			tableContainer.add(merge);
			return;
		}
		
		if (frames != null) {
			AIFrame tempFrame;
			List<InterObject> tempObjs;
			int size = frames.size();

			for (int i=0; i<size; i++) {
				tempFrame = frames.get(i);
				tempObjs = tempFrame.getAll();

				if (tempObjs != null) {
					objects.addAll(tempObjs);
				}
			}
		}

		changeCellPos();
		TableLayout table = new TableLayout("excel_"+pageNum+"_1"); 	
		
		String strVal1 = styleInfo.request.getParam("decimal_round");
		String strVal2 = styleInfo.request.getParam("skip_Decimal_Point");

		if (!strVal1.equals("true") && !strVal1.equals("false")) strVal1 = "false";
		if (!strVal2.equals("true") && !strVal2.equals("false")) strVal2 = "false";	
		
		String acceptLang = styleInfo.request.getRequest().getHeader("Accept-Language");
				
		if (acceptLang == null)  acceptLang = "ko-KR";
		
		AITextFormat textFormatter = new AITextFormat(Boolean.valueOf(strVal1).booleanValue(), Boolean.valueOf(strVal2).booleanValue(), AIFunction.getLocale(acceptLang));	 
		
		AIBandInfo bandInfo = manager.getBandInfo();

		ListIterator<InterObject> listIter = objects.listIterator();
		String str, tmp;
		
		while (listIter.hasNext()) {
			InterObject obj = listIter.next(); 
			if (name.equals("")) {
				name = bandInfo.findBandName(obj.getObjectName()); 
			}
			
			str = obj.getObjectText();

			if (str.indexOf("#PAGE") != -1 || str.indexOf("#TOTALPAGE") != -1) {
				int page;
				int totalPage; 
				int index = Collections.binarySearch(manager.PageNumberingReset, Integer.valueOf(pageNum));
				if (index < 0) {                            
					totalPage = manager.PageNumberingReset.get(-(index+1)).intValue() - manager.PageNumberingReset.get(-(index+2)).intValue();
					page = pageNum - manager.PageNumberingReset.get(-(index+2)).intValue();
				} else {
					totalPage = manager.PageNumberingReset.get(index).intValue() - manager.PageNumberingReset.get(index-1).intValue();
					page = pageNum - manager.PageNumberingReset.get(index-1).intValue();
				}
				tmp = str.replace("#PAGE", Integer.toString(page));
				str = tmp.replace("#TOTALPAGE", Integer.toString(totalPage));
				obj.setObjectText(str);
			}
			
			boolean parseComplete = false;
				
			if (str.indexOf("AI{P}") != -1) {
				str = str.replace("AI{P}", "^");
				parseComplete = true;
			}
			if (str.indexOf("AI{F}") != -1) {
				str = str.replace("AI{F}", "@");
				parseComplete = true;
			}
			if (str.indexOf("AI{S}") != -1) {
				str = str.replace("AI{S}", "#");
				parseComplete = true;
			}
			if (str.indexOf("AI{E}") != -1) {
				str = str.replace("AI{E}", "=");
				parseComplete = true;
			}
				
			if (parseComplete)
				obj.setObjectText(str);
				
			if (textFormatter.defineFormat(styleInfo.getDisplayFormat(obj.getStyle())) != 0) {
				String sourceStr = obj.getObjectText();
				obj.setObjectText(textFormatter.getTextFormat(sourceStr));
				int format = textFormatter.getFormatType();
				if (format == 1 || format == 4) {
					obj.setFormatType(format);
					obj.setStrFormat(sourceStr);
					
					String strReportMode = manager.reqres.getParameter("reportMode");
						
					if (textFormatter.enableChangeFormat && "EXCEL".equals(strReportMode)) {
						int changedStyle = styleInfo.changeObjectProperty(obj.getStyle(), "displayFormat", textFormatter.getChangedFormat(), obj);
							
						obj.setStyle(changedStyle);
					}
				} 
				obj.isFormatChanged = true;
					
			}

			// Every object goes into the one layout named excel_<page>_1.
			table.addObjectAll(obj); 
		}

		AITableGrid gTable = new AITableGrid();
		table.renderTo(gTable, styleInfo, isOriginalTable);
		
		tableContainer.add(gTable);
		
		// The new grid is merged with any tables already present, leaving one grid in the
		// container.
		if (tableContainer.size() > 1) {
			gTable = new AITableGrid();
			gTable.mergeFrom(tableContainer, isOriginalTable);
			tableContainer.clear();
			tableContainer.add(gTable);
		}
	}
	
	/**
	 * Like the single-grid overload, but objects of some bands are skipped using headers, an array
	 * of at least four entries. This method writes entries 0 to 2 and only reads entry 3, so a
	 * caller passing the same array across calls has each call compare against what earlier calls
	 * recorded.
	 */
	public void CreateTable(AIStyleInfo styleInfo, int aHeaderHeight, int aCompanyHeight, boolean isOriginalTable, String[] headers) {
		AIBandInfo bandInfo = manager.getBandInfo();
		if (frames != null) {
			AIFrame tempFrame;
			List<InterObject> tempObjs;
			int size = frames.size();

			for (int i=0; i<size; i++) {
				tempFrame = frames.get(i);
				tempObjs = tempFrame.getAll();
				if (tempObjs != null) {
					objects.addAll(tempObjs);
				}
			}
		}
		
		changeCellPos();
		TableLayout table = new TableLayout("excel_"+pageNum+"_1"); 		
		String strVal1 = styleInfo.request.getParam("decimal_round");
		String strVal2 = styleInfo.request.getParam("skip_Decimal_Point");
		if (!strVal1.equals("true") && !strVal1.equals("false")) strVal1 = "false";
		if (!strVal2.equals("true") && !strVal2.equals("false")) strVal2 = "false";	
		
		String acceptLang = styleInfo.request.getRequest().getHeader("Accept-Language");
		if (acceptLang == null) acceptLang = "ko-KR";
		
		AITextFormat textFormatter = new AITextFormat(Boolean.valueOf(strVal1).booleanValue(), Boolean.valueOf(strVal2).booleanValue(), AIFunction.getLocale(acceptLang));	 
			
		ListIterator<InterObject> listIter = objects.listIterator();
		String headerName = "";
		String repeatName = "";
		String repeatValue = "";

		String str, tmp;
		ChartNode chartNode;
		
		while (listIter.hasNext()) {
			InterObject obj = listIter.next(); 
			if (name.equals("")) {
				name = bandInfo.findBandName(obj.getObjectName()); 
			}
			
			chartNode = bandInfo.findRule(obj.getObjectName());
			if (chartNode != null) {				
				// Footer objects are kept only when aHeaderHeight equals aCompanyHeight - 1.
				if (chartNode.title.equals("footer")) {
					if(aHeaderHeight != aCompanyHeight - 1) {
						continue;
					}
				} else if (chartNode.title.equals("header")) {
						headerName = chartNode.name;
						if (chartNode.name.equals(headers[3])) {
							continue;
						}
				} else if (chartNode.title.equals("repeat_header")) {
						repeatName = chartNode.name;
						repeatValue = chartNode.value;
						// A repeat header whose name and value match those recorded in headers[0]
						// and headers[1] is skipped.
						if (chartNode.name.equals(headers[0]) && chartNode.value.equals(headers[1])) {
							continue;
						}
				} else if (chartNode.title.equals("repeat")) {
						// On a "repeat" object, the most recent header and repeat-header seen in
						// this call are stored for the next comparison.
						headers[2] = headerName;
						headers[0] = repeatName;
						headers[1] = repeatValue;
				}
			}

			// Skipped objects receive neither page substitution nor formatting; they only may have
			// set the page name above.
			str = obj.getObjectText();
				
			if (str.indexOf("#PAGE") != -1 || str.indexOf("#TOTALPAGE") != -1) {
				int page;
				int totalPage; 
				int index = Collections.binarySearch(manager.PageNumberingReset, Integer.valueOf(pageNum));
				if (index < 0) {                            
					totalPage = manager.PageNumberingReset.get(-(index+1)).intValue() - manager.PageNumberingReset.get(-(index+2)).intValue();
					page = pageNum - manager.PageNumberingReset.get(-(index+2)).intValue();
				} else {
					totalPage = manager.PageNumberingReset.get(index).intValue() - manager.PageNumberingReset.get(index-1).intValue();
					page = pageNum - manager.PageNumberingReset.get(index-1).intValue();
				}
				tmp = str.replace("#PAGE", Integer.toString(page));
				str = tmp.replace("#TOTALPAGE", Integer.toString(totalPage));
				obj.setObjectText(str);
			}
			
			boolean parseComplete = false;
				
			if (str.indexOf("AI{P}") != -1) {
				str = str.replace("AI{P}", "^");
				parseComplete = true;
			}
			if (str.indexOf("AI{F}") != -1) {
				str = str.replace("AI{F}", "@");
				parseComplete = true;
			}
			if (str.indexOf("AI{S}") != -1) {
				str = str.replace("AI{S}", "#");
				parseComplete = true;
			}
			if (str.indexOf("AI{E}") != -1) {
				str = str.replace("AI{E}", "=");
				parseComplete = true;
			}
				
			if (parseComplete)
				obj.setObjectText(str);
				
			if (textFormatter.defineFormat(styleInfo.getDisplayFormat(obj.getStyle())) != 0) {
				String sourceStr = obj.getObjectText();
				obj.setObjectText(textFormatter.getTextFormat(sourceStr));
				int format = textFormatter.getFormatType();
				if (format == 1 || format == 4) {
					obj.setFormatType(format);
					obj.setStrFormat(sourceStr);
					
					String strReportMode = manager.reqres.getParameter("reportMode");
						
					if (textFormatter.enableChangeFormat && "EXCEL".equals(strReportMode)) {
						int changedStyle = styleInfo.changeObjectProperty(obj.getStyle(), "displayFormat", textFormatter.getChangedFormat(), obj);
							
						obj.setStyle(changedStyle);
						
					}
				} 
				obj.isFormatChanged = true;
					
			}

			table.addObjectAll(obj);
		}

		AITableGrid gTable = new AITableGrid();
		table.renderTo(gTable, styleInfo, isOriginalTable);
		
		tableContainer.add(gTable);
		
		if (tableContainer.size() > 1) {
			gTable = new AITableGrid();
			gTable.mergeFrom(tableContainer, isOriginalTable);
			tableContainer.clear();
			tableContainer.add(gTable);
		}
	}

	/**
	 * Reuses an existing frame with the same name or appends a new one. It makes that frame
	 * current, so following addObject and getObject calls use it until closeFrame.
	 */
	public AIFrame openFrame(String aName) {
		if (frames == null) {
			frames = new ArrayList<AIFrame>();
		}

		AIFrame temp = null;
		frame = null;
		int size = frames.size();
		for (int i=0; i<size; i++) {
			temp = frames.get(i);
			String name = temp.getName();
			if ((name.hashCode() == aName.hashCode()) &&
				 name.equals(aName)) {
				 frame = temp;
				 break;
			}
		}
		
		if (frame == null) {
			frame = new AIFrame(aName);
			frames.add(frame);
		}
		return frame;
	}

	/**
	 * Only stops routing; the frame and its objects stay in frames until CreateTable copies them
	 * or init drops them.
	 */
	public void closeFrame() {
		frame = null;
	}
}
