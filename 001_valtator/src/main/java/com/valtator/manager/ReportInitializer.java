/*
 * Parses SQL text whose parameter names sit between pairs of '^' characters into query templates,
 * keeps named templates, and turns a template plus a parameter map into a prepared statement or a
 * completed query string. prepareQuery parses once and caches by name; configPreparedStatement and
 * completeQuery either look that name up or parse an ad hoc string passed in its place, then hand
 * the work to QueryTemplate. The class also keeps JSON dataset metadata by name and the JDBC
 * settings that getConnection uses, so initConnection must run before getConnection.
 */
package com.valtator.manager;

import com.valtator.util.uds.JSONSetHandler;
import com.valtator.util.uds.JSONSetHandler.JSONMetaData;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReportInitializer {
	private final int rsType;
	private final int rsConcurrency;
	private final Map<String, QueryTemplate> queryMap;
	private Map<String, JSONMetaData> jsonMetaDataMap;
	private String url;
	private String user;
	private String password;

	/**
	 * The result set type and concurrency are applied to every statement this instance prepares.
	 */
	public ReportInitializer(int rsType, int rsConcurrency) {
		this.rsType = rsType;
		this.rsConcurrency = rsConcurrency;
		queryMap = new HashMap<String, QueryTemplate>(8);
	}

	public void prepareQuery(String qName, String query) {
        queryMap.put(qName, createQuery(query));
    }
	
	/**
	 * A non-null queryStr takes precedence over qName and is parsed on every call without being
	 * cached. The SQL text is rebuilt from params before preparing, and values are bound only
	 * afterwards, because the statement needs the final text.
	 */
	public PreparedStatement configPreparedStatement(String qName, Map<String, String> params, Connection con, String queryStr) throws SQLException {
        PreparedStatement rtnStmt;
        QueryTemplate qTemplate;
        if (queryStr == null) {
    		qTemplate = queryMap.get(qName);
    	} else
    		qTemplate = createQuery(queryStr);
        if (qTemplate == null)
            throw new IllegalStateException("Query not configured");

        rtnStmt = con.prepareStatement(qTemplate.reconstruct(params), rsType, rsConcurrency);
        qTemplate.setParameters(rtnStmt, params);
        return rtnStmt;
    }

	public String completeQuery(String qName, Map<String, String> params, String queryStr) {

        QueryTemplate qTemplate;
        if (queryStr == null) {
    		qTemplate = queryMap.get(qName);
    	} else
    		qTemplate = createQuery(queryStr);
        if (qTemplate == null)
            throw new IllegalStateException("Query not configured");

        return qTemplate.complete(params);
    }
	
	/**
	 * Splits the text into literal parts and parameters. For example, "a = '^x^' and b in (^ids^)"
	 * gives parts "a = " and " and b in (" and ")", a quoted value parameter x and an unquoted IN
	 * parameter ids. Literal "AI{P}" becomes '^' and "AI{F}" becomes '@' only in the literal
	 * parts, so '^' can appear in output without being read as a delimiter.
	 */
	private QueryTemplate createQuery(String sql) {
		int i = 0;
        int sIdx = 0;
        int eIdx = 0;
        QueryTemplate qTemplate = new QueryTemplate();
        // Without any '^', the whole text is a single part, and params stays unset.
        if ((i = sql.indexOf('^', i)) == -1) {
        	sql = sql.replace("AI{P}", "^");
        	qTemplate.parts = new String[] { sql.replace("AI{F}", "@") };
        	return qTemplate;
        }
        String sqlLower = sql.toLowerCase();
        final List<String> partList = new ArrayList<String>(7);
        final List<ValueParam> paramList = new ArrayList<ValueParam>(7);
        int trailerIdx = 0;
        final int sqlLength = sql.length();
        boolean quoted = false;
        while (i != -1) {
            sIdx = i;
            if ((i = sqlLower.indexOf('^', i + 1)) == -1) {
            	throw new IllegalArgumentException("Parameter not d\u200belimited properly");
            }
            eIdx = i;
            
            // A quote right before the opening '^' requires one right after the closing '^'; both
            // quotes are dropped from the literal parts.
            if ((quoted = sqlLower.charAt(sIdx - 1) == '\'')) { // TODO: this assumes single quotes only
                if (sqlLower.charAt(eIdx + 1) != '\'')
                    throw new IllegalArgumentException("Parameter not quoted properly");
            }
            
            String tmpSql = sql.substring(trailerIdx, quoted ? sIdx - 1 : sIdx);  
            tmpSql = tmpSql.replace("AI{P}", "^");
        	partList.add(tmpSql.replace("AI{F}", "@"));
            
            // The trailer index skips the closing '^' and, when quoted, its quote as well, so the
            // next literal starts after them.
            trailerIdx = quoted ? eIdx + 2 : eIdx + 1;
            
            
            final String n = sql.substring(sIdx + 1, eIdx);
            // a parameter placed right after "in (" is treated as a value list
            boolean isIn = false;
            try {
            	isIn = isInOperator(sqlLower, quoted ? sIdx - 2 : sIdx - 1);
            } catch (IndexOutOfBoundsException oob) {}
            if (isIn) {
            	paramList.add(new InOperatorParam(n, quoted));
            } else {
            	paramList.add(new ValueParam(n, quoted));
            }
            
            // next parameter starts after the closing delimiter (and its quote)
            i = sqlLower.indexOf('^', trailerIdx);
        }
        // Text after the last parameter is kept as a final part, so parts has either as many
        // entries as params or one more.
        if (trailerIdx < sqlLength) {
        	String tmpSql = sql.substring(trailerIdx);
        	tmpSql = tmpSql.replace("AI{P}", "^");
        	partList.add(tmpSql.replace("AI{F}", "@"));
        }
        qTemplate.parts = partList.toArray(new String[partList.size()]);
        if (!paramList.isEmpty())
        	qTemplate.params = paramList.toArray(new ValueParam[paramList.size()]);
        qTemplate.length = sqlLength;
        return qTemplate;
    }
	
	/**
	 * Walks backward from just before the parameter: blanks, then '(', then blanks, then 'n', 'i'
	 * and one whitespace character. For example, " in (" matches, while "min(" fails because 'm'
	 * precedes "in".
	 */
	private boolean isInOperator(String sql, int start) {
		char c = ' ';
		while ((c = sql.charAt(start)) != '(') {
			switch (c) {
				case ' ':
				case '\t':
				case '\r':
				case '\n':
					break;
				default:
					return false;
			}
			start--;
		}
		// there may be spaces in between
		boolean found = false;
		while (!found) {
			switch (c = sql.charAt(--start)) {
				case ' ':
				case '\t':
				case '\r':
				case '\n':
					break;
				case 'n':
					found = true;
					break;
				default:
					return false;
			}
		}
		// must be preceded by i, preceded by a blank
		if (sql.charAt(start - 1) != 'i')
			return false;
		switch (c = sql.charAt(start - 2)) {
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
	 * Splits on every "<>". "a<>b<>" gives {"a", "b", ""}, and text without "<>" comes back as a
	 * one-element array.
	 */
	static String[] split(String str) {
		int sIdx = 0;
		int eIdx = 0;
		if ((eIdx = str.indexOf("<>", 0)) == -1) {
			return new String[] { str };
		}
		LinkedList<String> rtnList = new LinkedList<String>();
		do {
			rtnList.add(str.substring(sIdx, eIdx));
			sIdx = eIdx + 2;
		} while ((eIdx = str.indexOf("<>", sIdx)) != -1);
		rtnList.add(str.substring(sIdx));
		return rtnList.toArray(new String[rtnList.size()]);
	}

	/**
	 * The map is created on first use. When the configuration throws UnsupportedEncodingException,
	 * no entry is stored for that name.
	 */
	public void prepareJSONDataSet(String name, String config) {
		if (jsonMetaDataMap == null)
			jsonMetaDataMap = new HashMap<String, JSONMetaData>(3);
		try {
			jsonMetaDataMap.put(name, JSONSetHandler.configJSONMetaDa(config));
		} catch (UnsupportedEncodingException uee) {
		}
	}

	/**
	 * Needs at least one earlier prepareJSONDataSet call, since the map is created only there.
	 */
	public JSONMetaData getJSONMetaData(String name) {
		return jsonMetaDataMap.get(name);
	}

	/**
	 * Loading the driver class lets it register with DriverManager; the settings are only stored
	 * here.
	 */
	public void initConnection(String driverName, String url, String user, String password) throws ClassNotFoundException {
		Class.forName(driverName);
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/**
	 * Each call opens a new connection, which the caller must close.
	 */
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

}
