/*
 * Provides static helpers: index-range searches over lists, string scanning and tokenizing, a
 * recursive parser for tag markup, BigDecimal-based rounding and arithmetic, packed colour values,
 * URL and parameter encoding, and servlet lookups of cookies, resources and the server's own host.
 * The find, count and adjacent_count methods share one convention: a start index and an exclusive
 * end index, walked downward when start is greater than end. The tokenizer and the tag parser each
 * return the index where they stopped, so a caller can resume on the same string, and the tag
 * parser calls itself for every nested element. Apart from two buffer-size constants no field
 * holds state; isThisServer reads settings through AIScriptManager.aiProps, and getCookie rethrows
 * failures through sneakyThrow.
 */
package com.valtator.manager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class AIFunction {

	/**
	 * Chunk size for each read in readStreamAll and for the BufferedInputStream it wraps around
	 * the caller's stream; STREAM_BUFFER_SIZE is only the starting capacity of the output buffer,
	 * which grows as needed.
	 */
	private static final int BYTE_BUFFER_SIZE 	= 512;
	private static final int STREAM_BUFFER_SIZE = 1024;

	/**
	 * Reads from a copy so the writes into vector cannot disturb the walk, puts each value that
	 * differs from the last kept one at index start (from 1 upward) and each repeat at index end
	 * (from the last index downward), and returns start as the count of kept slots; only
	 * consecutive repeats are detected. Example for [a,a,b,b,c] from 0: the list becomes
	 * [a,b,c,b,a] and 3 is returned. An out-of-range beginIndex or an empty list returns size()
	 * with the list untouched.
	 */
	public static <T> int unique(List<T> vector, int beginIndex)
	{
		if (beginIndex < 0 || beginIndex >= vector.size() || vector.size() == 0)
			return vector.size();

		List<T> temp = new ArrayList<T>(vector);
		ListIterator<T> list = temp.listIterator( beginIndex);
		T data = list.next();
		int		start	= 1;
		int		end		= temp.size() - 1;

		while (list.hasNext())
		{
			T data2 = list.next();
			if (data.equals( data2))
			{	
				vector.set( end--, data2);
			}
			else
			{
				vector.set( start++, data2);
				data = data2;
			}
		}
		return start;
	}

	/**
	 * Returns the first index in the half-open range from start to end whose element satisfies
	 * binary against val, or -1. When start is greater than end the walk goes downward, still
	 * excluding end: start 5, end 1 checks 5, 4, 3, 2. Equal start and end is an empty range and
	 * gives -1.
	 */
	public static <T1, T2> int find (List<T1> vector, int start, int end,
			T2 val, BinaryFunctor<? super T1, T2, Boolean> binary)
	{
		int incr = 1;

		if (start > end)
			incr = -1;

		while ( start != end)
		{
			if (binary.operator( vector.get( start), val))
				return start;

			start += incr;
		}
		return -1;
	}

	/**
	 * Same walk matched with the element's equals, so a null element throws while a null val never
	 * matches.
	 */
	public static <T1> int find (List<T1> vector, int start, int end, T1 val)
	{
		int incr = 1;

		if (start > end)
			incr = -1;

		while ( start != end)
		{
			if (vector.get( start).equals( val))
				return start;

			start += incr;
		}
		return -1;
	}

	/**
	 * Counts only the unbroken run of matches beginning at start, stopping at the first element
	 * that fails binary; for [x,x,y,x] from 0 to 4 it returns 2 where count would return 3.
	 */
	public static <T1, T2> int adjacent_count(List<T1> vector,
			int start, int end, T2 val,
			BinaryFunctor<? super T1, T2, Boolean> binary)
	{
		int count	= 0;
		int incr	= 1;

		if (start > end)
			incr = -1;

		while ( start != end)
		{
			if (binary.operator(vector.get( start), val))
				count++;

			else
				break;

			start += incr;
		}
		return count;
	}

	/**
	 * Equals-based form of the run count above, with the same direction rule.
	 */
	public static <T1, T2> int adjacent_count(List<T1> vector,
			int start, int end, T2 val)
	{
		int count	= 0;
		int incr	= 1;

		if (start > end)
			incr = -1;

		while ( start != end)
		{
			if (vector.get( start).equals( val))
				count++;

			else
				break;

			start += incr;
		}
		return count;
	}


	/**
	 * Counts every match in the range, not only a leading run, with the same direction rule as
	 * find.
	 */
	public static <T1, T2> int count (List<T1> vector, int start, int end,
			T2 val, BinaryFunctor<? super T1, T2, Boolean> binary)
	{
		int count	= 0;
		int incr	= 1;

		if (start > end)
			incr = -1;

		while ( start != end)
		{
			if (binary.operator(vector.get( start), val))
				count++;

			start += incr;
		}
		return count;
	}

	/**
	 * Equals-based count; as in find, a null element inside the range throws.
	 */
	public static <T1, T2> int count (List<T1> vector, int start, int end,
			T2 val)
	{
		int count	= 0;
		int incr	= 1;

		if (start > end)
			incr = -1;

		while ( start != end)
		{
			if (vector.get( start).equals( val))
				count++;

			start += incr;
		}
		return count;
	}

	/**
	 * Returns the index of the first character of str that occurs anywhere in charSet, or -1; an
	 * empty charSet always gives -1. Example: "ab,c;d" with charSet ";," gives 2.
	 */
	public static int stringBreak (String str, String charSet)
	{
		int retVal = -1;
		for ( int i = 0; i < str.length(); i++)
		{
			if (charSet.indexOf( str.charAt( i)) != -1)
			{
				retVal = i;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Same scan starting at index; an index at or past the end gives -1, and a negative one makes
	 * charAt throw.
	 */
	public static int stringBreak (String str, String charSet, int index)
	{
		int retVal = -1;
		for ( int i = index; i < str.length(); i++)
		{	
			if (charSet.indexOf( str.charAt( i)) != -1)
			{
				retVal = i;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Adds the elements from start up to end, exclusive, onto value: [1,2,3] from 0 to 2 with
	 * value 10 gives 13. A negative start, an end past size() or an empty list return value
	 * unchanged, start not below end adds nothing, and int addition wraps on overflow.
	 */
	public static int accumulate (List<Integer> vector, int value, int start, int end)
	{
		if (start < 0 || end > vector.size() || vector.size() == 0)
			return value;

		for ( int i = start; i < end; i++)
			value += vector.get( i);

		return value;
	}

	/**
	 * Parses an optional sign and the digits right after it, ignoring the rest: "-12ab" gives -12,
	 * "+7" gives 7, while "abc", "-" and " 5" (leading space is not skipped) give 0. More digits
	 * than an int holds make Integer.parseInt throw NumberFormatException.
	 */
	public static int atoi (String str)
	{
		if ( str.equals( "") )
			return 0;

		String ret = "";
		int retVal	= 0;
		int i 		= 0;
		int numeric	= 0;
		char ch		= str.charAt( 0);
		if ( ch == '-')
		{
			numeric = 1;
			i++;
		}
		else if (ch == '+')
			i++;

		while (i < str.length())
		{
			ch = str.charAt( i);
			if ( ch < '0' || ch > '9' )
				break;

			ret = ret + ch;
			i++;
		}
		if ( ret.equals("") )
			return 0;

		// The sign is put back as text so parseInt can handle the minimum int, whose magnitude
		// does not fit a positive int.
		if (numeric != 0)
			ret = "-" + ret;

		retVal = Integer.parseInt( ret);
		return retVal;
	}


	/**
	 * Rounds half away from zero to e decimal places; a negative e rounds to tens, hundreds and so
	 * on. The value is scaled by 10 to the power |e|, moved 0.5 away from zero, cut by longValue
	 * toward zero and scaled back. Example round(2.345, 2): 234.5 + 0.5 = 235, giving 2.35;
	 * round(1234, -1): 123.4 + 0.5 = 123.9, cut to 123, giving 1230.
	 */
	public static double round (double dval, int e)
	{
		BigDecimal de = BigDecimal.valueOf( 10);
		de = de.pow( Math.abs(e));
		BigDecimal df = BigDecimal.valueOf( 0.5);
		BigDecimal result;
		// Building from Double.toString keeps the short decimal form such as 2.345, whereas new
		// BigDecimal(double) would take the exact binary value, which can lie slightly off it.
		BigDecimal d = new BigDecimal( Double.toString( dval));

		// Dividing by a power of ten always terminates, so this unbounded divide cannot throw.
		if (e < 0)
			d = d.divide( de);

		else
			d = d.multiply( de);

		if (dval < 0)
			d = d.subtract( df);

		else
			d = d.add( df);

		// longValue drops the fraction; a scaled value beyond the long range does not fit.
		d = new BigDecimal( d.longValue());

		if (e < 0)
			result = d.multiply( de);
		else
			result = d.divide( de);

		return result.doubleValue();
	}

	/**
	 * Like round but adds 0.9, so a scaled fraction of 0.1 or more moves one unit away from zero
	 * and a smaller one is dropped: roundUp(2.301, 2) gives 230.1 + 0.9 = 231, so 2.31, yet
	 * roundUp(2.3005, 2) gives 230.95, cut to 230, so 2.3.
	 */
	public static double roundUp (double dval, int e)
	{
		BigDecimal de = BigDecimal.valueOf( 10);
		de = de.pow( Math.abs(e));
		BigDecimal df = BigDecimal.valueOf( 0.9);
		BigDecimal result;
		BigDecimal d = new BigDecimal( Double.toString( dval));

		if (e < 0)
			d = d.divide( de);

		else
			d = d.multiply( de);

		if (dval < 0)
			d = d.subtract( df);
		else
			d = d.add( df);

		d = new BigDecimal( d.longValue());

		if (e < 0)
			result = d.multiply( de);
		else
			result = d.divide( de);

		return result.doubleValue();
	}

	/**
	 * Truncates toward zero at e decimal places with the same scaling as round but no offset:
	 * roundDown(-2.349, 2) gives -234.9, cut to -234, so -2.34.
	 */
	public static double roundDown (double dval, int e)
	{
		BigDecimal de = BigDecimal.valueOf( 10);
		de = de.pow( Math.abs(e));
		BigDecimal result;
		BigDecimal d = new BigDecimal( Double.toString( dval));

		if (e < 0)
			d = d.divide( de);

		else
			d = d.multiply( de);

		d = new BigDecimal( d.longValue());

		if (e < 0)
			result = d.multiply( de);
		else
			result = d.divide( de);

		return result.doubleValue();
	}


	/**
	 * Accepts "RGB[r, g, b]", "RGBA[r, g, b, a]" (prefix checked case-insensitively) or a plain
	 * decimal int, packing red into bits 0-7, green into 8-15 and blue into 16-23, the layout
	 * getRed, getGreen and getBlue read back. Example "rgb[255, 0, 16]" gives 255 | (16 << 16) =
	 * 1048831. A missing comma or bracket makes substring throw, and a non-numeric part makes
	 * parseInt throw NumberFormatException.
	 */
	public static int getColorValue(String str)
	{
		if (str.toUpperCase().indexOf( "RGB[") == 0)
		{
			int startIdx, endIdx, tIndex = 4;
			endIdx = str.indexOf( ",", tIndex);
			String red = str.substring (tIndex, endIdx).trim();
			tIndex = endIdx + 1;

			endIdx = str.indexOf( ",", tIndex);
			String green = str.substring (tIndex, endIdx).trim();
			tIndex = endIdx + 1;

			startIdx = str.indexOf( "]", tIndex);
			String blue = str.substring (tIndex, startIdx).trim();

			int red1	= Integer.parseInt( red);
			int green1	= Integer.parseInt( green);
			int blue1	= Integer.parseInt( blue);
			// Components are ORed without masking, so each is expected to lie in 0-255.
			int retVal =   red1
					| (green1 	<< 8)
					|(blue1 	<<16);

			return retVal;
		}
		else if (str.toUpperCase().indexOf( "RGBA[") == 0)
		{
			int startIdx, endIdx, tIndex = 5;
			endIdx = str.indexOf( ",", tIndex);
			String red = str.substring (tIndex, endIdx).trim();
			tIndex = endIdx + 1;

			endIdx = str.indexOf( ",", tIndex);
			String green = str.substring (tIndex, endIdx).trim();
			tIndex = endIdx + 1;

			// Blue ends at the third comma, so the alpha part is never parsed.
			startIdx = str.indexOf( ",", tIndex);
			String blue = str.substring (tIndex, startIdx).trim();

			int red1	= Integer.parseInt( red);
			int green1	= Integer.parseInt( green);
			int blue1	= Integer.parseInt( blue);
			int retVal =   red1
					| (green1 	<< 8)
					|(blue1 	<<16);

			return retVal;
		}
		else
		{
			return Integer.parseInt( str);
		}
	}

	/**
	 * Formats the packed layout as "rgb(r, g, b)"; 1048831 gives "rgb(255, 0, 16)", and bits above
	 * 23 are ignored.
	 */
	static public String getRGBString (int rgb) 
	{
		int r = rgb&0xff;          // bits 7-0  : red
		int g = rgb & 0xff00; 		// bits 15-8 : green
		int b = rgb & 0xff0000; 	// bits 23-16: blue

		String buf = "rgb(";
		buf += r;
		buf += ", ";
		buf += (g >>> 8);
		buf += ", ";
		buf += (b >>> 16);
		buf += ")";
		return buf;
	}

	static public int getRed ( int rgb){	return rgb&0xff;}
	static public int getGreen( int rgb){	return (rgb>>>8)&0xff;}
	static public int getBlue( int rgb){	return (rgb>>>16)&0xff;}

	/*
	 Splits data from begin to end into tokens.
	 delimiter1: separators, delimiter2: separators that are also added as tokens,
	 delimiter3: terminators that stop tokenizing, quoteStr: quote characters,
	 escapeStr: escape characters. Returns the index where tokenizing stopped.
		 */
	static public int tokenizer ( String data, int begin, int end,
			List<String> vector,
			String delimiter1, String delimiter2, String delimiter3,
			String quoteStr,
			String escapeStr,
			boolean quoteRemove)
	{
		// The list is cleared first, so it holds only this call's tokens. Example with delimiter1
		// "," and delimiter3 ";" on "a,,b;c": tokens a, an empty string and b, and the return
		// value is 5, the index of c.
		if ( vector.size() != 0)
			vector.clear();

		if (begin == end)
			return begin;

		boolean isQuote		= false;
		boolean isReg		= false;
		boolean isDelimiter	= false;
		char 	lastQuote	= 0;
		String  regResult	= "";

		int i = begin;
		for ( ; i != end/*final string index*/;)
		{
			boolean isIncrement	= true;
			boolean isAddBuff	= true;
			char ifind 			= data.charAt( i);
			char cdrop			= 0;
			i++;

			// 1-1. escape check
			if ( !escapeStr.equals( ""))
			{
				// An escape character is never kept; the next character is taken literally and
				// isIncrement is cleared so it skips the quote and delimiter tests. An escape at
				// the very end is dropped.
				if ( escapeStr.indexOf( ifind) != -1)
				{
					if ( i != end)
					{
						isAddBuff 	= true;
						ifind 		= data.charAt( i);
						i++;
					}
					else
						isAddBuff	= false;
					isIncrement 	= false;
				}
			}

			// 1-2. quoted check 

			if ( !quoteStr.equals( "") && /* Enable quoteString*/
					isIncrement == true &&/* Not escape string*/
					quoteStr.indexOf( ifind) != -1) /*Checked Quoted charater*/
			{
				// Only the quote character that opened a quoted part closes it, so a different
				// quote character inside stays as text; while isQuote is set, separators and
				// terminators are ignored.
				if ( isQuote == false)/* Quote not work*/
				{
					isQuote 	= true;
					lastQuote	= ifind;
					if ( quoteRemove == true)
						isAddBuff = false;
				}
				else if ( lastQuote == ifind)/* Reset for quote end string*/
				{
					isQuote 	= false;
					lastQuote 	= 0;
					if ( quoteRemove == true)
						isAddBuff = false;
				}
			}

			if ( !delimiter3.equals( "") && /* Enable termination string*/
					isIncrement == true &&/* Not escape string*/
					isQuote == false &&/* Not quote string*/
					delimiter3.indexOf( ifind) != -1) /*Checked termination charater*/
			{
				// A terminator flushes the pending token, is not kept, and swallows the terminator
				// characters right after it, so the returned index points past the whole run.
				isReg 		= true;
				isDelimiter = true;
				isAddBuff 	= false;

				// check next charaters for termination string
				while ( i != end)
				{
					if ( delimiter3.indexOf( data.charAt( i)) != -1)
					{
						i++;
						continue;
					}
					else
						break;
				}
			}

			if ( !delimiter1.equals( "") && /* Enable delimiter string*/
					isIncrement == true &&/* Not escape string*/
					isQuote 	== false &&/* Not quote string*/
					isReg		== false &&/* Not terminated*/
					delimiter1.indexOf( ifind) != -1) /*Checked delimiter charater*/
			{
				// A separator flushes the buffer even when it is empty, so consecutive separators
				// yield empty tokens.
				isDelimiter = true;
				isAddBuff 	= false;
			}

			if ( !delimiter2.equals( "") && /* Enable delimiter string*/
					isIncrement == true &&/* Not escape string*/
					isQuote 	== false &&/* Not quote string*/
					isReg		== false &&/* Not terminated*/
					delimiter2.indexOf( ifind) != -1) /*Checked delimiter charater*/
			{
				isReg		= false;
				isDelimiter = true;
				isAddBuff 	= false;
				// cdrop keeps the separator so it is added as its own token after the text before
				// it: "x+y" with delimiter2 "+" gives x, +, y, and a leading "+" first yields an
				// empty token.
				cdrop 		= ifind;
			}
				
			// Buffering
			if (isAddBuff == true)	
				regResult += ifind;

			// delimiter check
			if ( isDelimiter == true)
			{
				isDelimiter = false;
				vector.add(regResult);
				regResult = "";
			}

			if (cdrop != 0)
			{
				vector.add( cdrop + "");
				cdrop = 0;
			}

			// stop at termination string
			if ( isReg == true)
				break;
		}

		// Leftover text is added only when the walk reached end without a terminator, since a
		// terminator already flushed it inside the loop.
		if ( (i == end) && (isReg == false) && (regResult.length() != 0) )
			vector.add(regResult);

		return i;
	}



	/**
	 * Parses one element at or after begin into a new AIXmlStruct, attaches it to xmlStruct as a
	 * child and returns the index where the caller should continue. A first stage skips to
	 * startDelimiter and reads the element name; after that each character goes to a second stage
	 * that stores attributes written as name="value" with quoteStr as the quote, collects text
	 * content, decodes five entities unless isEscape is set, and recurses for nested elements,
	 * building the tree depth-first.
	 */
	public static int xmlParser ( String data, int begin, int end,
			AIXmlStruct xmlStruct			/*parent tag object*/,
			char startDelimiter, char endDelimiter, char quoteStr,
			boolean isEscape)
	{
		if ( begin == end)
			return begin;

		boolean setDataStat	= false;
		boolean setAttribWork	= false;
		boolean bNoError	= true;
		StringBuilder sb	= new StringBuilder( end);
		String attribName	= "";
		AIXmlStruct str		= new AIXmlStruct();

		int i = begin;
		for ( ; i != end;)
		{
			char startString = data.charAt( i++);
			if (i == 69)
			{
				System.out.print("");
			}

			// bNoError stays true until the opening tag name has been read; before that every
			// character is skipped.
			if ( bNoError	== true && startString == startDelimiter)
			{
				String elementName = "";
				// finding openning tag
				while ( i!= end)
				{
					startString = data.charAt( i);

					if ( startString == ' ' /*Option*/
							|| startString == endDelimiter
							|| startString == '/'
							)
					{
						// After a space the following character is consumed too and left in
						// startString, so the second stage treats it as the first character of an
						// attribute name in this same pass.
						if ( startString == ' ' /*Option*/ )
						{
							startString	= data.charAt( i + 1);
							i += 2;
						}
						else if ( startString == endDelimiter)
						{
							// Only endDelimiter or '/' is consumed and it stays in startString, so
							// the second stage sees endDelimiter as the end of the opening tag and
							// '/' before endDelimiter as an empty element.
							i ++;
						}
						else if ( startString == '/')
						{
							i ++;
						}

						str.setElementName( elementName);
						break;
					}
					else
						elementName	+= startString;

					i++;
				}

				bNoError		= false;
			}

			// skip characters until start delimiter
			if ( bNoError	== true)
				continue;

			//	bNoError	== false
			{
				//- Close tag check
				if (  (	startString == startDelimiter && data.charAt( i) == '/')
						|| (startString == '/' && data.charAt( i) == endDelimiter)
						)
				{
					// Empty Element Tag
					if (setDataStat == true)
					{
						// A startDelimiter plus '/' or a '/' plus endDelimiter ends this element:
						// pending text is stored, the closing tag's name is not compared, and i
						// jumps to the next startDelimiter, or to end when none is left, so the
						// parent resumes there.
						str.addElementData( sb.toString());
						sb.delete( 0, sb.length());
					}
					
					i = data.indexOf( startDelimiter, i);	
					if ( i == -1)
						i = end;
					break;
				}
				
				else if (startString == startDelimiter)
				{
					if (setDataStat == true)
					{	
						str.addElementData( sb.toString());
						sb.delete( 0, sb.length());
					}

					// The child starts at i - 1 so its first stage sees the startDelimiter again;
					// it attaches itself to str.
					i = xmlParser( data, i - 1, end, str,	
								startDelimiter, endDelimiter, quoteStr, isEscape);
					// Line breaks and tabs up to the next startDelimiter are skipped; any other
					// character, a space included, sets setDataStat and rewinds to
					// backupDocPosition so that text is read as content.
					int backupDocPosition = i;

					// maybe close tag.
					while (i != end)
					{
						startString = data.charAt( i);
						if (startString != startDelimiter)
						{
							if ( startString != '\r' 
									&& startString != '\n'
									&& startString != '\t')
							{
								setDataStat = true;
								i = backupDocPosition;
								break;
							}
						}
						else
							break;

						i++;
					}
					continue;
				}
				
				// end of tag
				else if ( startString == endDelimiter)
				{
					// Same look-ahead after an opening tag ends: only \r, \n and \t before a
					// startDelimiter are dropped, otherwise the text becomes element data.
					int backupDocPosition = i;
					while (i != end)
					{
						startString = data.charAt( i);
						if (startString != startDelimiter)
						{
							if ( startString != '\r' 
									&& startString != '\n'
									&& startString != '\t')
							{
								setDataStat = true;
								i = backupDocPosition;
								break;
							}
						}
						else
							break;

						i++;
					}
					continue;
				}

				// Set Attribute
				if ( setDataStat == false && 
						startString == '=' && 
						data.charAt( i) == quoteStr &&
						setAttribWork == false)
				{
					// With setDataStat false the parser is still inside the opening tag: '='
					// directly followed by quoteStr makes the buffered characters the attribute
					// name and skips the opening quote, and setAttribWork keeps a later '=' inside
					// the value from starting another attribute.
					attribName	= sb.toString();
					sb.delete( 0, sb.length());
					i++;
					setAttribWork = true;
				}
				// End of attribute value
				else if (setDataStat == false && 
						startString == quoteStr && 
						(data.charAt( i) == ' ' || 
						 data.charAt( i) == endDelimiter ||
						 data.charAt( i) == '/') )
				{
					// A quote closes a value only when followed by a space, endDelimiter or '/',
					// so quotes elsewhere stay in the value; one following space is consumed, and
					// spaces outside values fall into the empty branch below and are dropped.
					str.setAttribValue( attribName, sb.toString());
					sb.delete( 0, sb.length());

					if (data.charAt( i) == ' ')
						i++;

					setAttribWork = false;
				}
				// For block empty block
				else if ( setDataStat == false && 
						startString == ' ' &&
						setAttribWork == false)
				{
				}
				else
				{
					// Check useing entity code
					if ( isEscape == false && startString == '&')
					{
						// check using entity code EX &amp; == &
						String checkEntity = startString + "";
						// Up to seven characters including the ampersand are read: "&lt;" becomes
						// '<', while an unknown sequence, a startDelimiter or the end stops the
						// match and the characters read so far are kept unchanged.
						boolean successEntity = true;
						while ( true)
						{
							if ( i == end || data.charAt( i) == startDelimiter)
							{
								successEntity = false;
								break;
							}
							checkEntity += data.charAt( i);
							i		++;
							if		( checkEntity.equals("&amp;"))
							{
								startString ='&';
								break;
							}
							else if	( checkEntity.equals("&lt;"))
							{
								startString ='<';
								break;
							}
							else if	( checkEntity.equals("&gt;"))
							{
								startString ='>';
								break;
							}
							else if	( checkEntity.equals("&quot;"))
							{
								startString ='\"';
								break;
							}
							else if	( checkEntity.equals("&apos;"))
							{
								startString ='\'';
								break;
							}
							else if ( checkEntity.length() > 6)
							{
								successEntity = false;
								break;
							}
						}
						// Add strings	
						if (successEntity == false)
							sb.append( checkEntity);
						else
							sb.append( startString);
					} 
					else
					{
						// Normal string
						sb.append( startString);
					}
				}
			}
		}

		// The element is attached only after its close or the end of the range, so its children
		// are added to it before it is added to its parent.
		xmlStruct.setChildElement( str);
		return i;
	}

	/* Returns the current date formatted with the given SimpleDateFormat pattern, e.g.
	 yyyy.MM.dd G 'at' hh:mm:ss z -> 1996.07.10 AD at 15:08:56 PDT 
	 EEE, MMM d, ''yy -> Wed, July 10, '96 
	 h:mm a -> 12:08 PM 
	 hh 'o''clock' a, zzzz -> 12 o'clock PM, Pacific Daylight Time 
	 K:mm a, z -> 0:00 PM, PST 
	 yyyyy.MMMMM.dd GGG hh:mm aaa -> 01996.July.10 AD 12:08 PM */

	public static String SystemDate( String format)
	{
		// Uses the JVM's default time zone and locale; an invalid pattern makes the
		// SimpleDateFormat constructor throw IllegalArgumentException.
		String now = "";
		Calendar cal        = Calendar.getInstance();
		SimpleDateFormat smb = new SimpleDateFormat( format);
		now = smb.format( cal.getTime());
		return now;
	}

	/**
	 * Drops leading characters for which Character.isWhitespace is true; unlike String.trim, which
	 * strips every char up to U+0020, this also removes other Unicode whitespace and keeps control
	 * characters. An empty or all-whitespace string gives "".
	 */
	public static String trimLeft(String source)
	{
		int len = source.length();
		int st=-1;
		int idx=0;
		while (idx<len) {
			if (Character.isWhitespace(source.charAt(idx))==false) { st=idx; break;}	
			++idx;
		}
		if (st==-1) return "";
		return source.substring(st);
	}

	/**
	 * Mirror of trimLeft, scanning back from the last character.
	 */
	public static String trimRight(String source)
	{
		int len = source.length();
		int end = -1;
		for (int idx=len-1; idx>=0; --idx)
		{
			if (Character.isWhitespace(source.charAt(idx))==false) { end=idx; break;}; 
		}
		if (end==-1) return "";
		return source.substring(0,end+1);
	}

	/**
	 * Reads the stream to its end into one array. Neither the stream nor the BufferedInputStream
	 * around it is closed, so the caller keeps ownership; an IOException is rethrown as a plain
	 * Exception carrying its text.
	 */
	public static byte[] readStreamAll(
			InputStream stream)
					throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(STREAM_BUFFER_SIZE);
		int noOfBytesRead 	= 0;
		byte[] buf 			= new byte[ BYTE_BUFFER_SIZE];

		BufferedInputStream bis = new BufferedInputStream( stream, BYTE_BUFFER_SIZE);
		try
		{
			while ( ( noOfBytesRead = bis.read( buf, 0, BYTE_BUFFER_SIZE)) != -1)
				baos.write( buf, 0, noOfBytesRead);
		}
		catch ( IOException ioe)
		{
			throw new Exception( "#9030 Stream read error" + ioe);
		}
		return baos.toByteArray();
	}

	public static String encodeHttpURL( String oldURL, String encoding)
			throws UnsupportedEncodingException
	{
		int begin_index = oldURL.indexOf("://",0);
		if(begin_index == -1) return oldURL; /*URL is not correct, return old-URL*/
		begin_index = oldURL.indexOf('/',begin_index+3);
		if(begin_index == -1) return oldURL; /*URL is not correct, return old-URL*/

		int url_len 	= oldURL.length();
		StringBuilder newURL = new StringBuilder(url_len<<1);
		int bufferedIdx	= begin_index + 1; /* + 1 for '/' */

		newURL.append(oldURL.substring(0,bufferedIdx));

		boolean processing_dir = true;
		for (int i = bufferedIdx; i < url_len; i++)
		{
			char now = oldURL.charAt(i);
			if ( processing_dir )
			{
				// Path segments end only at '/' or '?', so a '/' inside the query is encoded as
				// %2F.
				if ( (now == '/') || (now == '?'))
				// encode path segment, '?' starts the query
				{
					// URLEncoder writes a space as '+', which in a path would mean a literal plus,
					// hence %20.
					newURL.append(
								URLEncoder.encode(oldURL.substring(bufferedIdx,i), encoding).replace("+", "%20")
								);
					newURL.append(now);
					bufferedIdx = i+1;
					if (now == '?')
						processing_dir = false;
				}
				else if (now == '#')
				{
					newURL.append(
							URLEncoder.encode(oldURL.substring(bufferedIdx,i), encoding).replace("+", "%20")
							);
					newURL.append('#');
					newURL.append(
							URLEncoder.encode(oldURL.substring(i+1), encoding)
							);
					bufferedIdx = url_len;
					break;
				}
			}
			else
			{
				if ( (now == '=') || (now == '&'))
				// encode parameter name or value
				{
					newURL.append(
								URLEncoder.encode(oldURL.substring(bufferedIdx,i), encoding)
								);
					newURL.append(now);
					bufferedIdx = i+1;	
				}
				else if (now == '#')
				{
					newURL.append(
							URLEncoder.encode(oldURL.substring(bufferedIdx,i), encoding)
							);
					newURL.append('#');
					newURL.append(
							URLEncoder.encode(oldURL.substring(i+1), encoding)
							);
					bufferedIdx = url_len;
					break;
				}
			}
		}
		/* To process last part of url */
		if (bufferedIdx < url_len)
		{
			// The trailing piece gets %20 only while still in the path; in the query '+' already
			// means a space.
			newURL.append(
						URLEncoder.encode(oldURL.substring(bufferedIdx), encoding).replace("+", processing_dir ? "%20" : "+")
						);
		}
		return newURL.toString();
	}
	
    // 로케일에 따른 다국어 코드 반환
	static public int getLocale(String locale){
		// Case-sensitive substring tests taken in order, first hit wins: any string containing
		// "ko" or "en" gives 999 before later tests run, "de-ch" gives 2, "fr-fr" gives 1, and no
		// match gives 998; "nl_BE" uses an underscore and capitals, so "nl-be" gives 998.
		if( (locale.indexOf("ko")!=-1) || (locale.indexOf("en")!=-1))
			return 999;
		else if ( (locale.indexOf("ar")!=-1))
			return 3;
		else if ((locale.indexOf("de-de")!=-1) || (locale.indexOf("el")!=-1) || (locale.indexOf("ru")!=-1)
			       || (locale.indexOf("da")!=-1) || (locale.indexOf("it")!=-1) || (locale.indexOf("id")!=-1))
			return 0;
		else if ((locale.indexOf("de-ch")!=-1))
			return 2;
		else if (( locale.indexOf("nl_BE")!=-1) || (locale.indexOf("fr-fr")!=-1))
			return 1;
		else 
			return 998; //예외처리
	}
	

    // 섬을 구하는 공식
	static public Object SUM (Object o1, Object o2, int type){
		// Adds exactly as BigDecimal parsed from each toString, then returns a Long when type is
		// 0, cutting any fraction toward zero, and a Double otherwise: SUM("1.5", 2, 0) gives 3,
		// SUM("1.5", 2, 1) gives 3.5. Null throws NullPointerException, non-numeric text
		// NumberFormatException.
		BigDecimal bigDecimal1 = new BigDecimal(o1.toString());
		BigDecimal bigDecimal2 = new BigDecimal(o2.toString());
		BigDecimal bigDecimal3 = bigDecimal1.add(bigDecimal2);
		if (type == 0){
			return bigDecimal3.longValue();
		}else{
			return bigDecimal3.doubleValue();
		}
	}
	
    // Average: o1 divided by o2
	static public Object AVG (Object o1, Object o2){
		// Divides o1 by o2 to 16 significant digits (DECIMAL64), so 1 / 3 does not throw as an
		// exact divide would; a zero divisor still throws ArithmeticException.
		BigDecimal bigDecimal1 	= new BigDecimal(o1.toString());
		BigDecimal bigDecimal2 	= new BigDecimal(o2.toString());
		bigDecimal1 					= bigDecimal1.divide(bigDecimal2, MathContext.DECIMAL64);
		return bigDecimal1.doubleValue();
	}
	
	/**
	 * Tells whether host names this server: the request's server name, local name or address, or the
	 * domainName or ipAddress setting. The chain and merge pages fetch report pages only on this server.
	 */
	public static boolean isThisServer(String host, HttpServletRequest request) {
		// A null host returns false at once; every comparison ignores case, and equalsIgnoreCase
		// returns false for a null argument, so a null setting never matches.
		return host != null && (host.equalsIgnoreCase(request.getServerName()) || host.equalsIgnoreCase(request.getLocalName())
				|| host.equalsIgnoreCase(request.getLocalAddr())
				|| host.equalsIgnoreCase(AIScriptManager.aiProps.getProperties("domainName"))
				|| host.equalsIgnoreCase(AIScriptManager.aiProps.getProperties("ipAddress")));
	}

	/**
	 * Returns the first cookie named key, URL-decoded as UTF-8 when bDecode is set ('+' becomes a
	 * space), or null when the request has no cookies or none with that name.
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
	 * Splits on '&' and each piece at its first '=': "a=1&b=x=y&c" stores a=1 and b=x=y and skips
	 * c; StringTokenizer drops empty pieces, keys are never decoded and a repeated key keeps its
	 * last value. With isDecoding the value's chars become ISO-8859-1 bytes reread in charSet and
	 * literal "%20" becomes a space; otherwise URLDecoder percent-decodes it. An unsupported
	 * charSet leaves the value unchanged, while a malformed % sequence makes URLDecoder throw
	 * IllegalArgumentException, which is not caught.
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

	static public boolean isNumberChar( char input){
		// Only ASCII 0-9 count, unlike Character.isDigit, which accepts other Unicode digits too.
		if ( input >= '0' && input <= '9' )
			return true;
		else	
			return false;	
	}

	/**
	 * Returns null when nothing matches. Each level checks all its own entries first, then
	 * recurses into subdirectories (entries ending in '/') one at a time. The match is a suffix
	 * test, so "b.xml" also matches "/x/ab.xml", and the container decides the set's order and
	 * thus which of several matches wins. With setAttribute the path found is stored in the
	 * context-wide attribute "valtator.filePath".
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
	 * At the call site T is inferred as RuntimeException, so the compiler accepts throwing a
	 * checked exception without a throws clause; the cast is erased at runtime and the original
	 * throwable propagates unchanged. It never returns; the return type only lets callers write
	 * throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
