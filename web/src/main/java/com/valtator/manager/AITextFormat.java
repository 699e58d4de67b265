/*
 * Turns raw cell text into display text according to a spreadsheet-style format code. defineFormat
 * parses a slash-separated range property into a numeric type and a pattern string and keeps both
 * in fields. getTextFormat then checks the text with enableFormat and hands it to the numeric,
 * date, text or Hangul/hanja formatter that the type selects. Numeric formatting expands exponent
 * notation first, and getChangedFormat rewrites the stored pattern once formatNumeric has flagged
 * that it hid the decimals. defineFormat must run before getTextFormat, because a rejected text
 * resets the type to 0 and later calls then pass text through unchanged until the next
 * defineFormat.
 */
package com.valtator.manager;

import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

public class AITextFormat {

    /**
     * Format category that defineFormat sets and getTextFormat and enableFormat read: 0 passes
     * text through, 1 is numeric, 2 is date or time, 3 is text, 4 is Hangul or hanja numerals, and
     * 5 is numeric followed by locale-specific separators.
     */
    int type;
    /**
     * Pattern for the current type. formatNumeric may overwrite it with the single ';' section it
     * used, so it does not always hold the full code that defineFormat built.
     */
    String strFormat;
    /**
     * When set, digits beyond the pattern's last decimal place round the shown value up on a first
     * dropped digit of 5 or more. When clear, those digits are simply cut off.
     */
    boolean deciRound;
    /**
     * When set, formatNumeric hides a decimal part that comes out empty or all blanks, and it
     * raises enableChangeFormat when it does so.
     */
    boolean skipDeciPoint;
    /**
     * Raised by formatNumeric when skipDeciPoint removed or blanked the decimal part, and cleared
     * by each defineFormat call.
     */
    boolean enableChangeFormat = false;
    /**
     * Selects the separator scheme in formatLocalCurrency. Only the values 0 to 3 change the
     * output.
     */
    int locale;
    
	/**
	 * Digit names for integer groups. The empty zero entry lets formatHangul skip zero digits,
	 * while hangulB names zero so that decimal digits keep their places.
	 */
	private static final String hangulA[] = {"", "일", "이", "삼", "사", "오", "육", "칠", "팔", "구"};
	private static final String hangulB[] = {"영", "일", "이", "삼", "사", "오", "육", "칠", "팔", "구"};
	/**
	 * Place names inside a four-digit group, indexed by distance from the group's last digit.
	 * baseA names the groups themselves, and its five entries limit the integer part to twenty
	 * digits.
	 */
	private static final String basicA[] = {"", "십", "백", "천"};
	private static final String baseA[] = {"", "만", "억", "조", "경"};
	/**
	 * Maps every Korean numeral syllable found in hangulB, basicA and baseA to an ideograph.
	 * formatHanja drops any character it cannot find here.
	 */
	private static final HashMap<String, String> hanData = new HashMap<String, String>();
	/**
	 * Second mapping, used for DBNum1 patterns. Its keys are exactly the values of hanData, so
	 * every character that formatHanja outputs has an entry here.
	 */
	private static final HashMap<String, String> hanDataSimple = new HashMap<String, String>();

	static {
		hanData.put("영", "\uf9b2");
		hanData.put("일", "壹");
		hanData.put("이", "貳");
		hanData.put("삼", "\uf96b");
		hanData.put("사", "四");
		hanData.put("오", "伍");
		hanData.put("육", "\uf9d1");
		hanData.put("칠", "七");
		hanData.put("팔", "八");
		hanData.put("구", "九");
		hanData.put("십", "\uf973");
		hanData.put("백", "百");
		hanData.put("천", "阡");	
		hanData.put("만", "萬");	
		hanData.put("억", "億");	
		hanData.put("조", "兆");
		hanData.put("경", "京");
		
		hanDataSimple.put("\uf9b2", "0");
		hanDataSimple.put("壹", "一");
		hanDataSimple.put("貳", "二");
		hanDataSimple.put("\uf96b", "三");
		hanDataSimple.put("四", "四");
		hanDataSimple.put("伍", "五");
		hanDataSimple.put("\uf9d1", "\uf9d1");
		hanDataSimple.put("七", "七");
		hanDataSimple.put("八", "八");
		hanDataSimple.put("九", "九");
		hanDataSimple.put("\uf973", "十");
		hanDataSimple.put("百", "百");
		hanDataSimple.put("阡", "千");
		hanDataSimple.put("萬", "万");
		hanDataSimple.put("億", "億");
		hanDataSimple.put("兆", "兆");
		hanDataSimple.put("京", "京");
	}

    /**
     * type stays 0 until defineFormat runs. The default locale 999 matches none of
     * formatLocalCurrency's cases, so type 5 output keeps its separators.
     */
    public AITextFormat(boolean deciRound, boolean skipDeciPoint) {
        type = 0;
        this.deciRound = deciRound;
        this.skipDeciPoint = skipDeciPoint;
        strFormat = "";
        locale = 999;
    }
    
    public AITextFormat(boolean deciRound, boolean skipDeciPoint, int locale) {
        type = 0;
        this.deciRound = deciRound;
        this.skipDeciPoint = skipDeciPoint;
        strFormat = "";
        this.locale = locale;
    }
    
    public int getFormatType() {
    		return type;
    }
    
    public String getStrFormat() {
    		return strFormat;
    }
    
