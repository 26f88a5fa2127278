/*
 * Carries one message as both a String body and its bytes, tagged with a channel type, a resend
 * setting and a necessary flag. The three String constructors derive data from body with the
 * platform default charset; the byte[] constructor goes the other way.
 */
package com.evrino.rollereye.Bean;

public class IoMessage {

	public static int IOTYPE_USER_IPCAM_START = 0x01FF;
	public static int IOTYPE_USER_IPCAM_STOP = 0x02FF;
	public static int IOTYPE_USER_IPCAM_AUDIOSTART = 0x0300;
	public static int IOTYPE_USER_IPCAM_AUDIOSTOP = 0x0301;
	public static int IOTYPE_USER_IPCAM_SPEAKERSTART = 0x0350;
	public static int IOTYPE_USER_IPCAM_SPEAKERSTOP = 0x0351;

	private String body;// 内容
	private byte[] data;// 内容
	private int type;// 类型--SOCKET_TYPE 或 P2P_TYPE
    public static final int SOCKET_TYPE = 0x0800;
    public static final int P2P_TYPE = 0x0900;
	private int resend;// 重发机制
    public static int RESEND_OFF = 0;
    public static int RESEND_ON = 1;
	private boolean necessary;// 必要性
	private int data_length;

	/**
	 * Sets resend off and necessary on; a null body throws NullPointerException at getBytes.
	 */
	public IoMessage(int type, String body) {
		this.type = type;
		this.body = body;
		this.data = body.getBytes();
		this.resend = IoMessage.RESEND_OFF;
		this.necessary = true;
	}

	public IoMessage(int type, String body, boolean necessary) {
		this.type = type;
		this.body = body;
		this.data = body.getBytes();
		this.resend = IoMessage.RESEND_OFF;
		this.necessary = necessary;
	}

	public IoMessage(int type, String body, int resend) {
		this.type = type;
		this.body = body;
		this.data = body.getBytes();
		this.resend = resend;
		this.necessary = true;
	}

	/**
	 * Decodes body from data with the default charset and leaves resend and necessary at their
	 * field defaults, 0 and false, whereas the String constructors set necessary to true.
	 */
	public IoMessage(int type, byte[] data) {
		this.type = type;
		this.data = data;
		this.body = new String(data);
	}

	public int getType() {
		return type;
	}

	public int getResend() {
		return resend;
	}

	public void setResend(int resend) {
		this.resend = resend;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getBody() {
		return body;
	}

	/**
	 * Replaces only body; data, and so getData_length, keep the bytes set at construction.
	 */
	public void setBody(String body) {
		this.body = body;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isNecessary() {
		return necessary;
	}

	public void setNecessary(boolean necessary) {
		this.necessary = necessary;
	}

	/**
	 * Recomputes the length from data on each call, e.g. an ASCII body "abc" gives 3.
	 */
	public int getData_length() {
		if (data != null) {
			data_length = data.length;
		}
		return data_length;
	}
}
