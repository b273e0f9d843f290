package com.soldarex.vdf.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Parses comma-separated text, one record per line. A field in double quotes may hold commas and
 * line breaks; a doubled quote inside it stands for one quote.
 */
public class CSVParser {

	/**
	 * Parses the text into records, header lines included.
	 *
	 * @param text the CSV text
	 * @param skipBlankLinesAndTrim true to drop blank lines and trim the fields
	 * @return one array of fields per record
	 */
	public static Vector<String[]> parseString(String text, boolean skipBlankLinesAndTrim) {
		Vector<String[]> records = new Vector<>();
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		// inRecord stays false after a final line break, so text ending in a newline gives no
		// trailing empty record.
		boolean inRecord = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Inside quotes every character, commas and line breaks included, goes into the field.
			// A doubled quote adds one quote and a lone quote ends the quoting.
			if (quoted) {
				if (c != '"') {
					field.append(c);
				} else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else {
					quoted = false;
				}
				continue;
			}
			// A CR just before LF is dropped so CRLF lines end like LF lines. A lone CR stays in
			// the field.
			if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
				continue;
			}
			if (c == '\n') {
				addRecord(records, fields, field, skipBlankLinesAndTrim);
				inRecord = false;
				continue;
			}
			inRecord = true;
			// A quote may open anywhere in a field, so a"b,c"d gives the single field ab,cd.
			if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(skipBlankLinesAndTrim ? field.toString().trim() : field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		// The last line may lack its line break.
		if (inRecord) {
			addRecord(records, fields, field, skipBlankLinesAndTrim);
		}
		return records;
	}

	/** Ends the current record: adds it unless it is a blank line to skip, and clears the buffers */
	private static void addRecord(Vector<String[]> records, List<String> fields, StringBuilder field, boolean skipBlankLinesAndTrim) {
		fields.add(skipBlankLinesAndTrim ? field.toString().trim() : field.toString());
		field.setLength(0);
		// With skipping on, a line of only spaces trims to one empty field and is dropped. A line
		// of just "," has two fields and is kept.
		if (!(skipBlankLinesAndTrim && fields.size() == 1 && fields.get(0).isEmpty())) {
			records.add(fields.toArray(new String[fields.size()]));
		}
		fields.clear();
	}
}