    /**
     * Reads '/'-separated integer tokens; the first token picks the kind. It fills type and
     * strFormat and returns the type. Tokens go through parseInt, so a missing or non-numeric
     * token throws. Example: "1/1/2" yields type 1 with "#,##0.00", and "2/0/0/3" yields "CDN$0".
     */
    public int defineFormat(String rangeProperty) {
    		// Cleared here so that a flag raised under an earlier pattern does not carry over.
    		enableChangeFormat = false;
    		StringTokenizer st = new StringTokenizer(rangeProperty, "/");
        
        int kind = Integer.parseInt(st.nextToken());
        if (kind == 0) {
            type = 0;
        } else if (kind == 1 || kind == 2) {//수치 포맷 or 통화 포맷
            type = 1;
            int isThousandComma = Integer.parseInt(st.nextToken());
            if (isThousandComma == 0) {
                strFormat = "0";
            } else {
                strFormat = "#,##0";
            }
            
            // Number of decimal places. Each one adds a '0' after the point, so 3 gives ".000".
            int deciPointVal = Integer.parseInt(st.nextToken());
            if (deciPointVal != 0) {
                strFormat += ".";
                for (int i = 0; i < deciPointVal; i++) {
                    strFormat += "0";
                }
            }
            
            if (kind == 2) {//통화인 경우
                int currencyType = Integer.parseInt(st.nextToken());
                if (currencyType == 1) {
                    strFormat = "$" + strFormat;
                } else if (currencyType == 2) {
                    strFormat = "US$" + strFormat;
                } else if (currencyType == 3) {
                    strFormat = "CDN$" + strFormat;
                } else if (currencyType == 4) {
                    strFormat = "\uffe5" + strFormat;
                } else {
                    // Any currency code other than 1 to 4 falls back to this quoted symbol prefix.
                    strFormat = "\"\uFFE6\"" + strFormat;
                }
            }
        } else if (kind == 3) {//날짜 텍스트
            type = 2;
            int isDate = Integer.parseInt(st.nextToken());
            
            // Codes outside 0 to 27 fall back to the same pattern as code 0.
            switch(isDate) {
                case 0:
                    strFormat = "YYYY년 M월 D일";
                    break;
                case 1:
                    strFormat = "YYYY年 M月 D日";
                    break;
                case 2:
                    strFormat = "M月 D日";
                    break;
                case 3:
                    strFormat = "YYYY년 M월";
                    break;
                case 4:
                    strFormat = "M월 D일";
                    break;
                case 5:
                    strFormat = "YYYY-M-D";
                    break;
                case 6:
                    strFormat = "YYYY-MM-DD";
                    break;
                case 7:
                    strFormat = "YYYY/M/D";
                    break;
                case 8:
                    strFormat = "YYYY/MM/DD";
                    break;
                case 9:
                    strFormat = "M/D/YYYY";
                    break;
                case 10:
                    strFormat = "MM/DD/YYYY";
                    break;
                case 11:
                    strFormat = "M-D-YYYY";
                    break;
                case 12:
                    strFormat = "MM-DD-YYYY";
                    break;
                case 13:
                    strFormat = "YYYY-M";
                    break;
                case 14:
                    strFormat = "YYYY-MM";
                    break;
                case 15:
                    strFormat = "YYYY/M";
                    break;
                case 16:
                    strFormat = "YYYY/MM";
                    break;
                case 17:
                    strFormat = "M/D";
                    break;
                case 18:
                    strFormat = "MM/DD";
                    break;
                case 19:
                    strFormat = "M-D";
                    break;
                case 20:
                    strFormat = "MM-DD";
                    break;
                case 21:
                    strFormat = "YYYY-M-D H:mm AM/PM";
                    break;
                case 22:
                    strFormat = "YYYY-MM-DD H:mm AM/PM";
                    break;
                case 23:
                    strFormat = "YYYY-M-D h:mm";
                    break;
                case 24:
                    strFormat = "YYYY-MM-DD h:mm";
                    break;
                case 25:
                    strFormat = "MMM D, YYYY";
                    break;
                case 26:
                    strFormat = "MMMM D, YYYY";
                    break;
                case 27:
                    strFormat = "YYYY.MM.DD h:mm";
                    break;
                default:
                    strFormat = "YYYY년 M월 D일";
            }
        } else if (kind == 4) {//시간 텍스트
            type = 2;
            int isTime = Integer.parseInt(st.nextToken());
            
            // Codes outside 0 to 10 fall back to a pattern that differs from code 0: it uses 'h',
            // the hour as given, in place of 'H'.
            switch(isTime) {
                case 0:
                    strFormat = "H시 m분";
                    break;
                case 1:
                    strFormat = "H시 m분 s초";
                    break;
                case 2:
                    strFormat = "H時 m分";
                    break;
                case 3:
                    strFormat = "YYYY-M-D H:m AM/PM";
                    break;
                case 4:
                    strFormat = "YYYY-MM-DD H:m AM/PM";
                    break;
                case 5:
                    strFormat = "YYYY-M-D h:m";
                    break;
                case 6:
                    strFormat = "YYYY-MM-DD h:m";
                    break;
                case 7:
                    strFormat = "h:m";
                    break;
                case 8:
                    strFormat = "H:m AM/PM";
                    break;
                case 9:
                    strFormat = "h:m:s";
                    break;
                case 10:
                    strFormat = "H:m:s AM/PM";
                    break;
                default:
                    strFormat = "h시 m분";
            }
        } else if (kind == 5) {//사용자 정의 포맷
            String value;
            // The user pattern starts after the kind digit and its slash. A trailing '*' is not
            // part of the pattern.
            if (rangeProperty.charAt(rangeProperty.length()-1) == '*') {
                value = rangeProperty.substring(2, rangeProperty.length()-1);
            } else {
                value = rangeProperty.substring(2);
            }
            boolean lc = false;
            // A leading "[LC]" marker makes a numeric pattern use type 5, so its digits later pass
            // through formatLocalCurrency. The marker itself is removed from the stored pattern.
            if (value.indexOf("[LC]") == 0) {
            		lc = true;
            		value = value.substring(4);
            }
            String formatStr = value;
            String format1 = "";
            String format2 = "";
            // Splits off a leading quoted literal (format1) and the trailing text from the next
            // quote on (format2), leaving formatStr as the bare code that picks the type. Example:
            // "Total "0.0" kg" in quotes as written gives format1 "Total " with its quotes,
            // formatStr 0.0, and format2 " kg" with its quotes.
            if (value.charAt(0) == '"') {
                int firstQt = value.indexOf("\"", 1);
                if (firstQt != -1) {
                        format1 = value.substring(0, firstQt + 1);
                        int secondQt = value.indexOf("\"", firstQt + 1);
                        if (secondQt != -1) {
                            formatStr = value.substring(firstQt + 1, secondQt);
                            format2 = value.substring(secondQt);
                        } else {
                            formatStr = value.substring(firstQt + 1);
                        }
                }
            } else {
                int qt = value.indexOf("\"");
                if (qt != -1) {
                        formatStr = value.substring(0, qt);
                        format2 = value.substring(qt);
                }
            }
            
            // Any 0, # or ? reported in the bare code makes the pattern numeric. strFormat keeps
            // the whole value, literals included.
            if (AIFunction.stringBreak(formatStr, "0#?") != -1) {
            		if (lc) type = 5; else type = 1;//수치 포맷
                strFormat = value;
            } else if ((formatStr.equals("[DBNum1][$-412]General")) || (formatStr.equals("[DBNum2][$-412]General")) || (formatStr.equals("[DBNum4][$-412]General"))) {
//            		한글1, 한글2, 한자
            		type = 4;
            		strFormat = value;
            } else {//날짜 텍스트
								type = 2;
                if (formatStr.indexOf('H') != -1 && formatStr.indexOf("AM/PM") == -1 && formatStr.indexOf("오전/오후") == -1) {//AM/PM이 표시되지 않아서 추가해야 하는 경우 
                    // Only formatStr gets the suffix, and the quoted parts are rejoined around it.
                    // Example: H:mm becomes "H:mm AM/PM", so the 12-hour H output from
                    // getDateFormat carries a marker.
                    strFormat = format1;
                    strFormat += formatStr + " AM/PM";
                    strFormat += format2;
                } else {
                    strFormat = value;
                }
                
            }
        } else if (kind == 6) {//text format
        		// The text pattern is stored, but formatText returns the input unchanged. Type 3
        		// therefore only affects validation, which accepts any non-empty text.
        		type = 3;
            strFormat = rangeProperty.substring(2);
        } else {
            // Unknown kinds disable formatting.
            type = 0;
        }
        return type;
    }

