package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import com.valtator.util.uds.JSONSetHandler.JSONMetaData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReportInitializerTest {

	private final ReportInitializer init = new ReportInitializer(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

	@Test
	void namedQueryBindsQuotedUnquotedAndInListValues() throws Exception {
		init.prepareQuery("sales", "select ITEM from SALES where REGION = '^region^' and AMOUNT >= ^min^ and ID in (^ids^) order by ID");
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:report;INIT=RUNSCRIPT FROM 'classpath:report-data.sql'", "sa", "");
				PreparedStatement ps = init.configPreparedStatement("sales", Map.of("region", "Seoul", "min", "100", "ids", "1<>2<>4"), con, null);
				ResultSet rs = ps.executeQuery()) {
			assertEquals(5, ps.getParameterMetaData().getParameterCount());
			List<String> items = new ArrayList<>();
			while (rs.next())
				items.add(rs.getString(1));
			assertEquals(List.of("Paper", "Binder"), items);
		}
	}

	@Test
	void upperCaseInListIsBoundAsAListOnATurkishServer() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			init.prepareQuery("ids", "SELECT ITEM FROM SALES WHERE ID IN (^ids^) ORDER BY ID");
		} finally {
			Locale.setDefault(locale);
		}
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:report;INIT=RUNSCRIPT FROM 'classpath:report-data.sql'", "sa", "");
				PreparedStatement ps = init.configPreparedStatement("ids", Map.of("ids", "1<>2<>4"), con, null);
				ResultSet rs = ps.executeQuery()) {
			List<String> items = new ArrayList<>();
			while (rs.next())
				items.add(rs.getString(1));
			assertEquals(List.of("Paper", "Toner", "Binder"), items);
		}
	}

	@Test
	void unpairedCaretIsRejected() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> init.prepareQuery("q", "select * from SALES where ID = ^id"));
		assertEquals("Parameter not d\u200belimited properly", e.getMessage());
	}

	@Test
	void markerQuotedOnOneSideIsRejected() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> init.prepareQuery("q", "select * from SALES where REGION = '^region^ and ID = 1"));
		assertEquals("Parameter not quoted properly", e.getMessage());
	}

	@Test
	void jsonDataSetMetadataIsReadAsConfigured() {
		init.prepareJSONDataSet("ds", "{\"columns\":[{\"id\":\"REGION\",\"type\":\"STRING\"},{\"id\":\"AMOUNT\",\"type\":\"INT\"}]}");
		JSONMetaData meta = init.getJSONMetaData("ds");
		assertArrayEquals(new String[] { "REGION", "AMOUNT" }, meta.columnIds);
		assertArrayEquals(new String[] { "STRING", "INT" }, meta.columnTypes);
	}
}
