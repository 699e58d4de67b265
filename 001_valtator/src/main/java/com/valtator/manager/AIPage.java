/*
 * Collects the positioned report objects of one page and turns them into ReportTable instances
 * kept in tableContainer. Objects arrive through addObject, either straight into the page list or,
 * between openFrame and closeFrame, into a named AIFrame; tables built elsewhere arrive through
 * addTable. Each CreateTable overload first copies every frame's objects into the page list and
 * calls changeCellPos to trim overlapping type-0 cells. It then rewrites page-number and escape
 * tokens, applies display formats, and fills bands into tables. The band overload groups objects
 * into header, footer and body bands and may enlarge the paper; the other two put everything in
 * one band and merge all tables into one. init resets the page for reuse, and close empties its
 * lists.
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

/**
 * Per-page state: the private frame field, when non-null, redirects addObject and getObject to
 * that frame instead of the page-level objects list.
 */
public class AIPage {
    /**
     * Stays null until the first openFrame; every CreateTable overload checks for null before
     * copying frame objects into objects.
     */
    protected List<AIFrame> frames = null;
    /**
     * Holds tables added through addTable before CreateTable and the tables CreateTable produces;
     * getTable and getTableIterator hand out this live list.
     */
    protected List<AITable> tableContainer;
    protected List<ReportEntry> secureImageContainer;
    protected List<BcqreImage> bcqreImageContainer;
    /**
     * Loose objects of the page, in insertion order; the band-based CreateTable empties it and may
     * set it to null, after which init creates a new list.
     */
    protected List<InterObject> objects;
    /**
     * Type-0 objects registered by setChangeCellPos; each one trims or removes the other type-0
     * objects it overlaps when changeCellPos runs.
     */
    protected List<InterObject> changePos;
    protected int pageNum, paperInfo;
    protected AIScriptManager manager;
    protected String name = "";
    /**
     * Cleared by close but not by init.
     */
    protected Map<String, Integer> drawObjectKey;

    Map<String, Object> objectMap = new HashMap<>();

    /**
     * frames and frame start as null, so objects added right after construction go to the page
     * list.
     */
    public AIPage(int pageNum, int paperInfo, AIScriptManager manager) {
        objects = new ArrayList<>();
        changePos = new ArrayList<>();
        tableContainer = new ArrayList<>();
        secureImageContainer = new ArrayList<>();
        bcqreImageContainer = new ArrayList<>();

        this.pageNum = pageNum;
        this.paperInfo = paperInfo;
        this.manager = manager;
        drawObjectKey = new HashMap<>();
    }

    /**
     * Reuses the page for a new page number: drops open and collected frames so later addObject
     * calls go to the page list again; drawObjectKey is kept.
     */
    public void init(int pageNum, int paperInfo) {
        // objects can be null here when the band-based CreateTable nulled it under copy
        // protection.
        if(objects == null) {
            objects = new ArrayList<>();
        } else {
            objects.clear();
        }
        changePos.clear();
        tableContainer.clear();
        secureImageContainer.clear();
        bcqreImageContainer.clear();

        frames = null;
        frame = null;

        this.pageNum = pageNum;
        this.paperInfo = paperInfo;
        name = "";
    }

    /**
     * Empties the collections but keeps frames, the open frame, name, pageNum and paperInfo.
     */
    public void close() {
        // 오브젝트 닫기, 테이블 닫기
        if(objects != null) {
            objects.clear();
        }
        changePos.clear();
        tableContainer.clear();
        secureImageContainer.clear();
        bcqreImageContainer.clear();
        drawObjectKey.clear();

    }

    public void addTable(AITable table) {
        tableContainer.add(table);
    }

    /**
     * While a frame opened by openFrame is still open, the object belongs to that frame and only
     * reaches objects when CreateTable copies frame contents.
     */
    public void addObject(InterObject object) {
        if(frame != null) {
            frame.addObject(object);
            return ;
        }
        objects.add(object);
    }

