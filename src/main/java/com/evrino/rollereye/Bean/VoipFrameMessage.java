/*
 * Builds the 34-byte header from field values given to the constructor, in the layout that
 * AudioFrameMessage, DownloadFrameMessage and VideoFrameMessage decode, and keeps it beside the
 * payload. getInfo and getData then expose header and payload as separate arrays, each with its
 * length.
 */
package com.evrino.rollereye.Bean;

import com.evrino.rollereye.Utils.JCType;

public class VoipFrameMessage {
	private int index;// 序列号
	private long timeStamp; // 时间戳
	private int session; // Session 编号
	private int type; // 数据类型
	private int format; // 数据格式
	private int par1; // 参数1
	private int par2; // 参数2
	private int par3; // 参数3
	private int par4; // 参数4
	private byte[] data; // 内容
	private int data_length;// 数据长度

	private byte[] info = new byte[34];// 用于数据头整合
	private int info_length;

	/**
	 * data must not be null, as data.length is read; data_length therefore always equals the
	 * payload size.
	 */
	public VoipFrameMessage(byte[] data, int index, long timeStamp, int session, int type, int format, int par1,
			int par2, int par3, int par4) {
		super();
		this.data = data;
		this.data_length = data.length;
		this.index = index;
		this.timeStamp = timeStamp;
		this.session = session;
		this.type = type;
		this.format = format;
		this.par1 = par1;
		this.par2 = par2;
		this.par3 = par3;
		this.par4 = par4;
		convert();
	}

	/**
	 * Replaces the array made by the field initializer; each int field takes 4 bytes and the
	 * timestamp 8, so 4+8+4+1+1+4×4 = 34 bytes fill info exactly.
	 */
	private void convert() {
		info = new byte[34];
		info_length = info.length;
		// i 序列号 4
		System.arraycopy(JCType.intToBytes(index, true), 0, info, 0, 4);
		// l 时间戳 8
		System.arraycopy(JCType.longToBytes(timeStamp, true), 0, info, 4, 8);
		// i Session 编号 4
		System.arraycopy(JCType.intToBytes(session, true), 0, info, 12, 4);
		// byte[] 数据类型+数据格式
		info[16] = JCType.intToByte(type);
		info[17] = JCType.intToByte(format);
		// 参数1-4
		System.arraycopy(JCType.intToBytes(par1, true), 0, info, 18, 4);
		System.arraycopy(JCType.intToBytes(par2, true), 0, info, 22, 4);
		System.arraycopy(JCType.intToBytes(par3, true), 0, info, 26, 4);
		System.arraycopy(JCType.intToBytes(par4, true), 0, info, 30, 4);
	}

	/**
	 * Like the other setters, this changes only the field; info keeps the header built by the
	 * constructor, as convert runs nowhere else.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setSession(int session) {
		this.session = session;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void setPar1(int par1) {
		this.par1 = par1;
	}

	public void setPar2(int par2) {
		this.par2 = par2;
	}

	public void setPar3(int par3) {
		this.par3 = par3;
	}

	public void setPar4(int par4) {
		this.par4 = par4;
	}

	public byte[] getData() {
		return data;
	}

	public int getData_length() {
		return data_length;
	}

	public byte[] getInfo() {
		return info;
	}

	public int getInfo_length() {
		return info_length;
	}

}
