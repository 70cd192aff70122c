package com.lorriza.g1230ac.activity;

import java.util.ArrayList;

// 매크로
class MacroData {
	// 매크로 문자열  
	public String macro = "";

	//매크로 ID
	public int macroID = -1;

	// 급우 리스트
	public ArrayList<StudentData> mDetail = null;
	
	// 수정버튼이 선택되었는가?
	public boolean bModifyOn = false;

	/**
	 * The constructor leaves mDetail null and always clears bModifyOn.
	 */
	public MacroData(String macro, int id) {
		this.macro = macro;
		this.macroID = id;
		this.bModifyOn = false;
	}
}
