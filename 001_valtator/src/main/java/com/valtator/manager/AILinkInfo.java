/*
 * Holds one link's settings as strings that default to empty, plus two int coordinates, with a
 * copy constructor, an equality test, a validity check and accessors for the seven string fields
 * type through stream.
 */
package com.valtator.manager;

public class AILinkInfo {
	String type = "";
	String url = "";
	String target = "";
	String title = "";
	String option = "";
	String style = "";
	String stream = "";
	int x;
	int y;
	String method = "";
	String params = "";
	String callBackFunction = "";
	
	public AILinkInfo() {
		
	}
	
	/**
	 * Copies all twelve fields, including x, y, method, params and callBackFunction, so the copy
	 * matches the source field for field.
	 */
	public AILinkInfo(AILinkInfo linkInfo) {
		type = linkInfo.type;
		url = linkInfo.url;
		target = linkInfo.target;
		title = linkInfo.title;
		option = linkInfo.option;
		style = linkInfo.style;
		stream = linkInfo.stream;
		x = linkInfo.x;
		y = linkInfo.y;
		method = linkInfo.method;
		params = linkInfo.params;
		callBackFunction = linkInfo.callBackFunction;
	}
	
	/**
	 * Two links are equal when their seven string fields type through stream match, so links that
	 * differ only in x, y, method, params or callBackFunction compare equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AILinkInfo)) {		
			return false;				
		}
		
		AILinkInfo linkInfo = (AILinkInfo) obj;
		if (type.equals(linkInfo.type) && url.equals(linkInfo.url) && target.equals(linkInfo.target) && 
			title.equals(linkInfo.title) && option.equals(linkInfo.option) && style.equals(linkInfo.style) && 
			stream.equals(linkInfo.stream)) {
			return true;
		}
		return false;
	}
	
	/**
	 * A link is usable only when type is neither empty nor "0" and both url and target are
	 * non-empty.
	 */
	public boolean isValid() {
		if(type.equals("") || type.equals("0")) {
			return false;
		}
		if(url.equals("")) {
			return false;
		}
		if(target.equals("")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Only the seven string fields have accessors here; x, y, method, params and callBackFunction
	 * are reached through package access.
	 */
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getOption() {
		return option;
	}
	public void setOption(String option) {
		this.option = option;
	}
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public String getStream() {
		return stream;
	}
	public void setStream(String stream) {
		this.stream = stream;
	}
}
