package com.valtator.util.uds;

import java.io.UnsupportedEncodingException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Describes a JSON data set: its columns, as ReportInitializer.prepareJSONDataSet is given them,
 * e.g. {"columns":[{"id":"REGION","type":"STRING"},{"id":"AMOUNT","type":"INT"}]}.
 */
public class JSONSetHandler {

	public static class JSONMetaData {
		/** Column ids and types in the configured order; a column without "type" has null. */
		public final String[] columnIds;
		public final String[] columnTypes;

		JSONMetaData(String[] columnIds, String[] columnTypes) {
			this.columnIds = columnIds;
			this.columnTypes = columnTypes;
		}
	}

	/**
	 * Reads the column list of a data set description. Declares UnsupportedEncodingException
	 * because the callers (ReportInitializer) catch it.
	 */
	public static JSONMetaData configJSONMetaDa(String unparsedJSON) throws UnsupportedEncodingException {
		JsonObject root = JsonParser.parseString(unparsedJSON).getAsJsonObject();
		JsonArray columns = root.getAsJsonArray("columns");
		String[] ids = new String[columns.size()];
		String[] types = new String[columns.size()];
		for (int i = 0; i < ids.length; i++) {
			JsonObject column = columns.get(i).getAsJsonObject();
			ids[i] = column.get("id").getAsString();
			JsonElement type = column.get("type");
			types[i] = type == null ? null : type.getAsString();
		}
		return new JSONMetaData(ids, types);
	}
}