    /**
     * Types 1 and 5 both go to formatNumeric, which applies the locale step only for type 5. Text
     * that fails enableFormat is returned as is and also resets type to 0, so every later call
     * passes text through until defineFormat is called again.
     */
    public String getTextFormat(String text) {
	    if (enableFormat(text)) {
	        switch(type) {
	                case 1:
	                    text = formatNumeric(text);
	                    break;
	                case 2:
	                    text = formatDate(text);
	                    break;
	        			case 3:
	        					text = formatText(text);	        					
	        					break;
	                case 4:
	                		text = formatHangul(text);
	                    break;
	                case 5:
	                		text = formatNumeric(text);
	                		break;
	                default:
	                    break;
	            }
	        return text;
	        }
	    type = 0;
	    return text;
	}
    
    /**
     * Builds a variant of strFormat in which the integer placeholders keep their place and the
     * decimal placeholders are replaced. Literals, quotes and backslash escapes are copied
     * unchanged into buf. The first run of 0, #, ',' and '?' (with a point that is followed by a
     * placeholder) is collected into format, and only its integer part is reinserted where the run
     * began. The final insert relies on a 0 or # outside quotes having set position.
     */
    public String getChangedFormat() {
        String format = "";
        StringBuffer buf = new StringBuffer();
        int position = -1;
        boolean inQuote = false;
        boolean inNumber = false;
        int len = strFormat.length();
        for (int i = 0; i < len; i++) {
            char c = strFormat.charAt(i);
            // Once the run has started, placeholders extend it. A point joins the run only when a
            // placeholder follows it; otherwise the point goes back as literal text and the
            // character after it is handled below.
            if (inNumber) {
                if (c == '0' || c == '#' || c == ',' ||c == '?') {
                    format += c;
                    continue;
                }
                if (c == '.' && i < len - 1) {
                    c = strFormat.charAt(++i);
                    if (c == '0' || c == '#' || c == '?') {
                        format += ".";
                        format += c;
                        continue;
                    } else {
                        buf.append('.');
                    }
                }
                inNumber = false;
            }
            if (c == '\\') {
                if (i < len - 1) {
                    buf.append(c);
                    c = strFormat.charAt(++i);
                    buf.append(c);
                }
                continue;
            }
            if (c == '"') {
                inQuote = !inQuote;
                buf.append(c);
                continue;
            }
            if (inQuote) {
                buf.append(c);
                continue;
            }
            // Only the first 0 or # outside quotes starts the run. A later run is copied as
            // literal text.
            if (position == -1) {
                if (c == '0' || c == '#') {
                    position = buf.length();
                    inNumber = true;
                    format += c;
                    continue;
                }
            }
            buf.append(c);
        }
        
        String tmpFormat = "";
        int idx = 0;
        // Without a '?' among the decimals the fraction is dropped entirely, so "0.00" becomes
        // "0".
        if ((idx = format.indexOf('.', 0)) == -1) {
            tmpFormat = format.substring(0);
        } else {
            tmpFormat = format.substring(0, idx);
            
            String frac_part = format.substring(idx);
            idx = 0;
            // One space follows the opening quote, then one more for each '?' from the first '?'
            // onward. Example: ".??" becomes three quoted spaces, the same width as the blanked
            // point and the two '?' blanks that formatNumeric writes.
            if ((idx = frac_part.indexOf('?')) != -1) {
                StringBuffer tmpBuf = new StringBuffer();
                tmpBuf.append("\" ");
                for (int i = idx; i < frac_part.length(); i++) {
                    if ((frac_part.charAt(i)) == '?') {
                        tmpBuf.append(" ");
                    }
                }
                tmpBuf.append("\"");
                tmpFormat += tmpBuf.toString();
            }
        }
        buf.insert(position, tmpFormat.toString());
        
        return buf.toString();
    }
        
    /**
     * Checks that the text suits the current type before formatting, and always rejects empty
     * text. For types 1, 4 and 5, the trimmed text must be an optional sign followed by digits and
     * points, with at most one exponent marker whose next character is a sign or a digit. "1.5E+3"
     * passes, while "1E" and "1.5E3.2" fail. Types other than 1, 2, 4 and 5 accept any non-empty
     * text.
     */
    protected boolean enableFormat(String str){
    	int strLength = str.length();
    	int strLength2 = 0;
    	
    	if (strLength == 0) {
    		return false;
       	}
    	
    	if (type == 1 || type ==4 || type == 5) {//numeric, hangul hanja
    		int exponent=0;
    		str = str.trim();
    		strLength2 = str.length();
    		if (strLength2 == 0) {
    			return false;
    		}
    		int start_index = 0;
    		if (str.charAt(0) == '+' || str.charAt(0) == '-') {
    			start_index++;
    			if (strLength2 == 1)
    				return false;
    		}
    		for (int i=start_index; i<strLength2; i++) {
    			char c = str.charAt(i);
    			if (c == '.' ) {
    			 	if (exponent>0) {
    			 		return false;
    			 	}
    			} else if (c == 'E' || c == 'e') {
    				if (exponent>0) {
    					return false;
    				}
    				exponent++;
    				if (++i == strLength2)
    					return false;
    				// The character right after E or e is checked here; the loop's own increment
    				// then skips past it.
    				if ((exponent>0 && (str.charAt(i) == '+') || 
            	(str.charAt(i) == '-')) || ('/'< (str.charAt(i)) && (str.charAt(i) < ':'))) {

    				} else {
            		return false;
    				}
    			} else if ((48<=c && c<=57)) {//0~9
    				//enable char
    			} else {
    				return false;
    			}
    		}
    	} else if (type == 2) {//date format
		// The literal placeholders #DATE and #TIME are accepted without further checks.
		if(str.compareTo("#DATE") == 0 || str.compareTo("#TIME") == 0){
			return true;
		}
    		// The 12 characters of the #SERVERDATE# marker, and anything before it, are dropped,
    		// and the stricter server-date rule below applies.
    		int prefix_size = str.indexOf("#SERVERDATE#");
    		boolean server_date = false;
    		if (prefix_size != -1) {
    			str = str.substring(prefix_size+12);
    			server_date = true;
    		}
    		
    		// Records the length of each digit run. Every non-digit must close a run of exactly 2
    		// or 4 digits, so a leading non-digit rejects the input, and so do two separators in a
    		// row, such as a space followed by AM. Scanning stops after six runs.
    		Vector<Integer> v = new Vector<Integer>();
    		int td=0;
    		int k=0;
    		int strSize = str.length();
    		for (int i=0; i<strSize; i++) {
    			char c = str.charAt(i);
    			if('0'<=c && c<='9') {
    				td++;
    			} else {
    				if ((td==2) || (td==4)) {
    					v.add(td);
    					td = 0;
    					k++;
    					if (k==6)
    						break;
    				} else {
    					return false;
    				}
    			}
    			// The final run counts only when the text ends on a digit.
    			if (i+1 == strSize) {
    				if ((td==2) || (td==4)) {
    					v.add(td);
    					k++;
    				}
    			}
    			
    		}
    		
    		// Server dates need six runs that start with four digits and total 14, the shape
    		// YYYY?MM?DD?hh?mm?ss.
    		if (server_date) {
        	if (k==6) {
        		if(v.get(0) == 4) {
        			int z = AIFunction.accumulate(v, 0, 0, v.size());
        			if(z == 14) {
            		return true;
        			} else {
        				return false;
        			}
						} else
							return false;
        	} else {
        		return false;
        	}
    		} else {
	    		// A date alone needs runs 4-2-2 or 2-2-4 totalling 8 digits, and a date with time
	    		// needs six runs totalling 14. With any other run count, the text passes only when
	    		// its last run is 8 or 14 digits, which covers an unbroken string such as
	    		// YYYYMMDD.
	    		if ((k==3) || (k==6)) {
	    			if (((v.get(0) == 4) && (v.get(1) == 2) && (v.get(2) == 2)) || ((v.get(0) == 2) && (v.get(1) == 2) && (v.get(2) == 4))) {
	    				if (k == 3) {
	    					int z = AIFunction.accumulate(v, 0, 0, v.size());
	    					if(z == 8) {
	    						return true;
	    					} else {
	    						return false;
	    					}
	    				} else if (k == 6) {
	    					int z = AIFunction.accumulate(v, 0, 0, v.size());
	    					if(z == 14) {
	    						return true;
	    					} else {
	    						return false;
	    					}
	    				}
	    			} else {
	    				return false;
	    			}
	    		} else {
	    			if ((td==8) || (td==14)) {
	    				return true;
	    			} else {
	    				return false;
	    			}
	    		}
    		}
    	} //date format end
    	
    	return true;
    }
    
