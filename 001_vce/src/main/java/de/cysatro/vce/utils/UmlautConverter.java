/*
 * Rewrites strings into ASCII by replacing accented letters, symbols and some punctuation
 * according to a static character table. The constructor fills that table once for all instances,
 * and umlConvert then runs every entry as a regular-expression replacement over the input. The
 * deprecated replaceAll is a separate literal search-and-replace that does not use the table.
 */
package de.cysatro.vce.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * creates usable pure ASCII filenames/strings out of ISO-8859-Strings
 */
public class UmlautConverter {

	private static Properties umlProps = null;

	/**
	 * Shared by all instances; keys are regular expressions and values are replacement strings, so
	 * backslashes in values escape characters for String.replaceAll.
	 */
	private static HashMap<String, String> charMap = new HashMap<String, String>();

	static final Logger logger = LogManager.getLogger(UmlautConverter.class.getName());

	public UmlautConverter() {
		super();
		try {
			// Errors from building the table are printed, not thrown, so construction always
			// completes.
			createMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	public String replaceAll(String where, String what, String with) {
		try {
			// Literal replacement: each match is spliced out, and the next search starts after the
			// inserted text, so text inside the replacement is not matched again. Example: where
			// "aXbX", what "X", with "YY" gives "aYYbX" after the first pass; the search resumes
			// at index 3, and the result is "aYYbYY".
			int start_index = where.indexOf(what);
			while (start_index != -1) {
				int end_index = start_index + what.length();
				String first_segment = where.substring(0, start_index);
				String second_segment = where.substring(end_index, where.length());
				StringBuffer buf = new StringBuffer(
						first_segment.length() + second_segment.length() + with.length());
				buf.append(first_segment).append(with).append(second_segment);
				where = buf.toString();
				start_index = where.indexOf(what, start_index + with.length());
			}
			return where;
		} catch (Exception e) {
			// Any exception, for example from a null argument, is printed, and where is returned
			// in its state at that moment.
			System.out.println("replaceAll: Exception on " + where + ", " + what + ", " + with + ": " + e.toString());
			return where; // at least ...
		}
	}

	private void readCharFile() throws IOException {
		return;
	}

	public String umlConvert (String rawStr) {
		String convStr = rawStr;
		// keys are used as regular expressions
		for (Entry<String, String> cursor : charMap.entrySet()) {
			try {
				// An invalid pattern or a null input throws here; the error is printed and the
				// loop moves on to the next entry, so a null input comes back as null.
				convStr = convStr.replaceAll(cursor.getKey(), cursor.getValue());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convStr;
	}
	
	private void createMap() throws IOException {
		// The table is static, so only the first constructor call fills it; later instances reuse
		// it.
		if (charMap.size() > 0) return;
		 charMap.put("Ä", "Ae");
		 charMap.put("Å", "AE");
		 charMap.put("Ç", "C");
		 charMap.put("É", "E");
		 charMap.put("Ñ", "N");
		 charMap.put("Ö", "Oe");
		 charMap.put("Ü", "Ue");
		 charMap.put("á", "a");
		 charMap.put("à", "a");
		 charMap.put("â", "a");
		 charMap.put("ä", "ae");
		 charMap.put("ã", "a");
		 charMap.put("å", "a");
		 charMap.put("ç", "c");
		 charMap.put("é", "e");
		 charMap.put("è", "e");
		 charMap.put("ê", "e");
		 charMap.put("ë", "e");
		 charMap.put("í", "i");
		 charMap.put("ì", "i");
		 charMap.put("î", "i");
		 charMap.put("ï", "i");
		 charMap.put("ñ", "n");
		 charMap.put("ó", "o");
		 charMap.put("ò", "o");
		 charMap.put("ô", "o");
		 charMap.put("ö", "oe");
		 charMap.put("õ", "o");
		 charMap.put("ú", "u");
		 charMap.put("ù", "u");
		 charMap.put("û", "u");
		 charMap.put("ü", "ue");
		 charMap.put("†", "+");
		 charMap.put("°", "?");
		 charMap.put("¢", "c");
		 charMap.put("£", "L");
		 charMap.put("§", "?");
		 charMap.put("•", "?");
		 charMap.put("¶", "?");
		 charMap.put("ß", "ss");
		 charMap.put("®", "(r)");
		 charMap.put("©", "(c)");
		 charMap.put("™", "(TM)");
		 // This mapping is later overwritten by the entry that deletes ´.
		 charMap.put("´", "\\'");
		 charMap.put("¨", "?");
		 charMap.put("≠", "?");
		 charMap.put("Æ", "AE");
		 charMap.put("Ø", "O");
		 charMap.put("∞", "oo");
		 charMap.put("±", "+-");
		 charMap.put("≤", "\\<=");
		 charMap.put("≥", "\\>=");
		 charMap.put("¥", "Y");
		 charMap.put("µ", "(my)");
		 charMap.put("∂", "?");
		 charMap.put("∑", "?");
		 charMap.put("∏", "?");
		 charMap.put("π", "?");
		 charMap.put("∫", "?");
		 charMap.put("ª", "a");
		 charMap.put("º", "o");
		 charMap.put("Ω", "O");
		 charMap.put("æ", "ae");
		 charMap.put("ø", "o");
		 charMap.put("¿", "?");
		 charMap.put("¡", "!");
		 charMap.put("¬", "!");
		 charMap.put("√", "aoe");
		 charMap.put("ƒ", "F");
		 charMap.put("≈", "~");
		 charMap.put("∆", "?");
		 charMap.put("«", "\\<");
		 charMap.put("»", "\\>");
		 charMap.put("…", "?");
		 charMap.put("\u00a0", "?");
		 charMap.put("À", "A");
		 charMap.put("Ã", "A");
		 charMap.put("Õ", "O");
		 charMap.put("Œ", "OE");
		 charMap.put("œ", "oe");
		 charMap.put("–", "?");
		 charMap.put("—", "?");
		 charMap.put("“", "\"");
		 charMap.put("”", "\"");
		 charMap.put("‘", "\\'");
		 charMap.put("’", "\\'");
		 charMap.put("÷", "/");
		 charMap.put("◊", "?");
		 charMap.put("ÿ", "yue");
		 charMap.put("Ÿ", "YUe");
		 charMap.put("⁄", "/");
		 charMap.put("€", "EUR");
		 charMap.put("‹", "\\<");
		 charMap.put("›", "\\>");
		 charMap.put("ﬁ", "(fi)");
		 charMap.put("ﬂ", "(fl)");
		 charMap.put("‡", "?");
		 charMap.put("·", "?");
		 charMap.put("‚", "?");
		 charMap.put("„", "?");
		 charMap.put("‰", "?");
		 charMap.put("Â", "A");
		 charMap.put("Ê", "E");
		 charMap.put("Á", "A");
		 charMap.put("Ë", "E");
		 charMap.put("È", "E");
		 charMap.put("Í", "I");
		 charMap.put("Î", "I");
		 charMap.put("Ï", "I");
		 charMap.put("Ì", "I");
		 charMap.put("Ó", "O");
		 charMap.put("Ô", "O");
		 charMap.put("\uf8ff", "?");
		 charMap.put("Ò", "O");
		 charMap.put("Ú", "U");
		 charMap.put("Û", "U");
		 charMap.put("Ù", "U");
		 charMap.put("ı", "?");
		 charMap.put("ˆ", "^");
		 charMap.put("˜", "~");
		 charMap.put("¯", "?");
		 charMap.put("˘", "?");
		 charMap.put("˙", "?");
		 charMap.put("˚", "?");
		 charMap.put("¸", "?");
		 charMap.put("˝", "Au");
		 charMap.put("˛", "Aoe");
		 charMap.put("ˇ", "Aa");
		 charMap.put("Š","ae");
		 charMap.put("š","oe");
		 
		 // Apostrophes, commas, colons, semicolons, backticks, ampersands and at-signs are
		 // deleted, and slashes become underscores.
		 charMap.put("'", "");
		 charMap.put(",", "");
		 charMap.put(":", "");
		 charMap.put(";", "");
		 // Repeats the key of the earlier apostrophe entry, so the table keeps a single entry for
		 // it.
		 charMap.put("'", "");
		 charMap.put("`", "");
		 // Overwrites the earlier ´ mapping, so ´ is deleted rather than turned into an
		 // apostrophe.
		 charMap.put("´", "");
		 // The Java literal holds the pattern \/, which matches a single slash.
		 charMap.put("\\/","_");
		 charMap.put("&", "");
		 charMap.put("@", "");
		 
		readCharFile();
	}
}
