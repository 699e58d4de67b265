package com.valtator.manager;

import org.apache.log4j.Logger;

public class AIBinData
{
	int	 type				= -1;
	String  name			= "";
	String  data			= "";
	
	private Logger log;
	
	private	AIreqres		reqres;
	
	public	AIBinData(AIreqres reqres)
	{
		this.reqres = reqres;
		
		this.log = reqres.getLogger();
	}

	/**
	 * Equal when type and name match; the hash comparison only short-circuits before the full
	 * string compare.
	 */
	public boolean equals(Object obj) 
	{
		if(this == obj)
		{
			return true;
		}
	
		if( obj instanceof AIBinData )
		{
			AIBinData	binData = (AIBinData)obj;
			
			if( type == binData.type  && 
				name.hashCode() == binData.name.hashCode() && 
				name.equals(binData.name) )
				return true;
			else
				return false;
		}
		
		return false;
	}	


	/**
	 * A missing or empty name or type keeps the current value ("" and -1 by default). A
	 * non-numeric type throws NumberFormatException, while data is always overwritten.
	 */
	public	void	setInfo(AIXmlStruct element)
	{
		String	value;
		
		if((value = element.getAttribValue("name")) != null && value.length() != 0)
		{
			name = value;
		}
		
		if((value = element.getAttribValue("type")) != null && value.length() != 0)
		{
			type = Integer.parseInt(value);
		}
		
		data = element.getElementData();
	}

	private void debugLogging(Object str)
	{
		if (log.isDebugEnabled())
			log.debug("AIBinData " + str);
	}

	private void errorLogging(Object str)
	{
		log.error("AIBinData " + str);
	}



}
