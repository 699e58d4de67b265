/*
 * Carries one link's settings: its type, its url and target, its display details, and call details
 * such as method, params and callBackFunction. Instances copy field by field and compare by their
 * seven string fields. isValid tells whether type, url and target are filled in.
 */
package com.valtator.manager;

public class AILinkInfo {
	String type ;
	String url ;
	String target ; // (_self,_blank,frameNm)
	String title ;
	String option ;
	String style ;
	String stream ;
	/**
	 * Position values; the copy constructor carries them, but equals and isValid ignore them.
	 */
	int x ;
	int y ;
	/**
	 * These start empty at declaration. The copy constructor copies them, but equals leaves them
	 * out, so links differing only here are equal.
	 */
	String method = "";
	String params = "";
	String callBackFunction = "";

    /**
     * Strings start empty because equals and isValid call methods on them. A null passed to a
     * setter makes those calls throw.
     */
    public AILinkInfo() {
    	type = "" ;
    	url = "" ;
    	target = "" ;
    	title = "" ;
    	option = "" ;
    	style = "" ;
    	stream = "" ;
    }

    /**
     * Copies every field.
     */
    public AILinkInfo(AILinkInfo org) {
    	type	= org.type ;
    	url 		= org.url ;
    	target 	= org.target ;
    	title 	= org.title ;
    	option 	= org.option ;
    	style 	= org.style ;
    	stream	= org.stream ;
    	x		= org.x ;
    	y		= org.y ;
    	method	= org.method ;
    	params	= org.params ;
    	callBackFunction = org.callBackFunction ;
    }


    public boolean  equals (Object obj) {
    	if (this == obj)
    		return true;

    	// A null obj fails instanceof, so equals returns false for it; a subclass instance passes
    	// and is compared by the same seven strings.
    	if (obj instanceof AILinkInfo) {
			AILinkInfo temp = (AILinkInfo) obj ;
			// x and y take no part in equality.
			if (type.equals(temp.type) && url.equals(temp.url) && target.equals(temp.target)
				&& title.equals(temp.title) && option.equals(temp.option) && style.equals(temp.style) 
				&& stream.equals(temp.stream))
		   		return true;
	    	else
	    		return false;
    	}
    	return false;
    }

	/**
	 * Valid only with a type other than "" or "0" and a non-empty url and target.
	 */
	public boolean isValid() {
		// A link whose type is "0" is invalid even when url and target are both set.
		if (type.equals("") || type.equals("0"))
			return false ;
		else if (url.equals(""))
			return false ;
		else if (target.equals(""))
			return false ;
		else
			return true ;
	}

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