    /**
     * Renders a plain or exponent-notation number with a spreadsheet number pattern. It picks the
     * ';' section that matches the value's sign and separates that section's literal text (buf)
     * from its first placeholder run. It then formats the integer and decimal digits as separate
     * strings, optionally rounds, and reinserts the digits at the run's position. Digits are
     * handled as characters; Double.parseDouble is used only to compare the value with zero.
     */
    protected String formatNumeric(String str_content){
		String summary;
		String str = strFormat;
		Vector v;
	
		str_content = exponentToNumeric(str_content);
		
		v = new Vector();
		summary = str_content;
		// With two sections, the first serves zero and positive values and the second serves
		// negatives. With three, the order is positive, negative, zero. With any other count, the
		// whole pattern is used.
		AIFunction.tokenizer(str, 0, str.length(), v, ";", "", "\r\n", "\'\"", "\\", false);
		if(v.size() == 2){
			if((Double.parseDouble(summary) >= 0)){
				str = (String)v.get(0);	
	        }else{
	        	str = (String)v.get(1);
		        }
		}else if(v.size() == 3){
				if(Double.parseDouble(summary) > 0){
					str = (String)v.get(0);	
		        }else if(Double.parseDouble(summary) < 0){
		        	str = (String)v.get(1);
				        }else{
				        	str = (String)v.get(2);
			        }
		}
	
	   // This local shadows the field and collects the placeholder run, while the field keeps the
	   // full pattern.
	   String strFormat = "";
	   String decimalFormat = "";
	   String summary_decimal = "";
	   StringBuffer buf = new StringBuffer();
	   StringBuffer sb_number = new StringBuffer();
	   StringBuffer sb_decimal = new StringBuffer();
	   int position = -1;
	   boolean inQuote = false;
	   boolean inNumber = false;
	   
		for (int i = 0; i < str.length(); i++) {
		    char c = str.charAt(i);
		    if (inNumber) {
		        if (c == '0' || c == '#' || c == ',' ||c == '?') {
		            strFormat += c;
		            continue;
		        }
		        if (c == '.' && i < str.length() - 1) {
		            c = str.charAt(++i);
		            if (c == '0' || c == '#' || c == '?') {
		                strFormat += ".";
		                strFormat += c;
		                continue;
		            } else {
		                buf.append('.');
		            }
		        }
		        inNumber = false;
		    }
					// Unlike getChangedFormat, this resolves escapes and quotes: the backslash and
					// the quote marks are dropped, and only the literal characters reach buf.
					if(c == '\\'){
						if(i < str.length()-1){
				            c = str.charAt(++i);
				            buf.append(c);
				        }
				        continue;
					}
		    if (c == '"') {
		        inQuote = !inQuote;
		        continue;
		    }
		    if (inQuote) {
		        buf.append(c);
		        continue;
		    }
		    if (position == -1) {
		        if (c == '0' || c == '#') {
		            position = buf.length();
		            inNumber = true;
		            strFormat += c;
		            continue;
		        }
		    }
		    buf.append(c);
		}
		
		String info="";
		int idx = 0;
		
		if ((idx = strFormat.indexOf('.', 0)) == -1) {
			info = strFormat.substring(0);
		} else {
			info = strFormat.substring(0, idx);
			decimalFormat = strFormat.substring(idx+1);
		}
		
		// A comma inside the run turns on grouping, and commas at its end count into cNo. Example:
		// "0," sets cNo to 1 without grouping, while "#,##0," sets both.
		int commaIndex = info.indexOf(',');
		boolean isComma = false;
		int cNo = 0;
		
		if (commaIndex != -1) {
			if (commaIndex != (info.length()-1)) {
				isComma = true;
			}
			for (int i=info.length()-1; i>=0; i--) {
				char tmp = info.charAt(i);
				if (tmp == ',') {
					cNo++;
				} else {
					break;
				}
			}
			info = info.replaceAll(",", "");
		}
    		    				
		char operator = '+';
		// The sign is set aside for the digit work and restored at the end. A zero value is left
		// as it is.
		if(((str_content.charAt(0) == '+') || (str_content.charAt(0) == '-')) && (Double.parseDouble(str_content) != 0)){
			operator = str_content.charAt(0);
			str_content = str_content.substring(1);
		}
		
		if ((idx = str_content.indexOf('.', 0)) == -1) {
			summary = str_content;
		} else {
			summary = str_content.substring(0, idx);
			summary_decimal = str_content.substring(idx+1);
		}
		
		// trailing commas scale the value down by a thousand each
		if (cNo != 0 && decimalFormat.length() == 0) {
			// Example: 1234567 with "0," moves three digits, giving summary 1234 and decimals 567,
			// and with deciRound set the 5 then rounds the result to 1235. When the value has
			// fewer digits than the shift, the decimals are zero-padded and the integer becomes 0.
			int moveSize = cNo*3;
			int summaySize = summary.length();
			if (summaySize > moveSize) {
				summary_decimal = summary.substring(summaySize-moveSize)+summary_decimal;
				summary = summary.substring(0, summaySize-moveSize);
			} else {
				StringBuilder gaip = new StringBuilder();
				for (int i=0; i<moveSize-summaySize; i++)
					gaip.append("0");
				gaip.append(summary);
				gaip.append(summary_decimal);
				summary_decimal = gaip.toString();
				summary = "0";
			}
		}
		
		/*info about 숫자부분 */
		if (summary.length() <= info.length()) {
			int sCtn, iCtn;
			iCtn = info.length() - 1;
			sCtn = summary.length() - 1;
			while (iCtn >= 0) {
				if (sCtn == 0) {
					if ((summary.charAt(sCtn) == '0') && (info.charAt(iCtn) != '0')) {

					} else {
						sb_number.append(summary.charAt(sCtn));
					}
					
				} else if (sCtn > 0) {
					sb_number.append(summary.charAt(sCtn));
				} else {
					if(info.charAt(iCtn) == '0')
						sb_number.append('0');
				}
				iCtn--;
				sCtn--;
			}
			sb_number.reverse();
		} else {
			sb_number.append(summary);
		}
		
		// Inserts a comma every three digits from the right. For 1234567 the first comma goes at 7
		// % 3 = 1, giving 1,234,567. The step of 4 allows for the comma just added.
		if (isComma && sb_number.length() > 3) {
			int addIndex, len;
			len = sb_number.length();
			addIndex = len % 3;
			if (addIndex == 0)
				addIndex = 3;
			for (int i=addIndex; i<len; ) {
				sb_number.insert(i, ',');
				len++;
				i += 4;
			}
		}
		
		/* info about 소수점 */
		if (decimalFormat.length() != 0) {
			StringBuffer sb_tmp = new StringBuffer();
			sb_decimal.append(".");
			sb_tmp.append(".");
			int infoD = decimalFormat.length();
			int sumD = summary_decimal.length();
			for (int i=0, k=0; i<infoD;++i,++k) {
				if (k < sumD) {
			    if ((summary_decimal.charAt(k) == '0') && (decimalFormat.charAt(i) != '0')) {
			        if (decimalFormat.charAt(i) == '?')
			            sb_decimal.append(' ');
			    } else {
			        if (summary_decimal.charAt(k) != '0') {
			            sb_decimal.delete(0, sb_decimal.length());
			            sb_decimal.append(sb_tmp);
			        }
			        sb_decimal.append(summary_decimal.charAt(k));
			    }
			    
			    sb_tmp.append(summary_decimal.charAt(k));
			    
					// On the last pattern place, with digits left over and deciRound set, a next
					// digit of 5 or more adds one to the number. The integer and decimal strings
					// are joined and incremented from the right as characters: a 9 wraps to 0 and
					// carries. Since '.'+1 and ','+1 are '/' and '-', those separators are
					// restored and skipped. Example with "#,##0.00": 999.996 becomes 1,000.00, and
					// the new leading 1 gets a comma because the first group had three digits.
					if ((i == infoD - 1) && (k+1 < sumD) && (deciRound)) {
			
						if (summary_decimal.charAt(k + 1) > '4') {
					    StringBuffer add_tmp = new StringBuffer();
					    add_tmp.append(sb_number);
					    add_tmp.append(sb_tmp);
					    int len = add_tmp.length() - 1;
					    
					    for (int h=len; h>=0; h--) {
					        char addOne = add_tmp.charAt(h);
					        addOne = (char) (addOne + 1);
					        if (addOne > '9') {
					        	add_tmp.setCharAt(h, '0');
					        	if (h == 0) {
					        		int f;
			                f = sb_number.indexOf(",");
			                int pos;
			                if (f==-1) {
			                	pos = sb_number.length();
			                } else {
			                	String tmpStr = sb_number.substring(0, f);
			                	pos = tmpStr.length();
			                }
			                if (isComma && pos == 3) {
			                	add_tmp.insert(0, ',');
			                }
					            add_tmp.insert(0, '1');
					        	}
					        } else if (addOne == '/') {
					            add_tmp.setCharAt(h, '.');
					            continue;
					        } else if (addOne == '-') {
					            add_tmp.setCharAt(h, ',');
					            continue;
					        } else {
					            add_tmp.setCharAt(h, addOne);
					            break;
					        }
					    }
					    int dot_position = add_tmp.indexOf(".");
					    sb_number.delete(0, sb_number.length());
					    sb_decimal.delete(0, sb_decimal.length());
					    sb_number.append(add_tmp.substring(0, dot_position));
					    sb_decimal.append(add_tmp.substring(dot_position));
						}
					}
			
				} else {
					// The source digits have run out: '0' places pad with zeros, '?' places with
					// blanks, and '#' places add nothing.
					if (decimalFormat.charAt(i) == '0') {
						sb_decimal.append('0');
					} else if (decimalFormat.charAt(i) == '?') {
						sb_decimal.append(' ');
					}
				}
			}
			// A decimal part left as just "." is removed, and one made only of blanks has its
			// point blanked too. Either way, the field strFormat becomes the section actually used
			// and enableChangeFormat is raised, so getChangedFormat then works on that section.
			if (skipDeciPoint) {
				if (sb_decimal.length() == 1) {
					sb_decimal.delete(0, sb_decimal.length());
					enableChangeFormat = true;
					if (!this.strFormat.equals(str))
				    this.strFormat = str;
				} else {
				    boolean eqZero = true;
			        for (int i=1; i < sb_decimal.length(); i++) {
			            char ch = sb_decimal.charAt(i);
			            if (ch != ' ') {
			                eqZero = false;
			                break;
			            }
			        }
					if (eqZero) {
						sb_decimal.setCharAt(0, ' ');
						enableChangeFormat = true;
						if (!this.strFormat.equals(str))
					    this.strFormat = str;
					}
				}
			}
		} else {
			
		    // With no decimal places in the pattern, the first dropped digit rounds the integer
		    // using the same carry walk. Example: 2.5 with "0" shows 3.
		    if (deciRound && summary_decimal.length() > 0 && summary_decimal.charAt(0) > '4') {
			        int len = sb_number.length() - 1;
					    
					    for (int h=len; h>=0; h--) {
					        char addOne = sb_number.charAt(h);
					        addOne = (char) (addOne + 1);
					        if (addOne > '9') {
					        	sb_number.setCharAt(h, '0');
					        	if (h == 0) {
					        		int f;
			                f = sb_number.indexOf(",");
			                int pos;
			                if (f==-1) {
			                	pos = sb_number.length();
			                } else {
			                	String tmpStr = sb_number.substring(0, f);
			                	pos = tmpStr.length();
			                }
			                if (isComma && pos == 3) {
			                	sb_number.insert(0, ',');
			                }
					            sb_number.insert(0, '1');
					        	}
					        } else if (addOne == '/') {
					        	sb_number.setCharAt(h, '.');
					            continue;
					        } else if (addOne == '-') {
					        	sb_number.setCharAt(h, ',');
					            continue;
					        } else {
					        	sb_number.setCharAt(h, addOne);
					            break;
					        }
					    }
		    }
	
		}
		String dateSb2 = sb_number.append(sb_decimal).toString();
		
		// Local separators apply to the digits only, before the literal text is put around them.
		if (type == 5) {//local currency
			dateSb2 = formatLocalCurrency(dateSb2);
		}
		// The digits go back where the placeholder run began, and the minus goes before any
		// literal prefix. Example: -5 with "$0" shows -$5.
		buf.insert(position, dateSb2);
		if (operator == '-')
			buf.insert(0, '-');
		return buf.toString();
	}

