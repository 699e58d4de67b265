/*
 * Holds match conditions per column index, either single-value alternatives tokenized from a
 * '|'-separated string or multi-part tuples, and tests header parts against them. Callers fill it
 * with put or putAll and then query it with getIndexs, search and get. firstIndex tracks the
 * lowest index filled so far.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableParam {
  /**
   * A list whose element 0 is null is a wildcard that matches any single value.
   */
  protected Map<Integer, List<String>> singleParam =
    new HashMap<Integer, List<String>>();
  protected Map<Integer, List<List<String>>> multiParam =
    new HashMap<Integer, List<List<String>>>();
  /**
   * -1 means nothing has been stored yet; otherwise it holds the smallest index seen.
   */
  protected int firstIndex = -1;

  public TableParam(int index, String condParam) {
    put(index, condParam);
  }

  public void put(int index, String condParam) {
    List<String> param = singleParam.get(index);
    if( param == null) {
      param = new ArrayList<String>();
      if (condParam != null) {
        AIFunction.tokenizer(condParam, 0, condParam.length(), param, "|", "", "", "", "\\",  false);
      } else {
        param.add(null);
      }
      singleParam.put(index, param);
    } else {
      if (condParam != null) {
        List<String> params =  new ArrayList<String>();
        AIFunction.tokenizer(condParam, 0, condParam.length(), params, "|", "", "", "", "\\",  false);
        param.addAll(params);
      } else {
        // A null condition replaces earlier alternatives with the null wildcard; later puts append
        // after it, and the wildcard still wins because search checks element 0 first.
        param.clear();
        param.add(null);
      }
    }
    if( firstIndex == -1 || firstIndex > index) firstIndex = index;
  }

  public boolean putAll(int index, List<String> params) {
    List<List<String>> multi = multiParam.get(index);
    if( multi == null) {
      multi = new ArrayList<List<String>>();
      multi.add(new ArrayList<String>(params));
      multiParam.put(index, multi);
    } else {
      List<String> first = multi.get(0);
      // Every tuple for an index must have the first tuple's length; on a mismatch nothing is
      // stored, firstIndex is left unchanged, and false is returned.
      if( first.size() != params.size()) return false;
      multi.add(new ArrayList<String>(params));
    }
    if( firstIndex == -1 || firstIndex > index) firstIndex = index;
    return true;
  }

  protected int getFirstIndex() {
    return firstIndex;
  }

  protected List<Integer> getIndexs() {
    List<Integer> ret =  new ArrayList<Integer>();
    for(Integer index: singleParam.keySet()) {
      ret.add(index);
    }
    for(Integer index: multiParam.keySet()) {
      ret.add(index);
    }
    Collections.sort(ret);
    return ret;
  }

  protected int getSize() {
    // An index present in both maps is counted twice here, and getIndexs also lists it twice.
    return singleParam.size() + multiParam.size();
  }

  protected int getIndexSize(int index) {
    // singleParam takes precedence, so an index found there reports width 1 even if it also has
    // tuples.
    if( singleParam.containsKey(index)) return 1;
    List<List<String>> multi = multiParam.get(index);
    if( null != multi) {
      return multi.get(0).size();
    }
    return 0;
  }

  protected boolean search(int index, List<String> headerIndexs) {
    List<String> singleCond = singleParam.get(index);
    // The single list is used only for a one-part header; otherwise, or when the index has no
    // single list, the tuples are tried.
    if( singleCond != null && headerIndexs.size() == 1) {
      if(singleCond.get(0) == null) return true;
      if (singleCond.indexOf(headerIndexs.get(0)) != -1) return true;
    } else {
      List<List<String>> multiCond = multiParam.get(index);
      if( multiCond != null) {
        List<String> multiFirstCond = multiCond.get(0);
        // Tuples are tried in order, and a null element matches any part; the first tuple whose
        // elements all match returns true, so [null, B] matches parts [A, B]. An empty tuple never
        // matches.
        if( multiFirstCond.size() != headerIndexs.size()) return false;
        int size = multiCond.size();
        for(int idx=0; idx < size; idx++) {
          List<String> conds = multiCond.get(idx);
          int condSize = conds.size();
          for(int jdx=0; jdx < condSize; jdx++) {
            String cond = conds.get(jdx);
            if( cond != null) {
              if( !cond.equals(headerIndexs.get(jdx))) break;
            }
            if(jdx==condSize -1) return true;
          }
        }
      }
    }
    return false;
  }

  protected List<List<String>> get(int index) {
    List<List<String>> ret = new ArrayList<List<String>>();
    List<List<String>> multi = multiParam.get(index);
    // Tuples take precedence over single alternatives here, the reverse of getIndexSize; each
    // returned list is a fresh copy that callers may modify.
    if( null != multi) {
      int size = multi.size();
      for(int idx=0; idx < size; idx++) {
        ret.add(new ArrayList<String>(multi.get(idx)));
      }
    } else {
      List<String> oneParam = singleParam.get(index);
      if( null != oneParam )
        ret.add(new ArrayList<String>(oneParam));
    }
    return ret;
  }
}