    /**
     * Scans from the end, so with duplicate names the most recently added object wins; null when
     * nothing matches. With a frame open, only that frame is searched.
     */
    public InterObject getObject(String key) {
        int size;
        InterObject obj;
        String name;

        if(frame != null) {
            return frame.getObject(key);
        }
        for(int i=((size = objects.size()) - 1); i >= 0; i--) {
            obj = objects.get(i);
            name = obj.getObjectName();
            // The hashCode comparison is a cheap pre-check; equals decides.
            if(name.hashCode() == key.hashCode() && name.equals(key)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Only objects of type 0 are registered; every other type is ignored without error.
     */
    public void setChangeCellPos(InterObject obj) {
        if(obj.getType() == 0) {
            changePos.add(obj);
        }
    }

    /**
     * Each registered object's rectangle is fixed before its inner loop and never changed; only
     * the other type-0 objects in objects are cut back. A target lying wholly inside the object is
     * removed; otherwise a target edge is moved to the edge of the overlap when that side lines up
     * with the target's own edge. Example: object (0,0,100,50), target (80,0,60,50): overlap x
     * 80..100, y 0..50; overlap left 80 equals target left 80 while right 100 differs from 140, so
     * setLeft(100); the vertical sides match fully and stay.
     */
    public void changeCellPos() {
        InterObject obj;
        InterObject target;
        Rectangle2D objRect;
        Rectangle2D targetRect;

        double oSX;
        double oSY;
        double oLX;
        double oLY;
        double tSX;
        double tSY;
        double tLX;
        double tLY;

        Rectangle2D rect;


        for(int i=0; i < changePos.size(); i++) {
            obj = changePos.get(i);
            objRect = new Rectangle2D.Double(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight());
            for(int j=0; j < objects.size(); j++) {
                target = objects.get(j);
                if(target.getType() == 0 && target != obj) {
                    targetRect = new Rectangle2D.Double(target.getLeft(), target.getTop(), target.getWidth(), target.getHeight());
                    if (objRect.intersects(targetRect)) {
                        rect = objRect.createIntersection(targetRect);
                        // The intersection equals the target exactly when the target is fully
                        // covered.
                        if (rect.equals(targetRect)) {
                            // Decrementing j makes the loop revisit the element that shifted into
                            // slot j after removal.
                            objects.remove(j);
                            j--;
                        } else {

                            // From here the t variables hold the overlap bounds and the o
                            // variables, after reassignment below, the target bounds.
                            tSX = (oSX = rect.getX());
                            tSY = (oSY = rect.getY());
                            tLX = oSX + rect.getWidth();
                            tLY = oSY + rect.getHeight();

                            oSX = targetRect.getX();
                            oSY = targetRect.getY();
                            oLX = oSX + targetRect.getWidth();
                            oLY = oSY + targetRect.getHeight();
                            // When the overlap touches neither edge on an axis, or covers the full
                            // span on it, nothing changes on that axis.
                            if (tSX == oSX && tLX != oLX) {
                                // The double bound is truncated to int by the cast.
                                target.setLeft((int)tLX);
                            }
                            if (tLX == oLX && tSX != oSX) {
                                target.setRight((int)tSX);
                            }
                            if (tSY == oSY && tLY != oLY) {
                                target.setTop((int)tLY);
                            }
                            if (tLY == oLY && tSY != oSY) {
                                target.setBottom((int)tSY);
                            }
                        }
                    }
                }
            }
        }
    }

    public int getPaperInfo() {return paperInfo;}
    public void setPaperInfo(int pinfo) {
        this.paperInfo = pinfo;
    }

    /**
     * Iterator over the live list, so removals through it affect the page.
     */
    public ListIterator<AITable> getTableIterator() {
        return tableContainer.listIterator();
    }

    public List<AITable> getTable() {
        return tableContainer;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * Band-based layout. Sorted objects are read in order; each joins the current band when its
     * vertical span overlaps a body band or its label matches a header or footer band, otherwise a
     * new band is started. Each band becomes a ReportTable. Pre-added tables are merged with
     * vertically overlapping neighbours, background objects get a table at index 0, and the paper
     * grows when the content is too large and a MergedTable was present.
     */
    public void CreateTable(AIStyleInfo scriptManager, AIBandInfo bandInfo, int pageNumberReset, boolean isEX) {

        // objects is null after an earlier call under copy protection, and nothing is rebuilt
        // then.
        if(objects == null) { return ; }
        // Frame objects join the loose objects so they are trimmed, sorted and banded with them;
        // empty frames are skipped.
        if(frames != null) {
            List frameObjects;
            int len = frames.size();
            int i = 0;
            for(i = 0; i < len; i++) {
                if((frameObjects = frames.get(i).getAll()) != null && !frameObjects.isEmpty()) {
                    objects.addAll(frameObjects);
                }
            }
        }
        long lastXPos = 0;
        long lastYPos = 0;
        boolean isSecureTextExist = false;
        boolean isTableExist = false;

        int xPos;
        int yPos;
        // Only tables added before this call are measured here; a MergedTable among them is what
        // later enables the paper-size check.
        if(tableContainer.isEmpty() == false) {
            isTableExist = true;
            int tableNum = tableContainer.size();
            AITable table;
            for(int tbNum = 0; tbNum < tableNum; tbNum++) {
                table = tableContainer.get(tbNum);
                if(table instanceof MergedTable) {
                    isSecureTextExist = true;
                }
                xPos = table.getRight();
                if(lastXPos < xPos) {
                    lastXPos = xPos;
                }
                yPos = table.getBottom();
                if(lastYPos < yPos) {
                    lastYPos = yPos;
                }
            }
        }

        // Overlaps are trimmed before sorting so removed cells never reach a band.
        changeCellPos();
        Collections.sort(objects, new PositionComparator());

        InterObject object;
        ListIterator<InterObject> oit;
        List<Band> bands = new ArrayList<>();
        Band band = null;

        Vector<InterObject> bgObjects = new Vector<>();
        int top;

        int bottom;
        String tempText;
        String text;

        // Any value other than the exact strings true or false is treated as false.
        String displayFormat = scriptManager.reqres.getParam("decimal_round");
        String skipDecimal = scriptManager.reqres.getParam("skip_Decimal_Point");

        if(!displayFormat.equals("true") && !displayFormat.equals("false")) {
            displayFormat = "false";
        }

        if(!skipDecimal.equals("true") && !skipDecimal.equals("false")) {
            skipDecimal = "false";
        }

        // The locale comes from the request's Accept-Language header, with ko-KR when the header
        // is absent.
        String lang = scriptManager.reqres.getRequest().getHeader("Accept-Language");
        if(lang == null) {
            lang = "ko-KR";
        }

        AITextFormat textFormat = new AITextFormat(Boolean.valueOf(displayFormat), Boolean.valueOf(skipDecimal), AIFunction.getLocale(lang));

        oit = objects.listIterator();
        String bandLabel;
        BandNode element;
        String pNum;

        while(oit.hasNext()) {
            object = oit.next();
            // The page name comes from the first object whose band lookup yields a non-empty name.
            if(name.equals("")) {
                name = bandInfo.findBandName(object.getObjectName());
            }

            // Type-9 objects skip all text handling and banding; they are gathered into one
            // background table after the loop.
            if(object.getType() == 9) {
                bgObjects.add(object);
                continue;
            }

            tempText = object.getObjectText();
            int pos = tempText.indexOf("#PAGE");
            if(pos != -1 || tempText.indexOf("#TOTALPAGE") != -1) {

                // PageNumberingReset must be sorted for binarySearch and hold a boundary below and
                // one at or above pageNum. Example with [0, 5, 12] and pageNum 7: idx is -3, so
                // the boundaries are 12 and 5, total 7 and current page 2. Page 5 is found at idx
                // 1: total 5 - 0 = 5, page 5, so a boundary page ends its segment.
                if(pageNumberReset != -1) {
                    int idx;
                    int totalCount;
                    int curPageNum;
                    if((idx = Collections.binarySearch(manager.PageNumberingReset, pageNum)) < 0) {
                        totalCount = manager.PageNumberingReset.get(- (idx + 1)) - manager.PageNumberingReset.get(- (idx + 2));
                        curPageNum = pageNum - manager.PageNumberingReset.get(- (idx + 2));
                    } else {
                        totalCount = manager.PageNumberingReset.get(idx) - manager.PageNumberingReset.get(idx-1);
                        curPageNum = pageNum - manager.PageNumberingReset.get(idx-1);
                    }
                    pNum = Integer.toString(curPageNum);
                    tempText = tempText.replace("#PAGE", pNum);
                    tempText = tempText.replace("#TOTALPAGE", Integer.toString(totalCount));
                    object.setObjectText(tempText);
                } else {
                    // With -1 the tokens stay in the text and the flag marks the object for page
                    // numbering elsewhere.
                    object.isPageVar = true;
                }
            }

            // Escape tokens are resolved after the page tokens, so a # produced from AI{S} is
            // never read as a page token.
            boolean change = false;
            pos = tempText.indexOf("AI{P}");
            if(pos != -1) {
                text = tempText.replace("AI{P}", "^");
                tempText = text;
                change = true;
            }
            pos = tempText.indexOf("AI{F}");
            if(pos != -1) {
                text = tempText.replace("AI{F}", "@");
                tempText = text;
                change = true;
            }
            pos = tempText.indexOf("AI{S}");
            if(pos != -1) {
                text = tempText.replace("AI{S}", "#");
                tempText = text;
                change = true;
            }
            pos = tempText.indexOf("AI{E}");
            if(pos != -1) {
                text = tempText.replace("AI{E}", "=");
                tempText = text;
                change = true;
            }
            // Page-token changes were already written back above; this writes back only the escape
            // replacements.
            if(change) {
                object.setObjectText(tempText);
            }

            // A non-zero result from defineFormat means the style carries a display format; the
            // text is reformatted and, for format types 1 and 4, the unformatted text is kept
            // through setStrFormat.
            if(textFormat.defineFormat(scriptManager.getDisplayFormat(object.getStyle())) != 0) {
                tempText = object.getObjectText();
                object.setObjectText(textFormat.getTextFormat(tempText));

                int formatType = textFormat.getFormatType();
                if(formatType == 1 || formatType == 4) {
                    object.setFormatType(formatType);
                    object.setStrFormat(tempText);

                    String reportMode = manager.reqres.getParameter("reportMode");
                    // Only in EXCEL report mode, and only when the formatter allows it, is the
                    // style's displayFormat property itself rewritten.
                    if(textFormat.enableChangeFormat && "EXCEL".equals(reportMode)) {
                        object.setStyle(scriptManager.changeObjectProperty(object.getStyle(), "displayFormat", textFormat.getChangedFormat(), object));
                    }
                }

                object.isFormatChanged = true;
            }

            // An object with no band element is logged but still laid out; it starts or joins a
            // generic band.
            element = bandInfo.findElement(object.getObjectName());
            if(element == null) {
                scriptManager.reqres.getLogger().error("null object name=" + object.getObjectName());
            }

            if(band != null) {
                int bandLabelId;
                // 1: 헤더 밴드, 2: 푸터 밴드
                if((bandLabelId = band.getBandType()) != 1 && bandLabelId != 2) {
                    if(element == null || !"footer".equals(element.label) && !"header".equals(element.label)) {
                        top = band.getTop();
                        bottom = band.getBottom();
                        // Here yPos holds the object's top and xPos its bottom.
                        yPos = object.getTop();
                        xPos = object.getBottom();
                        if(top <= yPos && yPos <= bottom) {
                            band.addObject(object);
                            continue;
                        } else if(top <= yPos && bottom > yPos || top <= xPos && bottom >= xPos || top >= yPos  && bottom <= xPos) {
                            band.addObject(object);
                            continue;
                        }
                    }
                } else if(element != null && (bandLabelId == 1 && "header".equals(element.label) || bandLabelId == 2 && "footer".equals(element.label))) {
                    band.addObject(object);
                    continue;
                }

            }

            if(element != null) {
                bandLabel = element.label;

                if(!bandLabel.equals("footer") && !bandLabel.equals("header")) {
                    // Follows each element's text reference through findElementDeep until an
                    // element has empty text or the repeat label, so nested elements land in the
                    // band of that element.
                    if(element.text.equals("") == false && bandLabel.equals("repeat") == false) {
                        text = element.text;
                        do {
                            element = bandInfo.findElementDeep(text);
                            if(element.text.equals("") == false && element.label.equals("repeat") == false) {
                                text = element.text;
                            } else {
                                break;
                            }
                        } while(true);
                    }
                    // 스키마 비교 시 같은 band id 인 경우 하나의 band 로 묶기위해
                    if(band == null || element.id.equals(band.getName().substring(0, band.getName().indexOf('_'))) == false) {
                        band = new Band(element.id + "_" + pageNum + "_" + (bands.size() + 1));
                        bands.add(band);
                    }
                } else {
                    // Every header or footer object that did not join the current band starts a
                    // band of its own, typed 1 or 2.
                    band = new Band(element.id + "_" + pageNum + "_" + (bands.size() + 1));
                    if(bandLabel.equals("header")) {
                        band.setBandType(1);
                    }
                    if(bandLabel.equals("footer")) {
                        band.setBandType(2);
                    }
                    bands.add(band);
                }
            } else {
                // With no element, each such object opens a generic band, though following body
                // objects may join it by overlap.
                pNum = "band_" + pageNum + "_" + (bands.size() + 1);
                band = new Band(pNum);
                bands.add(band);
            }
            band.addObject(object);
        }
        // Every object now lives in a band or in bgObjects, so the page list is emptied.
        objects.clear();

        // copyProtection is compared with the literal text null, not a null reference.
        if(manager.reqres.copyProtection.equals("null")) {
            objects = null;
        }

        ReportTable table;
        ListIterator<Band> bandIt = bands.listIterator();
        // Each band becomes its own table, and the right and bottom extents keep growing over all
        // tables.
        while(bandIt.hasNext()) {
            table = new ReportTable();
            band = bandIt.next();
            band.fillTable(table, scriptManager, isEX);
            tableContainer.add(table);
            xPos = table.getRight();
            if(lastXPos < xPos) {
                lastXPos = xPos;
            }
            yPos = table.getBottom();
            if(lastYPos < yPos) {
                lastYPos = yPos;
            }
        }

        // Runs only when tables were added before this call. After sorting, a run starts at one
        // table; each following table whose top lies within the run's top..bottom is absorbed, and
        // the run's bottom becomes that table's bottom. Example: A 0..100, B 80..150, C 160..200:
        // B joins, the run ends at 150, C breaks it, and A and B merge into one table in A's slot.
        if(isTableExist == true) {
            Collections.sort(tableContainer);
            AITable t;
            int curYPos;
            ArrayList<AITable> mTables = new ArrayList<>();
            int tableNum;

            tableNum = tableContainer.size();
            int tbNum;
            for(tbNum = 0; tbNum < tableNum - 1; tbNum++) {
                t = tableContainer.get(tbNum);
                // xPos holds the run's top and yPos its bottom here.
                xPos = t.getTop();
                yPos = t.getBottom();
                mTables.add(t);
                for(int i = tbNum + 1; i < tableNum; i++) {
                    t = tableContainer.get(i);
                    curYPos = t.getTop();
                    if(xPos <= curYPos && yPos >= curYPos) {
                        yPos = t.getBottom();
                        mTables.add(t);
                        // The absorbed table leaves the list, so the count and index step back.
                        tableContainer.remove(i);
                        tableNum--;
                        i--;
                        continue;
                    }

                    break;
                }

                if(mTables.size() > 1) {
                    ReportTable rpTable = new ReportTable();
                    rpTable.mergeTables(mTables, isEX);
                    tableContainer.set(tbNum, rpTable);
                }
                mTables.clear();
            }
        }

        // The background band is created with the first object and filled with the last, and its
        // table goes to index 0 ahead of all others.
        for(int i = 0; i < bgObjects.size(); i++) {
            if(i == 0) {
                band = new Band("bgImage_" + pageNum + "_" + (bands.size() + 1));
            }
            band.addObject(bgObjects.get(i));
            if(i == bgObjects.size() -1) {
                table = new ReportTable();
                band.fillTable(table, scriptManager, isEX);
                tableContainer.add(0, table);
                xPos = table.getRight();
                if(lastXPos < xPos) {
                    lastXPos = xPos;
                }
                yPos = table.getBottom();
                if(lastYPos < yPos) {
                    lastYPos = yPos;
                }
            }
        }

        // 페이지 내용이 용지 크기를 넘는 경우 사용자 정의 용지로 변경
        if(isSecureTextExist) {
            AIPaperInfo aiPaperInfo = scriptManager.getPaperInfo(paperInfo);

            // Converts 1/72-inch positions to 1/254-inch (0.1 mm) units, e.g. 720 becomes 2540,
            // then compares the result with getWidth(AIPaperInfo.MM_LOMETRIC, true) and getHeight(AIPaperInfo.MM_LOMETRIC, true).
            long right = Math.round((lastXPos + aiPaperInfo.getRightMargin()) * 254L / 72L);
            long bottomPos = Math.round((lastYPos + aiPaperInfo.getBottomMargin() + aiPaperInfo.getFooterMargin()) * 254L / 72L);

            long tempRight = aiPaperInfo.getWidth(AIPaperInfo.MM_LOMETRIC, true);
            long tempBottom = aiPaperInfo.getHeight(AIPaperInfo.MM_LOMETRIC, true);

            // When the content overruns either dimension, each side of the new paper is the larger
            // of content and current size.
            if(!(right <= tempRight && bottomPos <= tempBottom)) {
                long paperWidth;
                long paperHeight;
                if(right < tempRight) {
                    paperWidth = tempRight;
                } else {
                    paperWidth = right;
                }
                if(bottomPos < tempBottom) {
                    paperHeight = tempBottom;
                } else {
                    paperHeight = bottomPos;
                }

                AIPaperInfo tempPaperInfo = new AIPaperInfo();
                // setInfo takes the names and the values as two token lists, matched in order.
                StringTokenizer st = new StringTokenizer("name|size|value|orientation|margin", "|");
                StringTokenizer st2;
                // For landscape paper the height is written first in the size text, so width and
                // height swap relative to portrait.
                if(aiPaperInfo.getLandScape() == true) {
                    st2 = new StringTokenizer("User Define|" + paperHeight + "x" + paperWidth + "|256|HORIZONTAL|0 0 0 0", "|");
                } else {
                    st2 = new StringTokenizer("User Define|" + paperWidth + "x" + paperHeight + "|256|VERTICAL|0 0 0 0", "|");
                }
                tempPaperInfo.setInfo(st, st2);
                // paperInfo now holds what addPaperInfo returned for the custom paper.
                paperInfo = scriptManager.addPaperInfo(tempPaperInfo);
            }
        }
        bgObjects.clear();
        bands.clear();

    }

    /**
     * Single-band layout: unsorted objects, frame objects included, go into one band filled into
     * one table, then all tables of the page merge into one. No header, footer or background
     * handling is done, and page tokens are always resolved here.
     */
    public void CreateTable(AIStyleInfo scriptManager, int pageNumberReset, boolean isEX) {
        String tempText;
        String text;
        InterObject object;
        ListIterator<InterObject> oit;
        // With no loose objects and several tables, only the merge is done; otherwise the method
        // carries on even when objects is empty.
        if(objects.isEmpty() && tableContainer.size() > 1) {
            ReportTable table = new ReportTable();
            table.mergeTables(tableContainer, isEX);
            tableContainer.clear();
            tableContainer.add(table);
            return;
        }

        if(frames != null) {
            List frameObjects;
            int len = frames.size();
            int i = 0;
            for(i = 0; i < len; i++) {
                // Unlike the band-based overload, empty frame lists are added too, which adds
                // nothing.
                if((frameObjects = frames.get(i).getAll()) != null) {
                    objects.addAll(frameObjects);
                }
            }
        }

        changeCellPos();

        Band band = new Band("excel_" + pageNum + "_" + 1);
        String str = scriptManager.reqres.getParam("decimal_round");
        String str2 = scriptManager.reqres.getParam("skip_Decimal_Point");

        if(!str.equals("true") && !str.equals("false")) {
            str = "false";
        }

        if(!str2.equals("true") && !str2.equals("false")) {
            str2 = "false";
        }

        String lang = scriptManager.reqres.getRequest().getHeader("Accept-Language");
        if(lang == null) {
            lang = "ko-KR";
        }

        AITextFormat textFormat = new AITextFormat(Boolean.valueOf(str), Boolean.valueOf(str2), AIFunction.getLocale(lang));

        oit = objects.listIterator();
        AIBandInfo bandInfo = manager.getBandInfo();

        while(oit.hasNext()) {
            object = oit.next();
            if(name.equals("")) {
                name = bandInfo.findBandName(object.getObjectName());
            }

            tempText = object.getObjectText();
            int pos = tempText.indexOf("#PAGE");
            if(pos != -1 || tempText.indexOf("#TOTALPAGE") != -1) {
                int tempPageNum = pageNum;
                int idx;
                int totalCount;
                // Needs the same sorted PageNumberingReset boundaries as the band-based overload,
                // with an entry below and one at or above pageNum.
                if((idx = Collections.binarySearch(manager.PageNumberingReset, tempPageNum)) < 0) {
                    totalCount = manager.PageNumberingReset.get(- (idx + 1)) - manager.PageNumberingReset.get(- (idx + 2));
                    tempPageNum = tempPageNum - manager.PageNumberingReset.get(- (idx + 2));
                } else {
                    totalCount = manager.PageNumberingReset.get(idx) - manager.PageNumberingReset.get(idx-1);
                    tempPageNum = pageNum - manager.PageNumberingReset.get(idx-1);
                }
                tempText = tempText.replace("#PAGE", Integer.toString(tempPageNum));
                tempText = tempText.replace("#TOTALPAGE", Integer.toString(totalCount));
                object.setObjectText(tempText);
            }

            boolean change = false;
            pos = tempText.indexOf("AI{P}");
            if(pos != -1) {
                text = tempText.replace("AI{P}", "^");
                tempText = text;
                change = true;
            }
            pos = tempText.indexOf("AI{F}");
            if(pos != -1) {
                text = tempText.replace("AI{F}", "@");
                tempText = text;
                change = true;
            }
            pos = tempText.indexOf("AI{S}");
            if(pos != -1) {
                text = tempText.replace("AI{S}", "#");
                tempText = text;
                change = true;
            }
            pos = tempText.indexOf("AI{E}");
            if(pos != -1) {
                text = tempText.replace("AI{E}", "=");
                tempText = text;
                change = true;
            }
            if(change) {
                object.setObjectText(tempText);
            }

            if(textFormat.defineFormat(scriptManager.getDisplayFormat(object.getStyle())) != 0) {
                tempText = object.getObjectText();
                object.setObjectText(textFormat.getTextFormat(tempText));

                int formatType = textFormat.getFormatType();
                if(formatType == 1 || formatType == 4) {
                    object.setFormatType(formatType);
                    object.setStrFormat(tempText);

                    String reportMode = manager.reqres.getParameter("reportMode");
                    if(textFormat.enableChangeFormat && "EXCEL".equals(reportMode)) {
                        object.setStyle(scriptManager.changeObjectProperty(object.getStyle(), "displayFormat", textFormat.getChangedFormat(), object));
                    }
                }

                object.isFormatChanged = true;
            }
            // Objects are appended in list order, without the overlap tests of the band-based
            // overload.
            band.appendObject(object);
        }

        ReportTable table = new ReportTable();
        band.fillTable(table, scriptManager, isEX);

        tableContainer.add(table);
        // Pre-added tables and the new one collapse into a single ReportTable.
        if(tableContainer.size() > 1) {
            ReportTable t = new ReportTable();
            t.mergeTables(tableContainer, isEX);
            tableContainer.clear();
            tableContainer.add(t);
        }
    }

    /**
     * Single-band layout with header, footer and repeat-header filtering across pages. nElementId
     * is shared between calls: slot 0 holds a repeat_header id, slot 1 its text, slot 2 a header
     * id. Footer objects appear only on the last page. A header is skipped when its id equals slot
     * 2, and a repeat_header when both id and text match slots 0 and 1. Meeting a repeat element
     * stores the latest header and repeat_header seen in this call. Example: page 1 shows header H
     * and then a repeat, storing H; page 2 skips H.
     */
    public void CreateTable(AIStyleInfo scriptManager, int pageIndex, int pageCount, boolean isEX, String[] nElementId) {
        AIBandInfo bandInfo = manager.getBandInfo();

        if(frames != null) {
            List frameObjects;
            int len = frames.size();
            int i = 0;
            for(i = 0; i < len; i++) {
                if((frameObjects = frames.get(i).getAll()) != null) {
                    objects.addAll(frameObjects);
                }
            }
        }

        changeCellPos();

        Band band = new Band("excel_" + pageNum + "_" + 1);
        String str = scriptManager.reqres.getParam("decimal_round");
        String str2 = scriptManager.reqres.getParam("skip_Decimal_Point");

        if(!str.equals("true") && !str.equals("false")) {
            str = "false";
        }

        if(!str2.equals("true") && !str2.equals("false")) {
            str2 = "false";
        }

        String lang = scriptManager.reqres.getRequest().getHeader("Accept-Language");
        if(lang == null) {
            lang = "ko-KR";
        }

        AITextFormat textFormat = new AITextFormat(Boolean.valueOf(str), Boolean.valueOf(str2), AIFunction.getLocale(lang));

        ListIterator<InterObject> oit = objects.listIterator();
        BandNode element;
        String text;
        String tempText;
        // These start empty on each call, so a repeat met before any header in this call stores
        // empty strings.
        String l_id = "";
        String l_r_id = "";
        String l_r_text = "";

        while(oit.hasNext()) {
            InterObject obj = oit.next();
            if(name.equals("")) {
                name = bandInfo.findBandName(obj.getObjectName());
            }

            int pos;
            element = bandInfo.findElement(obj.getObjectName());
            if(element != null) {
                // 푸터는 마지막 페이지에만 출력
                if(element.label.equals("footer") == true && pageIndex != pageCount - 1) {
                    continue;
                } else if(element.label.equals("header") == true) {
                    l_id = element.id;
                    if(element.id.equals(nElementId[2]) == true) {
                        continue;
                    }
                } else if(element.label.equals("repeat_header") == true) {
                    l_r_id = element.id; l_r_text = element.text;
                    if(element.id.equals(nElementId[0]) && element.text.equals(nElementId[1]) == true) {
                        continue;
                    }
                } else if(element.label.equals("repeat") == true) {
                    nElementId[2] = l_id;
                    nElementId[0] = l_r_id;
                    nElementId[1] = l_r_text;
                }
            }

            tempText = obj.getObjectText();
            pos = tempText.indexOf("#PAGE");
            if(pos != -1 || tempText.indexOf("#TOTALPAGE") != -1) {
                int tempPageNum = pageNum;
                int idx;
                int totalCount;
                // Same boundary arithmetic and precondition on PageNumberingReset as the other
                // overloads.
                if((idx = Collections.binarySearch(manager.PageNumberingReset, tempPageNum)) < 0) {
                    totalCount = manager.PageNumberingReset.get(- (idx + 1)) - manager.PageNumberingReset.get(- (idx + 2));
                    tempPageNum = tempPageNum - manager.PageNumberingReset.get(- (idx + 2));
                } else {
                    totalCount = manager.PageNumberingReset.get(idx) - manager.PageNumberingReset.get(idx-1);
                    tempPageNum = pageNum - manager.PageNumberingReset.get(idx-1);
                }
                tempText = tempText.replace("#PAGE", Integer.toString(tempPageNum));
                tempText = tempText.replace("#TOTALPAGE", Integer.toString(totalCount));
                obj.setObjectText(tempText);
            }

            boolean change = false;
            pos = tempText.indexOf("AI{P}");
            if(pos != -1) {
                text = tempText.replace("AI{P}", "^");
                tempText = text;
                change = true;
            }
            pos = tempText.indexOf("AI{F}");
            if(pos != -1) {
                text = tempText.replace("AI{F}", "@");
                tempText = text;
                change = true;
            }
            pos = tempText.indexOf("AI{S}");
            if(pos != -1) {
                text = tempText.replace("AI{S}", "#");
                tempText = text;
                change = true;
            }
            pos = tempText.indexOf("AI{E}");
            if(pos != -1) {
                text = tempText.replace("AI{E}", "=");
                tempText = text;
                change = true;
            }
            if(change) {
                obj.setObjectText(tempText);
            }

            if(textFormat.defineFormat(scriptManager.getDisplayFormat(obj.getStyle())) != 0) {
                tempText = obj.getObjectText();
                obj.setObjectText(textFormat.getTextFormat(tempText));

                int formatType = textFormat.getFormatType();
                if(formatType == 1 || formatType == 4) {
                    obj.setFormatType(formatType);
                    obj.setStrFormat(tempText);

                    String reportMode = manager.reqres.getParameter("reportMode");
                    if(textFormat.enableChangeFormat && "EXCEL".equals(reportMode)) {
                        obj.setStyle(scriptManager.changeObjectProperty(obj.getStyle(), "displayFormat", textFormat.getChangedFormat(), obj));
                    }
                }

                obj.isFormatChanged = true;
            }
            band.appendObject(obj);
        }

        ReportTable table = new ReportTable();
        band.fillTable(table, scriptManager, isEX);

        tableContainer.add(table);

        // As in the other single-band overload, every table of the page merges into one.
        if(tableContainer.size() > 1) {
            ReportTable t = new ReportTable();
            t.mergeTables(tableContainer, isEX);
            tableContainer.clear();
            tableContainer.add(t);
        }
    }

    /**
     * Frame currently receiving objects; null when no frame is open.
     */
    private AIFrame frame = null;
    /**
     * Reuses the frame of the same name if one exists, else creates and records it, and leaves it
     * open until closeFrame or init.
     */
    public AIFrame openFrame(String name) {
        if(frames == null) {
            frames = new ArrayList<>();
        }

        frame = null;
        AIFrame f;
        int len = frames.size();
        int i = 0;
        String n;
        for(i = 0; i < len; i++) {
            f = frames.get(i);
            n = f.getName();
            if((n.hashCode() == name.hashCode()) && (n.equals(name) == true)) {
                frame = f; break;
            }
        }

        if(frame == null) {
            frame = new AIFrame(name);
            frames.add(frame);
        }

        return frame;
    }

    /**
     * The closed frame stays in frames, so CreateTable still copies its objects into the page.
     */
    public void closeFrame() {
        if(frame != null) {
            frame = null;
        }
    }
}
