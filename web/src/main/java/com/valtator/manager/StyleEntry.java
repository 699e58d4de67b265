package com.valtator.manager;

final class StyleEntry {

	String name, value;
	
	
	private StyleEntry(AIStyleInfo sinfo, String name, String value) { 
		this.name = name;
		this.value = value;
	}

	// 외부 생성용 생성자 (마지막 인자는 사용하지 않음)
	StyleEntry(AIStyleInfo sinfo, String name, String value, byte unused) { 
		this(sinfo, name, value);
	}

}
