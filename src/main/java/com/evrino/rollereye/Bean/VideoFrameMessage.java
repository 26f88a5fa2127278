/*
 * Pairs a payload with a 34-byte header decoded once in the constructor into read-only fields; its
 * fields and decoding match DownloadFrameMessage exactly, so the two stay in step only if edited
 * together.
 */
package com.evrino.rollereye.Bean;

import com.evrino.rollereye.Utils.JCType;

public class VideoFrameMessage {

	private long index;// 序列号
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

	private byte[] info;// 用于数据头整合
	/**
	 * The info array is stored, not copied, and data_length is not checked against data.length.
	 */
	public VideoFrameMessage(byte[] data, int data_length, byte[] info) {
		super();
		this.data = data;
		this.data_length = data_length;
		this.info = info;
		convert(info);
	}

	/**
	 * Needs info of at least 34 bytes; type and format are one byte each through ubyteToInt, while
	 * index goes through byte2uint2long into a long.
	 */
	private void convert(byte[] info) {
		index = JCType.byte2uint2long(info, 0);
		timeStamp = JCType.byte2long(info, 4);
		session = JCType.byte2int(info, 12);
		type = JCType.ubyteToInt(info[16]);
		format = JCType.ubyteToInt(info[17]);
		par1 = JCType.byte2int(info, 18);
		par2 = JCType.byte2int(info, 22);
		par3 = JCType.byte2int(info, 26);
		par4 = JCType.byte2int(info, 30);
	}

	public long getIndex() {
		return index;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public int getSession() {
		return session;
	}

	public int getType() {
		return type;
	}

	public int getFormat() {
		return format;
	}

	public int getPar1() {
		return par1;
	}

	public int getPar2() {
		return par2;
	}

	public int getPar3() {
		return par3;
	}

	public int getPar4() {
		return par4;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getData_length() {
		return data_length;
	}

	public void setData_length(int data_length) {
		this.data_length = data_length;
	}

}