    /**
     * Rewrites a formatted number's separators by locale. Locale 0 swaps points and commas, with
     * '/' as a temporary marker so the two swaps do not undo each other: "1,234.5" becomes
     * "1.234,5". Locale 1 gives "1 234,5" and locale 2 gives "1'234.5". Any other locale returns
     * the input unchanged.
     */
    protected String formatLocalCurrency(String number) {
    		if (locale == 0) {//swap '.' and ','
    			String tmp = number.replace('.', '/');
    			tmp = tmp.replace(',', '.');
    			number = tmp.replace('/', ',');
    		} else if (locale == 1) {//space grouping, comma decimal
    			String tmp = number.replace(',', ' ');
    			number = tmp.replace('.', ',');
    		} else if (locale == 2) {//apostrophe grouping
    			number = number.replace(',', '\''); 
    		} else if (locale == 3) {//Arabic-Indic digits and separators
    			// Maps digits and both separators one character at a time. Any other character,
    			// including the blanks that '?' places produce, is dropped.
    			StringBuilder gSb = new StringBuilder();
    			int strSize = number.length();
    			for (int i=0; i<strSize; i++) {
    				char c = number.charAt(i);
    				if (c == '0') {
    					gSb.append('٠');
    				} else if (c == '1') {
    					gSb.append('١');
    				} else if (c == '2') {
    					gSb.append('٢');
    				} else if (c == '3') {
    					gSb.append('٣');
    				} else if (c == '4') {
    					gSb.append('٤');
    				} else if (c == '5') {
    					gSb.append('٥');
    				} else if (c == '6') {
    					gSb.append('٦');
    				} else if (c == '7') {
    					gSb.append('٧');
    				} else if (c == '8') {
    					gSb.append('٨');
    				} else if (c == '9') {
    					gSb.append('٩');
    				} else if (c == ',') {
    					gSb.append('٬');
    				} else if (c == '.') {
    					gSb.append('٫');
    				}
    			}
    			number = gSb.toString();
    		}
    		
    		return number;
    }
    
