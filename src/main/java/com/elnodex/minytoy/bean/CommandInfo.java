/*
 * Holds one command step as strings: start index, end index, the command to send and the expected
 * response, plus flags for whether a command is sent and whether the end is checked. The two
 * constructors differ in what they set. One sets isCheckEnd and leaves fileName null, the other
 * sets fileName and leaves isCheckEnd false. respondCommand starts null in both.
 */
package com.elnodex.minytoy.bean;

public class CommandInfo {

	private String startIndex; // 起始位置
	private String endIndex; // 结束位置
	private String sendCommand; // 发送指令
	private String respondCommand; // 响应指令
	private boolean isCommand; // 是否发送命令
	
	private boolean isCheckEnd; // 是否检测结束
	
	private String fileName; // 文件名

	public String getFileName() {
		return fileName;
	}

	
	/**
	 * Use when the end check matters; fileName stays null until setFileName.
	 */
	public CommandInfo(String startIndex, String endIndex, String sendCommand, boolean isCommand, boolean isCheckEnd) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.sendCommand = sendCommand;
		this.isCommand = isCommand;
		this.isCheckEnd = isCheckEnd;
	}
	
	/**
	 * Use when a file name is attached; isCheckEnd stays false until setCheckEnd.
	 */
	public CommandInfo(String startIndex, String endIndex, String sendCommand, boolean isCommand, String fileName) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.sendCommand = sendCommand;
		this.isCommand = isCommand;
		this.fileName = fileName;
	}
	

	



	public void setFileName(String fileName) {
		this.fileName = fileName;
	}


	public boolean isCheckEnd() {
		return isCheckEnd;
	}


	public void setCheckEnd(boolean isCheckEnd) {
		this.isCheckEnd = isCheckEnd;
	}


	public String getStartIndex() {
		return startIndex;
	}


	public void setStartIndex(String startIndex) {
		this.startIndex = startIndex;
	}


	public String getEndIndex() {
		return endIndex;
	}


	public void setEndIndex(String endIndex) {
		this.endIndex = endIndex;
	}


	public String getSendCommand() {
		return sendCommand;
	}


	public void setSendCommand(String sendCommand) {
		this.sendCommand = sendCommand;
	}


	public String getRespondCommand() {
		return respondCommand;
	}


	/**
	 * The only way respondCommand gets a value, since neither constructor sets it.
	 */
	public void setRespondCommand(String respondCommand) {
		this.respondCommand = respondCommand;
	}


	public boolean isCommand() {
		return isCommand;
	}


	public void setCommand(boolean isCommand) {
		this.isCommand = isCommand;
	}
	
	
}
