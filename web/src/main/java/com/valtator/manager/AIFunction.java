/*
 * Static helpers with no fields of their own, used across the manager package. They cover
 * range-based list searches and counts, character-level string scanning (atoi, stringBreak,
 * tokenizer), a recursive markup parser that builds an AIXmlStruct tree, BigDecimal-based decimal
 * rounding, packed color conversion, URL and parameter encoding, and servlet cookie and resource
 * lookups. find, count and adjacent_count take istart as inclusive and iend as exclusive, and walk
 * backward when istart is greater than iend, so a reverse scan of a whole list passes size-1 and
 * -1. tokenizer and xmlParser both return the index where scanning stopped, so a caller can resume
 * on the same string from there. Colors are one int with red in the lowest byte, green in the next
 * and blue in the third, and getColorValue, getRGBString, getRed, getGreen and getBlue all use
 * that layout.
 */
package com.valtator.manager;

import java.io.BufferedInputStream;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

public class AIFunction {
	/**
	 * Moves one copy of each run of equal neighbours to the front, writing from index 1, and
	 * writes the dropped duplicates into the tail from the last index downward; it returns the
	 * number of runs. With start 0, [a,a,b,b,c] becomes [a,b,c,b,a] and 3 is returned. Only
	 * adjacent duplicates are merged, so repeats that are not neighbours stay.
	 */
	public static <T> int unique(List<T> lsSource, int start) {
		// An out-of-range start or an empty list returns the size and leaves the list untouched.
		if (start < 0 || start >= lsSource.size() || lsSource.size() == 0)
		   return lsSource.size();

		List<T> tmp;
		ListIterator<T> it;
		// The walk reads from a copy because the loop overwrites lsSource in place; iterating the
		// original would read values that were already moved.
		tmp = new ArrayList<T>(lsSource);
		it = tmp.listIterator(start);
		
		T value = it.next();
		int result = 1;
		int iindex = tmp.size() - 1;
		for (; it.hasNext(); ) {
		    T next = it.next();
		    if (value.equals(next))
		        lsSource.set(iindex--, next);
		    else {
		        value = next;
		        lsSource.set(result++, value);
		    }
		}
		return result;
    }
	
	/**
	 * Returns the first index in the range for which functor is true, or -1. The step is -1 when
	 * istart exceeds iend; iend itself is never tested, so equal bounds test nothing.
	 */
	public static <T1, T2> int find(List<T1> lsList, int istart, int iend, T2 value, 
								    BinaryFunctor<? super T1, T2, Boolean> functor) 
	{		
		int iplus = 1;
		if (istart > iend) iplus = -1;
		
		for (int icount = istart; icount != iend; icount += iplus) {
			if (functor.operator(lsList.get(icount), value) == true)
				return icount;
		}
		return -1;
	}	
	
	/**
	 * Same walk as the functor version, matching with equals on the list element; a null element
	 * at a visited index makes equals throw NullPointerException.
	 */
	public static <T1> int find(List<T1> lsList, int istart, int iend, T1 value) 
	{		
		int iplus = 1;
		if (istart > iend) iplus = -1;
		
		for (int icount = istart; icount != iend; icount += iplus) {
			if (lsList.get(icount).equals(value) == true)
				return icount;
		}
		return -1;
	}
	
	/**
	 * Counts the consecutive elements from istart that satisfy functor and stops at the first
	 * failure or at iend; matches at 0 and 1 and a miss at 2 give 2, even if later elements match.
	 */
	public static <T1, T2> int adjacent_count(List<T1> lsList, int istart, int iend, T2 value,
	        							    BinaryFunctor<? super T1, T2, Boolean> functor)
	{
		int iplus = 1;
		int icount = 0;
		
		if (istart > iend) iplus = -1;
		
		for (; istart != iend && functor.operator(lsList.get(istart), value) == true; istart += iplus)
			icount++;
		return icount;
    }
	
	public static <T1, T2> int adjacent_count(List<T1> lsList, int istart, int iend, T2 value)
	{
		int iplus = 1;
		int icount = 0;
		
		if (istart > iend) iplus = -1;
		
		for (; istart != iend && (lsList.get(istart)).equals(value) == true; istart += iplus)
			icount++;
		return icount;
    }
	
