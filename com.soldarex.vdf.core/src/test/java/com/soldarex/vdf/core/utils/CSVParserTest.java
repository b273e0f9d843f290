/*
 * Feeds CSVParser.parseString text shaped like VDCLI listings and checks the rows it returns. With
 * the flag true, blank lines are dropped and fields are trimmed. Preamble lines without commas
 * stay as one-field rows. A quoted field keeps its commas, and a doubled quote inside it becomes
 * one quote. With the flag false, blank lines stay as one empty field and spaces are kept.
 */
package com.soldarex.vdf.core.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Parses output shaped like the VDCLI listings that VDSManager reads */
class CSVParserTest {

	@Test
	void keepsHeaderAndQuotedCommas() {
		// VDCLI -c -P: a header, then name,label,type rows
		String out = "Name,Label,Type\n"
				+ "Head Transform,Head Transform,Pose\n"
				+ "\"Hand, Left\",\"Left \"\"Hand\"\"\",Pose\n";
		Vector<String[]> lines = CSVParser.parseString(out, true);
		assertEquals(3, lines.size());
		assertArrayEquals(new String[] { "Name", "Label", "Type" }, lines.get(0));
		assertArrayEquals(new String[] { "Head Transform", "Head Transform", "Pose" }, lines.get(1));
		assertArrayEquals(new String[] { "Hand, Left", "Left \"Hand\"", "Pose" }, lines.get(2));
	}

	@Test
	void skipsBlankLinesAndTrims() {
		// VDCLI -Q -P: three preamble lines, then label,name rows
		String out = "Active device applications\r\n"
				+ "--------------------------\r\n"
				+ "Label,Name\r\n"
				+ "\r\n"
				+ "  ML1 , ZIServer \r\n"
				+ "MockML1,MockML1SparseDevice";
		Vector<String[]> lines = CSVParser.parseString(out, true);
		// Six lines give five rows because the blank fourth line is gone. The two data rows
		// therefore sit at indexes 3 and 4, after the three preamble lines.
		assertEquals(5, lines.size());
		assertArrayEquals(new String[] { "ML1", "ZIServer" }, lines.get(3));
		assertArrayEquals(new String[] { "MockML1", "MockML1SparseDevice" }, lines.get(4));
	}

	@Test
	void singleColumnRows() {
		// VDCLI -O -P: two preamble lines, then one application name per line
		String out = "Available device applications\n\nName\nAppOne\n  AppTwo\n\n";
		Vector<String[]> lines = CSVParser.parseString(out, true);
		// Both blank lines are dropped. That leaves the title, the header Name and the two names,
		// which sit at indexes 2 and 3.
		assertEquals(4, lines.size());
		assertArrayEquals(new String[] { "AppOne" }, lines.get(2));
		assertArrayEquals(new String[] { "AppTwo" }, lines.get(3));
	}

	@Test
	void keepsBlankLinesAndSpacesWithoutFlag() {
		Vector<String[]> lines = CSVParser.parseString("a , b\n\nc\n", false);
		// Without the flag, the blank middle line stays as a row. Nothing after the last newline
		// makes a row, so there are three rows, not four.
		assertEquals(3, lines.size());
		assertArrayEquals(new String[] { "a ", " b" }, lines.get(0));
		assertArrayEquals(new String[] { "" }, lines.get(1));
		assertArrayEquals(new String[] { "c" }, lines.get(2));
	}
}
