/*
 * Holds one message record with its student, timestamps, reply text and payment values as public
 * fields.
 */
package com.lorriza.g1230ac.activity;

class QnaData {
	public int messageID;
	public String message;
	public int studentID;
	public String messagedatetime;
	public int bToInstitute;
	public String studentname;
	public String reply;
	public String replydatetime;
	public int bPay;
	public int tuition;
	
	/**
	 * Eight-argument form for records without payment data; bPay and tuition start at 0.
	 */
	public QnaData(int _messageID, String _message, int _studentID, String _messagedatetime, int _bToInstitute, String _studentname, String _reply, String _replydatetime) {
		this.messageID = _messageID;
		this.message = _message;
		this.studentID = _studentID;
		this.messagedatetime = _messagedatetime;
		this.bToInstitute = _bToInstitute;
		this.studentname = _studentname;
		this.reply = _reply;
		this.replydatetime = _replydatetime;
		this.bPay = 0;
		this.tuition = 0;
	}
	
	/**
	 * Ten-argument form that also sets bPay and tuition from the caller.
	 */
	public QnaData(int _messageID, String _message, int _studentID, String _messagedatetime, int _bToInstitute, String _studentname, String _reply, String _replydatetime, int _bPay, int _tuition) {
		this.messageID = _messageID;
		this.message = _message;
		this.studentID = _studentID;
		this.messagedatetime = _messagedatetime;
		this.bToInstitute = _bToInstitute;
		this.studentname = _studentname;
		this.reply = _reply;
		this.replydatetime = _replydatetime;
		this.bPay = _bPay;
		this.tuition = _tuition;
	}
}