    /**
     * Renders date or time text through the date pattern. It extracts year, month and day strings,
     * plus optional hour, minute and second strings, and returns the input unchanged if
     * isValidDate rejects them. It then walks the pattern: runs of the same letter are collected
     * into tokens that getDateFormat expands, while quoted or escaped text is copied literally.
     */
    protected String formatDate(String str){
		String date_text = "";
		String year="", month="", day="";
		String hour="", minute="", second="";
		String pattern = strFormat;
		StringBuffer sb_info = new StringBuffer();
		// Server dates use fixed offsets after the 12-character marker: four year digits, then two
		// digits each for month, day, hour, minute and second, each preceded by one separator, 19
		// characters in all. Text before and after is quoted, with its own quotes escaped, and
		// added to the pattern so it survives as literals.
		int tmp_size = str.indexOf("#SERVERDATE#");
		if (tmp_size != -1) {
			if (tmp_size != 0) {
				date_text = str.substring(0, tmp_size);
				date_text = date_text.replace("\"", "\\\"");
				pattern = "\"" + date_text + "\"" + pattern;
			}
			tmp_size = tmp_size + 12;
			year = str.substring(tmp_size, tmp_size+4);
			tmp_size = tmp_size+5;
			month = str.substring(tmp_size, tmp_size+2);
			tmp_size = tmp_size+3;
			day = str.substring(tmp_size, tmp_size+2);
			tmp_size = tmp_size+3;
			hour = str.substring(tmp_size, tmp_size+2);
			tmp_size = tmp_size+3;
			minute = str.substring(tmp_size, tmp_size+2);
			tmp_size = tmp_size+3;
			second = str.substring(tmp_size, tmp_size+2);
			tmp_size = tmp_size+2;
			if (tmp_size < str.length()) {
				date_text = str.substring(tmp_size);
				date_text = date_text.replace("\"", "\\\"");
				pattern += "\"" + date_text + "\"";
			}
		} else {
			// collect the digits and decide whether the year comes first
			int type = 1;
			// The layout defaults to year first and is switched to month-day-year when the first
			// separator follows exactly two digits. In an unbroken digit string, the first four
			// digits decide instead: a value above 1231 means year first, anything else means
			// month-day-year.
			boolean chYear = true;
			String time_ = "";
			for (int idx = 0; idx < str.length(); idx++) {
					char c = str.charAt(idx);
					if ('/' < c && c < ':') {
							if (chYear) {
									if (time_.length() == 4) {
											int y = Integer.parseInt(time_);
											type = (y > 1231) ? 1 : 0;
											chYear = false;
									}
							}
							time_ += c;
					} else {
							if (chYear) {
									if (time_.length() == 2) {
											type = 0;
									}
									chYear = false;
							}
					}
			}
			// Text with no digits is returned unchanged.
			if (time_.length() == 0)
					return str;
			int pos = 0;
			// Each layout needs at least eight digits. Any digits after them are read two at a
			// time as hour, minute and second.
			if (type == 1) {
					year = time_.substring(0, 4);
					pos += 4;
					month = time_.substring(4, 6);
					pos += 2;
					day = time_.substring(6, 8);
					pos += 2;
			} else {
					month = time_.substring(0, 2);
					pos += 2;
					day = time_.substring(2, 4);
					pos += 2;
					year = time_.substring(4, 8);
					pos += 4;
			}
			int node = 0;
			while (pos < time_.length()) {
					if (node == 0) {
							hour = time_.substring(pos, pos + 2);
					} else if (node == 1) {
							minute = time_.substring(pos, pos + 2);
					} else {
							second = time_.substring(pos, pos + 2);
							break;
					}
					pos += 2;
					node++;
			}
		}
		// An impossible date or time leaves the input as it was.
		if (!isValidDate(year, month, day, hour, minute, second))
			return str;
		
		String v = "";
		boolean inDQuote = false;
		boolean inCQuote = false;
		for (int i = 0; i < pattern.length(); i++) {
				char c = pattern.charAt(i);
				// A letter run ends at the first different character, which is then processed
				// normally. Example: "YYYY-MM" yields the tokens YYYY and MM with a literal dash
				// between them.
				if (inCQuote) {
						if ((v.charAt(0)) == c) {
								v += c;
								continue;
						}
						inCQuote = false;
						sb_info.append(getDateFormat(v, year, month, day, hour, minute, second));
						v = "";
				}
				// A backslash copies the next character literally, and quoted text is copied
				// without its quotes.
				if (c == '\\') {
						sb_info.append(pattern.charAt(++i));
						continue;
				}
				if (c == '"') {
						inDQuote = !inDQuote;
						continue;
				}
				if (inDQuote) {
						sb_info.append(c);
						continue;
				}
				switch (c) {
						case 'Y':    // year (number)
						case 'M':    // month
						case 'D':    // day of month (Number)
						case 'H':    // hour, 12-hour clock
						case 'h':    // hour as given (0-23)
						case 'm':    // minute in hour
						case 's':    // second in minute
								inCQuote = true;
								v += c;
								break;		
						case 'A':    // am/pm marker
								// Only the full "AM/PM" becomes a marker token, and the index
								// skips its remaining four characters. A lone A is copied as a
								// literal.
								if (pattern.indexOf("AM/PM", i) == i) {
										inCQuote = true;
										v = "AM/PM";
										i += 4;
										break;
								}
								sb_info.append(c);
								break;
						case '오':    // am/pm marker(Korean)
								if (pattern.indexOf("오전/오후", i) == i) {
										inCQuote = true;
										v = "오전/오후";
										i += 4;
										break;
								}
								sb_info.append(c);
								break;
						default:
								sb_info.append(c);
								break;
				}
		}
		// Flushes a token that ran to the end of the pattern.
		if (!v.equals("")) {
			sb_info.append(getDateFormat(v, year, month, day, hour, minute, second));
		}
		return sb_info.toString();
    }