	/**
	 * Counts every matching element in the range, unlike adjacent_count, which stops at the first
	 * miss.
	 */
	public static <T1, T2> int count(List<T1> lsList, int istart, int iend, T2 value, 
	                                BinaryFunctor<? super T1, T2, Boolean> functor)
	{
		int iplus = 1;
		int icount = 0;
		
		if (istart > iend) iplus = -1;
		
		for (int icounter = istart; icounter != iend; icounter += iplus)
			if (functor.operator(lsList.get(icounter), value) == true) icount++;
		return icount;
    }
	
	public static <T1, T2> int count(List<T1> lsList, int istart, int iend, T2 value)
	{
		int iplus = 1;
		int icount = 0;
		
		if (istart > iend) iplus = -1;
		
		for (int icounter = istart; icounter != iend; icounter += iplus)
			if ((lsList.get(icounter)).equals(value) == true) icount++;
		return icount;
    }
	
	/**
	 * Returns the index of the first character of lstring that occurs anywhere in breakstring, or
	 * -1; ("ab,c;d", ",;") gives 2.
	 */
	public static int stringBreak(String lstring, String breakstring) {
		int result = -1;
		
		for (int jcount = 0; jcount < lstring.length(); jcount++) {
			if (breakstring.indexOf(lstring.charAt(jcount)) != -1) {
				result = jcount;
				break;
			}
		}
		return result;
	}
	/**
	 * Same scan from istart; an istart at or past the end returns -1, and a negative one makes
	 * charAt throw.
	 */
	public static int stringBreak(String lstring, String breakstring, int istart) {
		int result = -1;
		
		for (int jcount = istart; jcount < lstring.length(); jcount++) {
			if (breakstring.indexOf(lstring.charAt(jcount)) != -1) {
				result = jcount;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Adds the elements in [istart, iend) to initvalue; a bad bound or an empty list returns
	 * initvalue unchanged, and int overflow wraps silently.
	 */
	public static int accumulate(List<Integer> lsSource, int initvalue, int istart, int iend) {
		if (istart < 0 || iend > lsSource.size() || lsSource.size() == 0)
			return initvalue;
		for (int icount = istart; icount < iend; icount++)
			initvalue += lsSource.get(icount);
		
		return initvalue;
	}
	
	/**
	 * Parses an optional sign and the leading decimal digits and ignores everything from the first
	 * other character, so "-12ab" gives -12, and "", "+" or "x1" give 0. Leading spaces are not
	 * skipped. More digits than an int holds make Integer.parseInt throw NumberFormatException.
	 */
	public static int atoi(String instring) {
		int result = 0;
		String resultstring = "";		
		int set = 0;
		int istart = 0;
		
		if (instring.equals("") == true) return result;

		if (instring.charAt(0) == '-') {
			set = 1;
			istart++;
		} else if (instring.charAt(0) == '+') {
			istart++;
		}
		
		for (int icount = istart; icount < instring.length(); icount++) {
			char data = instring.charAt(icount);
			// 48 to 57 are the ASCII codes of '0' to '9'.
			if (data >= 48 && data <= 57) {
				resultstring += data;
			} else {
				break;
			}
		}
		if (resultstring.equals("") == true) return result;
		if (set != 0) resultstring = "-" + resultstring;
		return Integer.parseInt(resultstring);
	}
	
	/**
	 * Rounds half away from zero at iscale decimal places; a negative iscale rounds to tens,
	 * hundreds and so on. The value is shifted by 10^|iscale|, moved 0.5 away from zero, truncated
	 * and shifted back: round(2.345, 2) gives 234.5 + 0.5 = 235, then 2.35; round(1234, -2) gives
	 * 12.34 + 0.5 = 12.84, then 12, then 1200.
	 */
	public static double round(double lvalue, int iscale) {
		double hresult = 0.0;
		BigDecimal scale = new BigDecimal("10");
		scale = scale.pow(Math.abs(iscale));
		
		BigDecimal a = new BigDecimal("0.5");
		// Double.toString yields the shortest decimal form, so 2.345 enters as exactly 2.345
		// rather than its longer binary expansion, which keeps halves from landing just below .5.
		BigDecimal b = new BigDecimal(Double.toString(lvalue));
		BigDecimal result = new BigDecimal("0.0");
		// Dividing by a power of ten always terminates, so BigDecimal.divide without a MathContext
		// cannot throw here.
		if (iscale < 0)
			result = b.divide(scale);
		else
			result = b.multiply(scale);

		if (lvalue < 0)
			result = result.subtract(a);
		else
			result = result.add(a);
			
		// longValue truncates toward zero, which is why the offset was applied away from zero
		// first.
		result = new BigDecimal(result.longValue());
		if (iscale < 0)
			result = result.multiply(scale);
		else
			result = result.divide(scale);

		hresult = result.doubleValue();
		return hresult;
	}

	/**
	 * Same shift-and-truncate scheme as round, but adds 0.9 away from zero: roundUp(2.31, 1) gives
	 * 23.1 + 0.9 = 24, then 2.4, while roundUp(2.305, 1) gives 23.05 + 0.9 = 23.95, then 23, then
	 * 2.3.
	 */
	public static double roundUp(double lvalue, int iscale) {
		double hresult = 0.0;
		BigDecimal scale = new BigDecimal("10");
		scale = scale.pow(Math.abs(iscale));
		
		BigDecimal a = new BigDecimal("0.9");
		
		BigDecimal b = new BigDecimal(Double.toString(lvalue));
		BigDecimal result = new BigDecimal("0.0");
		if (iscale < 0)
			result = b.divide(scale);
		else
			result = b.multiply(scale);

		if (lvalue < 0)
			result = result.subtract(a);
		else
			result = result.add(a);
			
		result = new BigDecimal(result.longValue());
		if (iscale < 0)
			result = result.multiply(scale);
		else
			result = result.divide(scale);

		hresult = result.doubleValue();
		return hresult;
	}
	
	/**
	 * Truncates toward zero at iscale places with no offset, so roundDown(-2.37, 1) gives -23.7,
	 * then -23, then -2.3, and roundDown(2.39, 1) gives 2.3.
	 */
	public static double roundDown(double lvalue, int iscale) {
		double hresult = 0.0;
		BigDecimal scale = new BigDecimal("10");
		scale = scale.pow(Math.abs(iscale));
		
		BigDecimal b = new BigDecimal(Double.toString(lvalue));
		BigDecimal result = new BigDecimal("0.0");
		if (iscale < 0)
			result = b.divide(scale);
		else
			result = b.multiply(scale);

		result = new BigDecimal(result.longValue());
		if (iscale < 0)
			result = result.multiply(scale);
		else
			result = result.divide(scale);

		hresult = result.doubleValue();
		return hresult;
	}
	
	/**
	 * Accepts either "RGB[r, g, b]", with the prefix matched case-insensitively and each component
	 * trimmed, or a plain decimal int already in packed form. "rgb[255, 0, 16]" packs to 255 | 0
	 * << 8 | 16 << 16 = 1048831. A missing comma or closing bracket makes indexOf return -1 and
	 * substring throw, and non-numeric parts throw NumberFormatException.
	 */
	public static int getColorValue(String sColor) {
		int iColor;
		if (sColor.toUpperCase().indexOf("RGB[") == 0) {
			int red = 0;
			int green = 0;
			int blue = 0;
			
			// Starting the search at index 4 skips the four-character prefix.
			int index = sColor.indexOf(",", 4);
			String temp = sColor.substring(4, index).trim();
			red = Integer.parseInt(temp);
			int startdex = index + 1;
			index = sColor.indexOf(",", startdex);
			temp = sColor.substring(startdex, index).trim();
			green = Integer.parseInt(temp);
			startdex = index + 1;
			index = sColor.indexOf("]", startdex);
			temp = sColor.substring(startdex, index).trim();
			blue = Integer.parseInt(temp);
			
			iColor = red | (green << 8) | (blue << 16);
		} else
			iColor = Integer.parseInt(sColor);
		
		return iColor;
	}
	
	/**
	 * Builds a CSS-style "rgb(r, g, b)" string from the packed layout, so 1048831 gives "rgb(255,
	 * 0, 16)"; green and blue are masked in place and shifted down only when appended.
	 */
	public static String getRGBString(int color) {
		int red = 0, green = 0, blue = 0;
		
		red = color & 0x000000FF;
		green = color & 0x0000FF00;
		blue = color & 0x00FF0000;
		
		String result = "rgb(" + red + ", ";
	    result += (green >>> 8) + ", ";
	    result += (blue >>> 16) + ")";
	    return result;
	}
	
	public static int getRed(int color) {
		return color & 0x000000FF;
	}
	
	public static int getGreen(int color) {
		return (color >>> 8) & 0x000000FF;
	}
	
	public static int getBlue(int color) {
		return (color >>> 16) & 0x000000FF;
	}

	// returns next index of the last of parsed string
	public static int tokenizer(String strSource, int istart, int iend, List<String> lsContainer, String seperator, 
						  	    String seperator2, String seperator3, String seperator4, String seperator5, 
						  	    boolean doTokenize) 
	{
		// set basic preference
		boolean qStart = false;
		// Set once a terminator from seperator3 is met; it blocks the other separator checks for
		// that character and ends the loop.
		boolean skip_mode = false;
		// True for the character taken literally after an escape; that character skips quote and
		// separator handling.
		boolean esc_mode = false;
		// Holds the opening quote so only the same character closes the quoted span; other quote
		// characters inside it are plain text.
		char qChar = '\0';
		char buffer = '\0';
		
		boolean doPush = false;
		boolean doKeep = false;
		boolean doAppend = true;
		char keepChar = '\0';
		
		// working container
		String token = "";

		// clear container when is not empty
		if (lsContainer.size() != 0)
			lsContainer.clear();
		// exit when the istart is equal iend
		if (istart == iend)
			return istart;

		// Each character is classified in a fixed order: escape (seperator5), quote (seperator4),
		// terminator (seperator3), kept separator (seperator2), dropped separator (seperator), and
		// an empty string disables its class. A separator pushes the current token even when it is
		// empty, so "a,,b" with seperator "," yields a, an empty token, and b.
		while (istart != iend) {
			buffer = strSource.charAt(istart++);
			
			// These flags are reset for every character so one character's decision never carries
			// into the next.
			doPush = false;
			doKeep = false;
			doAppend = true;
			keepChar = 0;
			esc_mode = false;
			
			// escape character: take the next character literally
			if (seperator5.equals("") == false && seperator5.indexOf(buffer) != -1) {
				if (istart != iend) {
					buffer = strSource.charAt(istart++);
				} else {
					// An escape as the very last character appends nothing.
					doAppend = false;
				}
				esc_mode = true;
			}
			// quote characters
			if (seperator4.equals("") == false && esc_mode == false && seperator4.indexOf(buffer) != -1) {
				if (qStart == false) {
					qStart = true;
					qChar = buffer;
					// With doTokenize the quote characters are dropped from the token; otherwise
					// they stay in it.
					if (doTokenize == true)
						doAppend = false;
				} else if (qChar == buffer) {
					qStart = false;
					qChar = 0;
					if (doTokenize == true)
						doAppend = false;
				}

			}
			// terminating characters: push the token and stop
			if (seperator3.equals("") == false && esc_mode == false && qStart == false && seperator3.indexOf(buffer) != -1) {
				doPush = true;
				doAppend = false;
				skip_mode = true;

				// A run of consecutive terminators is consumed, so the returned index points past
				// all of them, where the caller can resume.
				while (istart != iend && seperator3.indexOf(strSource.charAt(istart)) != -1)
					istart++;
			}
			// separators that are kept as own tokens
			if (seperator2.equals("") == false && esc_mode == false && qStart == false && skip_mode == false
				&& seperator2.indexOf(buffer) != -1) 
			{
				// A kept separator ends the current token and is then added as its own
				// one-character token, so "a+b" with seperator2 "+" yields a, +, b.
				doPush = true;
				doAppend = false;
				doKeep = true;
				keepChar = buffer;
			}
			if (seperator.equals("") == false && esc_mode == false && qStart == false 
			    && skip_mode == false && seperator.indexOf(buffer) != -1) 
			{
				doPush = true;
				doAppend = false;
			}
			
			if (doAppend == true)
				token += buffer;
			
			if (doPush == true) {
				lsContainer.add(token);
				token = "";
				doPush = false;
			}
			if (doKeep == true) {
				lsContainer.add("" + keepChar);
				keepChar = 0;
				doKeep = false;
			}
			if (skip_mode == true)
				break;
		}
		// add remains
		if (istart == iend && skip_mode == false && token.length() != 0)
			lsContainer.add(token);
		// Trailing text is added only when the input ran out without a terminator. "x=1;y" with
		// seperator "=" and seperator3 ";" fills [x, 1] and returns 4, the index of y.
		return istart;
	}
	
	// xml parser
	public static int xmlParser(String strSource, int istart, int iend, AIXmlStruct rootStruct, char tokenStart, char tokenEnd,
							    char clip, boolean doTokenize) 
	{
		// Parses one element starting at the tokenStart at istart, attaches it to rootStruct as a
		// child, and returns the index after it; nested elements are parsed by recursive calls.
		// With clip set to a single quote, "<a x='1'>hi<b/></a>" gives element a with attribute x
		// = 1, text hi and child b, and returns the end of the string.
		if (istart == iend)
			return istart;
		
		// temp collects attribute names, attribute values and text in turn; iend only sets its
		// initial capacity.
		StringBuilder temp = new StringBuilder(iend);
		char buffer;

		String tempAttribName = "";
		boolean inAttribValue = false;
		boolean inElement = false;
		boolean hasData = false;
		
		AIXmlStruct xmlStruct = new AIXmlStruct();
		
		for (; (istart != iend); ) {
			buffer = strSource.charAt(istart++);
						
			// Reads the element name up to a space, tokenEnd or '/'. After a space, the next
			// character is loaded into buffer and skipped, so it falls through below and starts
			// the first attribute name in temp.
			if (inElement == false && buffer == tokenStart) {
				String tempElementName = "";
				while (istart != iend) {
					buffer = strSource.charAt(istart);
					if (buffer == ' ' || buffer == tokenEnd || buffer == '/') {
						if (buffer == ' ') {
							buffer = strSource.charAt(istart + 1);
							istart += 2;
						} else if (buffer == tokenEnd) {
							istart++;
						} else if (buffer == '/') {
							istart++;
						}
						xmlStruct.setElementName(tempElementName);
						break;
					} else
						tempElementName += buffer;
					istart++;
				}
				inElement = true;
			}
			// Text before the first tokenStart is ignored.
			if (inElement == false) {
				continue;
			}

			// A closing tag (tokenStart then '/') or a self-closing end ('/' then tokenEnd)
			// finishes this element: pending text is stored, and istart jumps to the next
			// tokenStart, or to iend when none follows.
			if ((buffer == tokenStart && (strSource.charAt(istart) == '/')) ||
			    ((buffer == '/') && (strSource.charAt(istart) == tokenEnd))) {
				if (hasData == true) {
					xmlStruct.addElementData(temp.toString());
					temp.delete(0, temp.length());
				}
				istart = strSource.indexOf(tokenStart, istart);
				if (istart == -1) istart = iend;
				break;
			}
			
			if (buffer == tokenStart) {
				if (hasData == true) {
					xmlStruct.addElementData(temp.toString());
					temp.delete(0, temp.length());
				}
				// istart - 1 hands the recursive call the tokenStart it expects; the child
				// attaches itself to xmlStruct.
				istart = xmlParser(strSource, istart - 1, iend, xmlStruct, tokenStart, tokenEnd, clip, doTokenize);
				// Whitespace up to the next tokenStart is skipped. If other text comes first,
				// istart is reset so that text is read whole, leading whitespace included, and
				// hasData marks it as element content.
				int iset = istart;
			   	// check completeness
			   	while (istart != iend) {
					if ((buffer = strSource.charAt(istart)) == tokenStart)
				   		break;
					if (!(buffer == '\r' || buffer == '\n' || buffer == ' ' || buffer == '\t')) {
				   		hasData = true;
				   		istart = iset;
				   		break;
					}
				   istart++;
			   	}
			   	continue;
			} else if (buffer == tokenEnd) {
			   	// check completeness
				int iset = istart;
			   	// After a start tag's tokenEnd, the same rule decides whether content text begins.
			   	while (istart != iend) {
			   		if ((buffer = strSource.charAt(istart)) == tokenStart)
				   		break;
					if (!(buffer == '\r' || buffer == '\n' || buffer == ' ' || buffer == '\t')) {
				   		hasData = true;
				   		istart = iset;
				   		break;
					}
				   istart++;
			   	}
		    	continue;
		    } else {
				// Outside content, '=' followed by clip ends an attribute name and opens its
				// value; the clip character itself is skipped.
				if (hasData == false && buffer == '=' && (strSource.charAt(istart) == clip)) {
					tempAttribName = temp.toString();
					temp.delete(0, temp.length());
					inAttribValue = true;
					istart++;
					continue;
				} else if (hasData == false && buffer == clip && (strSource.charAt(istart) == ' ' ||
					       (strSource.charAt(istart) == tokenEnd) || (strSource.charAt(istart) == '/'))) 
				{
					// A clip followed by a space, tokenEnd or '/' closes the value and stores the
					// name and value pair.
					xmlStruct.setAttribValue(tempAttribName, temp.toString());
					temp.delete(0, temp.length());
					if (strSource.charAt(istart) == ' ') {
						istart++;
					}
					inAttribValue = false;
					continue;
				} else if (hasData == false && buffer == ' ' && inAttribValue == false) {
					continue;
				} else if (doTokenize == false && buffer == '&') {
					// Without doTokenize, the five predefined XML entities are decoded; any other
					// sequence is copied as read, and scanning never passes a tokenStart.
					String unicodeBuffer = "" + buffer;
					
					// parse character entities
					while (istart != iend && strSource.charAt(istart) != tokenStart
					       && (unicodeBuffer += strSource.charAt(istart++)).length() <= 6) {
						if (unicodeBuffer.equals("&amp;")) {
							temp.append('&');
							break;
						} else if (unicodeBuffer.equals("&lt;")) {
							temp.append('<');
							break;
						} else if (unicodeBuffer.equals("&gt;")) {
							temp.append('>');
							break;
						} else if (unicodeBuffer.equals("&quot;")) {
							temp.append('"');
							break;
						} else if (unicodeBuffer.equals("&apos;")) {
							temp.append("'");
							break;
						} else if (unicodeBuffer.endsWith(";")) {
							break;
						}
					}
					
					// A decoded entity was already appended inside the loop, so only unmatched
					// sequences are copied raw.
					if (!unicodeBuffer.matches("&(amp|lt|gt|quot|apos);"))
						temp.append(unicodeBuffer);
		    		
					continue;
				} else {
					temp.append(buffer);
					continue;
				}
			}
		}
		rootStruct.setChildElement(xmlStruct);
		return istart;
	}
	
	/**
	 * Formats the current time with a SimpleDateFormat pattern in the default locale and time
	 * zone; an invalid pattern throws IllegalArgumentException.
	 */
	public static String SystemDate(String dateFormat) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.format(cal.getTime());
	}
	
	/**
	 * Strips leading characters for which Character.isWhitespace is true, a test that differs from
	 * String.trim's check for characters up to ' '; an empty or all-whitespace string gives "".
	 */
	public static String trimLeft(String source) {
		int tail = source.length();
		int mark = -1;
		for (int icount = 0; icount < tail; icount++) {
			if (Character.isWhitespace(source.charAt(icount)) == false) {
				mark = icount;
				break;
			}
		}
		if (mark == -1)
			return "";
		return source.substring(mark);
	}
	
	public static String trimRight(String source) {
		int tail = source.length();
		int mark = -1;
		for (int icount = tail - 1; icount >= 0; icount--) {
			if (Character.isWhitespace(source.charAt(icount)) == false) {
				mark = icount;
				break;
			}
		}
		if (mark == -1)
			return "";
		// ++mark turns the last kept index into substring's exclusive end.
		return source.substring(0, ++mark);
	}
	
	/**
	 * Reads fis to its end in 512-byte chunks and returns every byte read. The stream is not
	 * closed here, so the caller still owns it. An IOException is rethrown as a plain Exception
	 * that carries the original text in its message.
	 */
	public static byte[] readStreamAll(InputStream fis) throws Exception
	{        
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		byte[] buf = new byte[512];
		int i;
		
		BufferedInputStream br = new BufferedInputStream(fis, 512);
		
		try {
			while ((i =br.read(buf, 0, buf.length)) != - 1) {
				bos.write(buf, 0, i);
			}
		} catch (IOException  e) {
			throw new Exception("#9030 Stream read error" + e);
		}
		return bos.toByteArray();
	}
	
    public static String encodeHttpURL(String orgliteral, String charset) throws UnsupportedEncodingException
    {
        int  i = orgliteral.indexOf("://", 0);
        
        if  (i == -1) return orgliteral;
        i = orgliteral.indexOf('/', i+3);
        
        if  (i == -1) return orgliteral;
 
        int  len = orgliteral.length();
        int  pos = i+1;
        StringBuilder sb = new StringBuilder(len*2);
        boolean  ispath = true;
        
        sb.append(orgliteral.substring(0, pos));
        for (i=pos; i<len; i++)
        {
            char c = orgliteral.charAt(i);
            if  (ispath)
            {
                if  (c == '/' || c == '?')
                {
                    // URLEncoder does form encoding, so '+' in path pieces is turned into %20;
                    // reserved characters inside a segment are encoded.
                    sb.append(URLEncoder.encode(orgliteral.substring(pos,i), charset).replace("+", "%20"));
                    sb.append(c);
                    pos = i+1;
                    if  (c == '?')
                        ispath = false;
                }
                else if  (c == '#')
                {
                    sb.append(URLEncoder.encode(orgliteral.substring(pos, i), charset).replace("+", "%20"));
                    sb.append('#');
                    // Everything after '#' is encoded as one piece, so a '/' there becomes %2F.
                    sb.append(URLEncoder.encode(orgliteral.substring(i+1), charset).replace("+", "%20"));
                    pos = len;
                    break;
                }
            }
            else
            {
                // In the query, names and values between '=' and '&' keep the form-style '+' for
                // spaces.
                if  (c == '=' || c == '&')
                {
                    sb.append(URLEncoder.encode(orgliteral.substring(pos,i), charset));
                    sb.append(c);
                    pos = i+1;
                }
                else if  (c == '#')
                {
                    sb.append(URLEncoder.encode(orgliteral.substring(pos, i), charset));
                    sb.append('#');
                    sb.append(URLEncoder.encode(orgliteral.substring(i+1), charset).replace("+", "%20"));
                    pos = len;
                    break;
                }
            }
        }
        
        // Text after the last delimiter is flushed with the rule of the part it belongs to.
        if  (pos < len)
            sb.append(ispath ? URLEncoder.encode(orgliteral.substring(pos), charset).replace("+", "%20")
                             : URLEncoder.encode(orgliteral.substring(pos), charset));     
        
        return sb.toString();
    }
    
	// maps a locale string to a locale group code
	public static int getLocale(String strLocale){
		// Matches substrings anywhere, with case sensitivity, and the first matching branch wins:
		// "ko-kr" gives 999, "ar-sa" 3, "de-ch" 2, and "nl-be" 998 because only "nl_BE" is listed.
		int intLocale;
		if(strLocale.indexOf("ko") != -1 || strLocale.indexOf("en") != -1){
			intLocale = 999;
		} else if(strLocale.indexOf("ar") != -1){
			intLocale = 3;
		} else if(strLocale.indexOf("de-de") != -1 || strLocale.indexOf("el") != -1 || strLocale.indexOf("ru") != -1
				||strLocale.indexOf("da") != -1 || strLocale.indexOf("it") != -1 || strLocale.indexOf("id") != -1){
			intLocale = 0;
		} else if(strLocale.indexOf("de-ch") != -1){
			intLocale = 2;
		} else if(strLocale.indexOf("nl_BE") != -1 || strLocale.indexOf("fr-fr") != -1){
			intLocale = 1;
		} else {
			intLocale = 998;
		}
		
		return intLocale;
	}

	/**
	 * Tells whether host names this server: the request's server name, local name or address, or the
	 * domainName or ipAddress setting. The chain and merge pages fetch report pages only on this server.
	 */
	public static boolean isThisServer(String host, HttpServletRequest request) {
		// A null host returns false before the request is consulted; every comparison ignores
		// case.
		return host != null && (host.equalsIgnoreCase(request.getServerName()) || host.equalsIgnoreCase(request.getLocalName())
				|| host.equalsIgnoreCase(request.getLocalAddr())
				|| host.equalsIgnoreCase(AIScriptManager.aiProps.getProperties("domainName"))
				|| host.equalsIgnoreCase(AIScriptManager.aiProps.getProperties("ipAddress")));
	}

	/**
	 * Returns the value of the first cookie whose name equals key, URL-decoded as UTF-8 when
	 * bDecode is set, or null when the request has no cookies or none match.
	 */
	static public String getCookie( String key, boolean bDecode, HttpServletRequest request)
	{
		try
		{
			Cookie[]	 cookies;
			cookies = request.getCookies();
			if( cookies != null)
			{
				for( Cookie cookie : cookies)
				{
					if( key.equals( cookie.getName()))
					{
						if ( bDecode)
							return URLDecoder.decode( cookie.getValue(), "UTF-8");
						else
							return cookie.getValue();
					}
				}
			}
			return null;
		}
		catch ( Throwable e)
		{
			// rethrow unchanged, including the checked decoding exception
			throw sneakyThrow( e);
		}
	}
	
	/**
	 * Splits data on '&' and stores each pair in paramMap, split at the first '=' so values may
	 * contain more. Pieces without '=' are skipped, keys are not decoded, and a later duplicate
	 * name overwrites an earlier one. With isDecoding, the value's ISO-8859-1 bytes are reread in
	 * charSet and a literal %20 becomes a space; otherwise the value is URL-decoded. An
	 * unsupported charSet leaves the value as it was. "a=1&b&c=x%20y" without isDecoding gives a=1
	 * and c=x y.
	 */
	public static void divideParams(String data, String charSet, Map<String,String> paramMap, boolean isDecoding)
	{
		StringTokenizer	st1 	= new StringTokenizer( data, "&");
		while( st1.hasMoreTokens() )
		{
			String	tmp1		= st1.nextToken();
			int index	= tmp1.indexOf( '=');
			if( index == -1)
				continue;
			String key	= tmp1.substring( 0, index);
			String value	= tmp1.substring( index + 1);
			try
			{	
				if( isDecoding == true)
				{
					value = new String( value.getBytes("ISO-8859-1"), charSet);
					if( value.indexOf( "%20", 0) != -1)
						value =value.replace ("%20", " ");
				}
				else
				{
					value = URLDecoder.decode( value,charSet);
				}
			}
			catch( java.io.UnsupportedEncodingException e){}
			paramMap.put(key,value);
		}
	}

	/**
	 * True only for the ASCII digits '0' to '9'; other Unicode digits return false.
	 */
	static public boolean isNumberChar( char input){
		if ( input >= '0' && input <= '9' )
			return true;
		else	
			return false;	
	}

	/**
	 * Searches directory, then its subdirectories depth first, for a resource path ending with
	 * fileName and opens the first hit, or returns null. Every entry at one level is checked
	 * before any subdirectory is entered, and the set's iteration order decides between several
	 * matches. The test is a suffix match, so "a.xml" also matches ".../data.xml". With
	 * setAttribute, the matched path is stored in the context attribute "valtator.filePath".
	 */
	public static InputStream findResourceStream( String directory,
			String fileName,
			ServletContext context,
			boolean setAttribute)
	{
		Set<String> subDirectories = context.getResourcePaths( directory);
		if ( subDirectories == null)
			return null;

		List<String> nextDir = new ArrayList<String>( subDirectories.size());
		for ( String path : subDirectories)
		{
			if ( path.endsWith( fileName) )
			{
				if ( setAttribute == true)
					context.setAttribute( "valtator.filePath", path );

				return context.getResourceAsStream( path);
			}
			// getResourcePaths marks directories with a trailing '/'; they are searched only after
			// the loop.
			if ( path.charAt( path.length() - 1) == '/' )
				nextDir.add( path);
		}
		for ( String name : nextDir)
		{
			InputStream retStream = findResourceStream( name, fileName, context, setAttribute );
			if ( retStream != null)
				return retStream;
		}
		return null;
	}

	/**
	 * Rethrows any Throwable, checked or not, without the caller having to declare it: T is
	 * inferred as RuntimeException at the call site, and the erased cast does nothing at run time.
	 * It never returns; the return type only lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
