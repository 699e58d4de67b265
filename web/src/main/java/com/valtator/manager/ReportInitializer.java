/*
 * Keeps named SQL templates parsed from text with ^name^ parameter markers, and turns them through
 * SqlTemplate into either a PreparedStatement with bound values or a literal SQL string.
 * prepareQuery stores a parsed template under a name. configPreparedStatement and completeQuery
 * use that stored template unless they are given SQL text, which is then parsed for that call only
 * and not stored. The result set type and concurrency from the constructor apply to every
 * statement, and JSON dataset metadata is kept in a separate map.
 */
package com.valtator.manager;

import com.valtator.util.uds.JSONSetHandler;
import com.valtator.util.uds.JSONSetHandler.JSONMetaData;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReportInitializer {

  private final int rsType, rsConcurrency;
  private final Map<String, SqlTemplate> queryMap;
  /**
   * Null until the first prepareJSONDataSet call.
   */
  private Map<String, JSONMetaData> jsonMetaDataMap;

  public ReportInitializer(final int type, final int concurrency) {
    this.rsType = type;
    this.rsConcurrency = concurrency;
    queryMap = new HashMap<String, SqlTemplate>(8);
  }

  public void prepareQuery(final String name, final String sql) {
    queryMap.put(name, createQuery(sql));
  }

  public PreparedStatement configPreparedStatement(final String qryID, final Map<String, String> parameters, final Connection conn, final String sql)
    throws SQLException {
    SqlTemplate tmpl;
    // SQL text, when given, takes precedence over qryID.
    if (sql == null) {
      tmpl = queryMap.get(qryID);
    } else {
      tmpl = createQuery(sql);
    }
    if (tmpl == null) {
      throw new IllegalStateException("Query not configured");
    }

    // The statement is returned open with its parameters bound; closing it is left to the caller.
    final PreparedStatement ps = conn.prepareStatement(SqlTemplate.toPreparedSql(tmpl, parameters), this.rsType, this.rsConcurrency);
    SqlTemplate.bindParameters(tmpl, ps, parameters);

    return ps;
  }

  public String completeQuery(final String qryID, final Map<String, String> parameters, final String sql) {
    SqlTemplate tmpl;
    if (sql == null) {
      tmpl = queryMap.get(qryID);
    } else {
      tmpl = createQuery(sql);
    }
    if (tmpl == null) {
      throw new IllegalStateException("Query not configured");
    }

    return SqlTemplate.toLiteralSql(tmpl, parameters);
  }

  /**
   * Splits the query into literal fragments and parameters that alternate fragment, parameter,
   * fragment. Example: "select * from t where a = '^x^' and b in (^ys^)" gives the fragments
   * "select * from t where a = ", " and b in (" and ")", a quoted Param x and an unquoted
   * ListParam ys.
   */
  @SuppressWarnings("fallthrough")
private SqlTemplate createQuery(final String unparsedQuery) {
    final SqlTemplate tmpl = new SqlTemplate();

    int i;
    if ((i = unparsedQuery.indexOf('^', 0)) == -1) {
      // AI{P} and AI{F} are expanded to ^ and @ only after the marker scan, so a literal caret
      // written as AI{P} is never taken for a marker.
      final String replacedUnparsedQuery = unparsedQuery.replace("AI{P}", "^");
      final String placedUnparsedQuery = replacedUnparsedQuery.replace("AI{F}", "@");
      tmpl.fragments = new String[]{placedUnparsedQuery};
      return tmpl;
    }

    // Scanning runs on a lower-cased copy so that isInOperator recognises both IN and in.
    final String lowercaseQuery = unparsedQuery.toLowerCase(Locale.ROOT);
    int pis, pie;

    final List<String> fragmentsList = new ArrayList<String>(7);
    final List<Param> paramList = new ArrayList<Param>(7);
    final int len = unparsedQuery.length();
    boolean quotedParam = false;
    int fragCI = 0;
    for (; i != -1; i = quotedParam ? lowercaseQuery.indexOf('^', pie + 2) : lowercaseQuery.indexOf('^', pie + 1)) {
      pis = i;
      pie = lowercaseQuery.indexOf('^', pis + 1);
      if (pie == -1) {
        throw new IllegalArgumentException("Parameter not d\u200belimited properly");
      }

      // A caret preceded by a single quote opens a quoted parameter, whose closing caret must then
      // be followed by a quote, else IllegalArgumentException.
      quotedParam = lowercaseQuery.charAt(pis - 1) == '\'';
      if (quotedParam && lowercaseQuery.charAt(pie + 1) != '\'') {
        throw new IllegalArgumentException("Parameter not quoted properly");
      }

      // The fragment ends before the opening quote or caret, so the quotes are left out of the
      // fragment text.
      final int fragCIe = quotedParam ? pis - 2 : pis - 1;
      final String origString = unparsedQuery.substring(fragCI, fragCIe + 1);
      final String replacedOrigString = origString.replace("AI{P}", "^");
      final String placedOrigString = replacedOrigString.replace("AI{F}", "@");
      fragmentsList.add(placedOrigString);
      fragCI = quotedParam ? pie + 2 : pie + 1;

      final String pName = unparsedQuery.substring(pis + 1, pie);
      boolean inOperator = false;
      final int param = quotedParam ? 1 : 0;
      try {
        // A scan that runs off the start of the text counts as not an IN list.
        inOperator = isInOperator(lowercaseQuery, fragCIe);
      } catch (final IndexOutOfBoundsException e) {
        // ignore
      }
      if (inOperator) {
        paramList.add(new ListParam(pName, param));
      } else {
        paramList.add(new Param(pName, param));
      }
    }

    // Text after the last marker becomes the final fragment; none is added when the query ends
    // with a marker.
    if (fragCI < len) {
    	final String origString = unparsedQuery.substring(fragCI);
    	final String replacedOrigString = origString.replace("AI{P}", "^");
    	final String placedOrigString = replacedOrigString.replace("AI{F}", "@");
    	fragmentsList.add(placedOrigString);
    }

    tmpl.fragments = (String[]) fragmentsList.toArray(new String[fragmentsList.size()]);
    if (!paramList.isEmpty()) {
      tmpl.params = (Param[]) paramList.toArray(new Param[paramList.size()]);
    }
    tmpl.length = len;
    return tmpl;
  }

  // checks, walking backwards over whitespace, whether the text before index ends with " in ("
  @SuppressWarnings("fallthrough")
private boolean isInOperator(final String input, int index) {
    // index starts at the last character before the parameter: whitespace is skipped back to '(',
    // then back to 'n', then 'i' must come before it, preceded by whitespace. Example: " b in ("
    // yields true, while "join (" yields false because 'o' precedes "in".
    char ch;
    while ((ch = input.charAt(index)) != '(') {
      switch (ch) {
        case ' ':
        case '\t':
        case '\r':
        case '\n':
          index--;
          break;
        default:
          return false;
      }
    }
    while ((ch = input.charAt(--index)) != 'n') { // for ignore case
      switch (ch) {
        case ' ':
        case '\t':
        case '\r':
        case '\n':
          break;
        default:
          return false;
      }
    }
    if (input.charAt(--index) != 'i') { // for ignore case
      return false;
    }
    switch (ch = input.charAt(--index)) {
      case ' ':
      case '\t':
      case '\r':
      case '\n':
        return true;
      default:
        return false;
    }
  }

  /**
   * Splits the input at every "<>" separator.
   *
   * @param input String
   * @return String[]
   */
  static String[] split(final String input) {
    final List<String> statementList;
    int i, j;
    if ((i = input.indexOf("<>", 0)) == -1) {
      return new String[]{input};
    }

    statementList = new LinkedList<String>();
    j = 0;

    // Adjacent or trailing separators give empty strings: "a<><>b<>" gives "a", "", "b" and "".
    do {
      statementList.add(input.substring(j, i));
      j = i + 2;
    }
    while ((i = input.indexOf("<>", j)) != -1);
    statementList.add(input.substring(j));

    return (String[]) statementList.toArray(new String[statementList.size()]);
  }

  public void prepareJSONDataSet(final String dataSetID, final String unparsedJSON) {
	  if (jsonMetaDataMap == null) {
		  jsonMetaDataMap = new HashMap<String, JSONSetHandler.JSONMetaData>(3);
	  }

	  try {
		  // An UnsupportedEncodingException is swallowed, leaving no entry for dataSetID.
		  jsonMetaDataMap.put(dataSetID, JSONSetHandler.configJSONMetaDa(unparsedJSON));
	  } catch (UnsupportedEncodingException e) {
	  }
  }

  public JSONMetaData getJSONMetaData(final String dataSetID) {
    // Throws NullPointerException if prepareJSONDataSet was never called, since the map is still
    // null; an unknown id gives null.
    return jsonMetaDataMap.get(dataSetID);
  }

}
