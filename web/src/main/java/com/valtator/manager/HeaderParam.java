/*
 * Collects header-matching rules and tests a row of header cells against them. Each put appends
 * one rule to three parallel lists and widens the startIndex..endIndex span. search walks the
 * rules in insertion order and reads the header relative to startIndex. It stores the column just
 * past the first match, or endIndex, in dataIndex[0], and useExclude flips the returned result.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.List;

public class HeaderParam {
    //헤더 검색용 구조체
    List<Integer> searchIndexs = new ArrayList<Integer>();
    List<Integer> searchTypes = new ArrayList<Integer>();
    List<List<String>> searchTexts = new ArrayList<List<String>>();
    /**
     * Span covered by all rules, -1 until the first put; endIndex is exclusive, so put(3) then
     * put(5) gives 3 and 6.
     */
    int startIndex = -1;
    int endIndex = -1;
    boolean useExclude = false;
    public HeaderParam() {}
    public HeaderParam(int idx) {
        put(idx);
    }
    public HeaderParam(int idx, String text) {
        put(idx, text);
    }
    public HeaderParam(int idx, String text, boolean exclude) {
        put(idx, text);
        useExclude = exclude;
    }
    public void put(int idx) {
        searchIndexs.add(idx);
        searchTypes.add(0);
        if ((startIndex == -1) || (startIndex > idx))
            startIndex = idx;
        if ((endIndex == -1) || (endIndex < idx+1))
            endIndex = idx+1;
        searchTexts.add(null);
    }
    public void put(int idx, String text) {
        searchIndexs.add(idx);
        searchTypes.add(0);
        if ((startIndex == -1) || (startIndex > idx))
            startIndex = idx;
        if ((endIndex == -1) || (endIndex < idx+1))
            endIndex = idx+1;
        if (text != null) {
            List<String> li = new ArrayList<String>();
            // The tokens AIFunction.tokenizer places in li, with "|" among its arguments, become
            // the accepted values for this one cell.
            AIFunction.tokenizer(text, 0, text.length(), li, "|", "", "", "", "\\", false);
            searchTexts.add(li);
        } else
            searchTexts.add(null);

    }
    public void put(int idx, List<String> texts) {
        // A null or empty run adds no rule, so every type-1 rule has at least one text.
        if (texts == null || texts.isEmpty()) return;
        searchIndexs.add(idx);
        searchTypes.add(1);
        if ((startIndex == -1) || (startIndex > idx))
            startIndex = idx;
        if ((endIndex == -1) || (endIndex < idx+texts.size()))
            endIndex = idx+texts.size();
        searchTexts.add(new ArrayList<String>(texts));
    }
    public void setExclude(boolean set) {
        useExclude = set;
    }
    public void clear() {
        searchIndexs.clear();
        searchTypes.clear();
        searchTexts.clear();
        startIndex = -1;
        endIndex = -1;
        useExclude = false;
    }

    int getStartIndex() {
        return startIndex;
    }

    int getEndIndex() {
        return endIndex;
    }

    boolean search(List<String> header, int[] dataIndex) {
        int check_count = searchIndexs.size();
        //검색 알고리즘
        for (int i = 0; i < check_count; i++) {
            int index = searchIndexs.get(i);
            int types = searchTypes.get(i);
            List <String> texts = searchTexts.get(i);
            if (types == 0) { //one cell
                // The header is read at index-startIndex, so with startIndex 3 a rule on column 5
                // reads header.get(2).
                if ((texts == null) || (texts.indexOf(header.get(index-startIndex)) != -1)) {
                    dataIndex[0] = index+1;
                    if (useExclude) return false;
                    return true;
                }
            } else {
                int check_count2 = texts.size();
                for (int j = 0; j < check_count2; j++) {
                    String text = texts.get(j);
                    // Run cells must match in order, a null text matching anything; the first
                    // mismatch drops this rule and the next one is tried.
                    if ((text == null) || (text.equals(header.get(j+index-startIndex)))) {
                        if (j == check_count2-1) {
                            dataIndex[0] = index+check_count2;
                            if (useExclude) return false;
                            return true;
                        }
                    } else
                        break;
                }
            }
        }
        // No rule matched, so the whole span counts as consumed.
        dataIndex[0] = endIndex;
        if (useExclude) return true;
        return false;
    }
}
