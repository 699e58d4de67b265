package com.valtator.manager;

public class AIBorderShape
{
	int       type;     //  경계선 타입(실선, 점선, 2점선 등..)
	int       lineColor;    //  경계선 색
	double    width;    //  경계선 두께
	
	boolean    inheritance;	 //  부그룹셀의 경계선을 따를것인가?
	
	/**
	 * Everything starts at zero except inheritance, which starts true.
	 */
	public AIBorderShape()
	{
		type = 0;
		lineColor = 0;
		width = 0;		
		
		inheritance = true;  // TRUE로 초기화되는 값.	
	}
	
	public AIBorderShape(AIBorderShape border)
	{
		type = border.type;
		width      = border.width;
		lineColor  = border.lineColor;
		inheritance	= border.inheritance;
	}
	
	public boolean equals(Object obj) 
	{
		if( this == obj )
		{
			return true;
		}
		
		if( obj instanceof AIBorderShape )
		{
			AIBorderShape	border = (AIBorderShape)obj;
			
			if( type != border.type || width != border.width ||
			 	lineColor != border.lineColor || inheritance != border.inheritance )
				return false;
			else
				return true;
		}
		
		return false;	
	}
	
	public	int		getType() {
		return type;
	}
	
	public	void	setType(int type){
		this.type = type;
	}
	
	public	int		getColor()
	{
		return lineColor;
	}
	
	public	void	setColor(int color){
		this.lineColor = color;
	}
	public	double	getWidth()
	{
		return width;
	}
	
	public	void	setWidth(double width){
		this.width = width;
	}
	
	public	boolean	getInheritance()
	{
		return inheritance;
	}
	
	public	void	setInheritance(boolean flag)
	{
		this.inheritance = flag;
	}
	
	
	/**
	 * Style names match ignoring case; an unknown name leaves type unchanged.
	 */
	public	void	setInfo( AIXmlStruct element )
	{
		String	ret;
		
		// border_line_style
		if((ret = element.getAttribValue("type")) != null && ret.length() != 0)
		{                              
			if(ret.compareToIgnoreCase("solid") == 0)
				type = 1;
			else if(ret.compareToIgnoreCase("dot") == 0)
				type = 3;
			else if(ret.compareToIgnoreCase("dashdot") == 0)
				type = 4;
			else if(ret.compareToIgnoreCase("dashdotdot") == 0)
				type = 5;
			else if(ret.compareToIgnoreCase("doubleslim") == 0)
				type = 8;
			else if(ret.compareToIgnoreCase("dash") == 0)
				type = 2;
		}
		
		// border_line_width
		if((ret = element.getAttribValue("width")) != null && ret.length() != 0)
		{ 	
			// Width is read only when type is already 1, which includes a type kept from an
			// earlier call.
			if(type == 1) {
			width = Double.parseDouble(ret);
			}
		}
		
		// Negative widths are clamped to 0.
		if(width < 0.0) width = 0.0;
		
		// border_line_color
		if((ret = element.getAttribValue("color")) != null && ret.length() != 0)
		{
			lineColor = AIFunction.getColorValue(ret);
		}
		
		// Any type other than 1 forces width to 0, even a width kept from before. For example,
		// "dot" with a stored width of 2.0 ends at 0.0.
		if( (type != 1) && (width != 0.0) ) {
			width = 0.0;
		}	
	}
	

}