	/**
	 * Text format leaves the content unchanged.
	 */
	protected String formatText(String str){
		return str;
	}
	
	/**
	 * Spells a number in Korean numerals and, for most patterns, converts them to hanja. After
	 * expanding exponents and removing the sign, it splits off the quoted prefix and suffix the
	 * way defineFormat does and drops their quotes. The integer part is read in four-digit groups
	 * from the left, with the leftover digits in the first group. Example: 12345 gives 일만 followed
	 * by 이천삼백사십오. Decimal digits are spelled one by one.
	 */
	protected String formatHangul(String date){
		String m_version = "";
		String decimal_part = "";
		String date_number = exponentToNumeric(date);
		if (date_number.charAt(0) == '-') {
			date_number = date_number.substring(1);
			m_version = "-";
		} else if (date_number.charAt(0) == '+') {
			date_number = date_number.substring(1);
		}
		String pattern = strFormat;
		
		String firset_part = "";
		String last_part = "";
		if (strFormat.charAt(0) == '\"') {
			int firstQt = strFormat.indexOf("\"", 1);
			if (firstQt != -1) {
				firset_part = strFormat.substring(0, firstQt + 1);
				int secondQt = strFormat.indexOf("\"", firstQt + 1);
				if (secondQt != -1) {
					pattern = strFormat.substring(firstQt + 1, secondQt);
					last_part = strFormat.substring(secondQt);
				} else {
					pattern = strFormat.substring(firstQt + 1);
				}
			}
		} else {
			int qt = strFormat.indexOf("\"");
			if (qt != -1) {
				pattern = strFormat.substring(0, qt);
				last_part = strFormat.substring(qt);
			}
		}
		if (!firset_part.equals("")) {
			firset_part = firset_part.replace("\"", "");
		}
		if (!last_part.equals("")) {
			last_part = last_part.replace("\"", "");
		}
		
		if(date_number.indexOf(".") != -1){
			date = date_number.substring(0, date_number.indexOf("."));
			decimal_part = date_number.substring(date_number.indexOf(".")+1, date_number.length());
		}else{
			date = date_number;
		}
		
		int baseR = 0;
		int start = 0;
		int digit = date.length();
		int base = digit/4;
		int remainder = digit%4;
		baseR = base;
		if (remainder == 0) baseR--;
		StringBuffer strB = new StringBuffer();		
		String temp = "";
		// one pass per group of four digits, highest group first
		while (baseR >= 0) {
			if (remainder == 0){			
				temp = date.substring(start, start+4);
			} else {
				if (start == 0) {
					temp = date.substring(start, remainder);
				} else {
					temp = date.substring(start, start+4);
				}
			}
			if (remainder == 0){			
				start += 4;
			} else {
				start += (start == 0)?remainder:4;
			}
			int piece = temp.length();
			for (int i=0; i<piece; i++) {
				int k = (int) Integer.parseInt(temp.charAt(i) + "");
				if (k != 0) {		
					strB.append(hangulA[k]);
					strB.append(basicA[piece-i-1]);
				}
			}
			// A group of all zeros adds no group name. So 10000 gives 일만, and zero gives an empty
			// integer part.
			int l_length = Integer.parseInt(temp);
			if (l_length ==0) {
				baseR--;
			} else {
				strB.append(baseA[baseR--]);
			}

		}

		StringBuffer sb_decimal_part = new StringBuffer();
		int a=0;
		if(!decimal_part.equals("")){		
			for(int i =0; i<decimal_part.length(); i++){
				a = (int) Integer.parseInt(decimal_part.charAt(i)+"");
				sb_decimal_part.append(hangulB[a]);
			}
		}
		
		// Patterns containing DBNum4 keep the Korean syllables, and all others go through
		// formatHanja.
		if (pattern.indexOf("DBNum4") == -1) {
			date = formatHanja(strB.toString());
			decimal_part = formatHanja(sb_decimal_part.toString());			
		} else {
			date = strB.toString();	
			decimal_part = sb_decimal_part.toString();
		}
		
		// The minus comes before the prefix literal, and a point is written only when decimal
		// digits exist.
		if(!decimal_part.equals("")){			
			date = m_version + firset_part + date + "." + decimal_part + last_part;			
		}else{
			date = m_version + firset_part + date + last_part;
		}

		return date;
	}
	
	/**
	 * Maps each syllable through hanData and drops anything unmapped. For DBNum1 patterns, the
	 * result also passes through the second mapping.
	 */
	protected String formatHanja(String date){
		StringBuffer hanja = new StringBuffer();
		for(int i=0; i<date.length(); i++){
			if (hanData.get(date.charAt(i)+"") != null) {
				hanja.append(hanData.get(date.charAt(i)+""));
			}			
		}
		
		if(strFormat.indexOf("DBNum1") != -1){
			return formatSimpleHanja(hanja.toString());
		}
		return hanja.toString();
	}
	
	protected String formatSimpleHanja(String date){
		StringBuffer simpleHanja = new StringBuffer();
		for(int i=0; i<date.length(); i++){
			if (hanDataSimple.get(date.charAt(i)+"") != null) {
				simpleHanja.append(hanDataSimple.get(date.charAt(i)+""));
			}			
		}
		return simpleHanja.toString();
	}

