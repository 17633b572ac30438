/*
 * Opens one device node as an input and an output stream, writes whole byte arrays with a flush,
 * reads only bytes already waiting, and closes both. write and read_mini use the streams directly,
 * so they need a successful init first; release and a failed init leave both fields null.
 */
package com.priteria.hitownsdk;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 串口：打开设备节点，写入字节，读取已到达的字节，释放串口
 */
public class PartsManager {

	private static final String TAG = "PartsManager";

	private FileInputStream mInput = null;
	private FileOutputStream mOutput = null;

	/**
	 * 以读写方式打开串口
	 * 
	 * @return 是否打开成功
	 */
	public boolean init(String device) {
		try {
			// The input is opened first, so a missing device is never created as a plain file.
			mInput = new FileInputStream(device);
			mOutput = new FileOutputStream(device);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Failed to open " + device, e);
			// Closes the input stream if only the output failed to open.
			release();
			return false;
		}
	}

	public void write(byte[] data) {
		try {
			mOutput.write(data);
			mOutput.flush();
		} catch (IOException e) {
			Log.e(TAG, "Failed to write", e);
		}
	}

	/**
	 * 读取串口中已到达的字节，不等待
	 * 
	 * @return 读到的字节数，没有数据时为0
	 */
	public int read_mini(byte[] buffer) {
		try {
			// Capping by available() keeps read from blocking: with 5 bytes waiting and a 64-byte
			// buffer, it asks for 5.
			int size = Math.min(mInput.available(), buffer.length);
			if (size <= 0) {
				return 0;
			}
			return mInput.read(buffer, 0, size);
		} catch (IOException e) {
			Log.e(TAG, "Failed to read", e);
			return 0;
		}
	}

	public void release() {
		try {
			if (mInput != null) {
				mInput.close();
			}
			if (mOutput != null) {
				mOutput.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to release", e);
		}
		mInput = null;
		mOutput = null;
	}
}
