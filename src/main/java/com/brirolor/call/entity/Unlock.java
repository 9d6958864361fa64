/*
 * Carries an unlock message: a numeric sender type, a door unit number and the message text.
 * getJsonString turns these into a JSON object, escaping the text through escapeJson.
 */
package com.brirolor.call.entity;

public class Unlock {
	
	private int messageSenderType;//消息发送者type
	private String formuid;//门口机编号
	private String msg;//消息内容
	
	public int getMessageSenderType() {
		return messageSenderType;
	}
	public void setMessageSenderType(int messageSenderType) {
		this.messageSenderType = messageSenderType;
	}
	public String getFormuid() {
		return formuid;
	}
	public void setFormuid(String formuid) {
		this.formuid = formuid;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	@Override
	public String toString() {
		return "Unlock{" +
				"messageSenderType=" + messageSenderType +
				", formuid='" + formuid + '\'' +
				", msg='" + msg + '\'' +
				'}';
	}

	/**
	 * For type 1, formuid "A1" and a null msg, this returns
	 * {"messageSenderType":1,"formuid":"A1","msg":"null"}, where msg is a quoted string rather
	 * than JSON null.
	 */
	public String getJsonString(){
		return "{\"messageSenderType\":"+messageSenderType+",\"formuid\":"+"\""+escapeJson(formuid)+"\",\"msg\":"+"\""+escapeJson(msg)+"\"}";
	}

	// 转义JSON字符串中的特殊字符，null保持输出为"null"
	private static String escapeJson(String value){
		if(value == null){
			return "null";
		}
		// Backslashes are doubled first, so the ones added for quotes are not doubled again; a"b
		// becomes a\"b.
		String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		StringBuilder sb = new StringBuilder(escaped.length());
		for(char c : escaped.toCharArray()){
			if(c < 0x20){
				sb.append(String.format("\\u%04x", (int) c));
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