    /**
     * Expands exponent notation into plain digits, so the digit-string formatters never see an E.
     * The mantissa's point is removed and its fraction digits are counted as scale, and leading
     * zeros are dropped. The exponent minus the scale then decides whether zeros are appended or a
     * point is placed. Examples: 1.25E3 gives 1250, 1.5E-3 gives 0.0015, and -2.5E1 gives -25.
     */
    protected String exponentToNumeric(String str_number) {
   	 	if (str_number.equals(""))
   	 			return str_number;
    	
    	char operator = '+';
    	int pos = 0;
    	if (str_number.charAt(0) == '+' || str_number.charAt(0) == '-') {
    		operator = str_number.charAt(0);
    		pos++;
    	}
    	int index = AIFunction.stringBreak(str_number, "eE");
    	if (index == -1) {
    		return str_number;
    	}
    	String summary = str_number.substring(pos, index);
    	
    	int exponent = AIFunction.atoi(str_number.substring(index+1));
    	
    	// A zero exponent returns the mantissa as written, keeping a minus but dropping a plus.
    	if (exponent == 0) {
    		String result = "";
    		if (operator == '-')
    			result += operator;
    		result += summary;
    		return result;
    	}
    	
    	int scale = 0;
    	int index2 = 0;
    	if ((index2=summary.indexOf('.')) != -1) {
    		scale = summary.length() - (index2+1);
    		summary = summary.replaceAll("\\.", "");
    	}

    	for (int i=0; i<summary.length(); i++) {
    		if (summary.charAt(i) != '0') {
    			str_number = summary.substring(i);
    			break;
    		} else {
    			if (i+1 == summary.length()) {
    				// An all-zero mantissa gives "0" and loses any sign.
    				return "0";
    			}
    		}
    	}
    	
    	if (exponent-scale >0) {
    		for (int k=0; k<exponent-scale; k++) {
    				str_number += "0";
    		}
    	} else if (exponent-scale < 0) {
    		int location = 0;
    		// location is where the point falls among the significant digits. At zero or below,
    		// zeros must be prefixed: 15 with location -2 becomes 0.0015.
    		location = exponent + str_number.length() - scale;
    		if( location > 0){
			str_number = str_number.substring(0, location) + "." + str_number.substring(location);			
    		}else{
				for (int i=0; i>location; i--) {
					str_number = "0" + str_number;
				}					
				str_number = "0." + str_number;
    		}
    	}
    	if (operator == '-') {
    		str_number = "-"+str_number;
    	}
    	return str_number;
    }
    
    /**
     * Checks the day against the month's limit, with February allowing 29 days in years divisible
     * by 400, or by 4 but not by 100 (2000 yes, 1900 no). It also checks the hour, minute and
     * second ceilings. Month, day and year go through Integer.parseInt, while the time parts may
     * be empty when the input held only date digits.
     */
    protected boolean isValidDate(String year, String month, String day, String hour, String minute, String second){
        if (Integer.parseInt(month) > 12) {
            return false;
        } else if (Integer.parseInt(month) == 2) {
            int nYear = Integer.parseInt(year);
            if ((nYear%400) == 0 || ((nYear%100) != 0 && (nYear%4) == 0)) {
                if (Integer.parseInt(day) > 29) {
                    return false;
                }
            } else {
                if (Integer.parseInt(day) > 28) {
                    return false;
                }
            }
        } else if (Integer.parseInt(month) == 4 || Integer.parseInt(month) == 6 || Integer.parseInt(month) == 9 || Integer.parseInt(month) == 11) {
            if (Integer.parseInt(day) > 30) {
                return false;
            }
        } else {
            if (Integer.parseInt(day) > 31) {
                return false;
            }
        }
        if(AIFunction.atoi(hour) > 23 || AIFunction.atoi(minute) > 59 || AIFunction.atoi(second) > 59)
            return false;            
        return true;
    }
    
    /**
     * Expands one pattern token: its first letter picks the field and its length picks the form.
     * Single-letter M, D, h, m and s drop a leading zero. MMM and MMMM give English month names
     * and fall back to "00" for months outside 1 to 12. Y or YY give the last two year digits, and
     * longer runs give the full year.
     */
    protected String getDateFormat(String v, String year, String month, String day, String hour, String minute, String second) {
        String rtn = "";
        switch (v.charAt(0)) {
            case 'Y':    // year (number)
                if (v.length() <= 2) {
                    rtn = year.substring(2);
                } else if (v.length() >= 3) {
                    rtn = year;
                }
                break;
            case 'M':    // month
    									int m = Integer.parseInt(month);
    				if (v.length() == 1) {
    						rtn = month;
    						if (m < 10 && month.charAt(0) == '0') {
        						rtn = rtn.substring(1);
    						}
    				} else if (v.length() == 2) {
    						rtn = month;
    				} else if (v.length() == 3) {
    						switch (m) {
    								case 1:
    										rtn = "Jan";
    										break;
    								case 2:
    										rtn = "Feb";
    										break;
    								case 3:
    										rtn = "Mar";
    										break;
    								case 4:
    										rtn = "Apr";
    										break;
    								case 5:
    										rtn = "May";
    										break;
    								case 6:
    										rtn = "Jun";
    										break;
    								case 7:
    										rtn = "Jul";
    										break;
    								case 8:
    										rtn = "Aug";
    										break;
    								case 9:
    										rtn = "Sep";
    										break;
    								case 10:
    										rtn = "Oct";
    										break;
    								case 11:
    										rtn = "Nov";
    										break;
    								case 12:
    										rtn = "Dec";
    										break;
    								default:
    										rtn = "00";
    										break;
    						}        
    				} else if (v.length() >= 4) {
    						switch (m) {
    								case 1:
    										rtn = "January";
    										break;
    								case 2:
    										rtn = "February";
    										break;
    								case 3:
    										rtn = "March";
    										break;
    								case 4:
    										rtn = "April";
    										break;
    								case 5:
    										rtn = "May";
    										break;
    								case 6:
    										rtn = "June";
    										break;
    								case 7:
    										rtn = "July";
    										break;
    								case 8:
    										rtn = "August";
    										break;
    								case 9:
    										rtn = "September";
    										break;
    								case 10:
    										rtn = "October";
    										break;
    								case 11:
    										rtn = "November";
    										break;
    								case 12:
    										rtn = "December";
    										break;
    								default:
    										rtn = "00";
    										break;
    						}
    				}
                                break;
            case 'D':    // day of month (Number)
                rtn = day;
                if (v.length() == 1 && rtn.charAt(0) == '0') {
                    rtn = rtn.substring(1);
                }
                                break;
            case 'H':    // hour, 12-hour clock
            		// Hours above 12 lose 12, so 15 shows 3 while 0 stays 0. HH pads the result to
            		// two digits.
            		int h = AIFunction.atoi(hour);
            		if (h > 12) {
            				rtn = Integer.toString(h-12);
            		} else {
            				rtn = Integer.toString(h);
            		}
            		if (v.length() >= 2 && rtn.length() == 1)
            			rtn = "0" + rtn;
                                break;
            case 'h':    // hour as given (0-23)
                if (hour.length() == 0) {
                    rtn = "00";
                } else {
                    rtn = hour;
                }
                if (v.length() == 1 && rtn.charAt(0) == '0') {
                    rtn = rtn.substring(1);
                }
                                break;
            case 'm':    // minute in hour
                if (minute.length() == 0) {
                    rtn = "00";
                } else {
                    rtn = minute;
                }
                if (v.length() == 1 && rtn.charAt(0) == '0') {
                    rtn = rtn.substring(1);
                }
                                break;
            case 's':    // second in minute
                if (minute.length() == 0) {
                    rtn = "00";
                } else {
                    rtn = second;
                }
                if (v.length() == 1 && rtn.charAt(0) == '0') {
                    rtn = rtn.substring(1);
                }
                                break;
            case 'A':    // am/pm marker
                // The marker depends on the hour as given: 12 and above is PM.
                if (AIFunction.atoi(hour) >= 12) {
                    rtn = "PM";
                } else {
                    rtn = "AM";
                }
                                break;
            case '오':    // am/pm marker
                if (AIFunction.atoi(hour) >= 12) {
                    rtn = "오후";
                } else {
                    rtn = "오전";
                }
                break;
        }
        return rtn;
    }
}
