/*
 * Controls a printer and a barcode scanner that share one serial port, by writing fixed byte
 * commands through PartsManager and reading short replies. Every caller shares one instance from
 * getInstance, so the port, timer, callback and print settings are common to all of them. init
 * must run first: it opens the port, powers the devices, reports through PrinterCallback and
 * creates the timer that close cancels. Setter methods store alignment, chroma, size and spacing
 * in fields, and each text or image print resets the printer and then sends those settings before
 * its data. Results go back through the callback or as return values.
 */
package com.priteria.hitownsdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class PriteriaAC3508Control {

	private static final String TAG = "AC3508control";

	public static final int KEYCODE_PRINT_BAR = 120;
	public static final int KEYCODE_SCAN_BAR = 119;
	
	/**
	 * Codes sent to PrinterCallback.onReceiveResult: init reports the first two, and close reports
	 * RESULT_ERRO_CLOSE.
	 */
	public static final int RESULT_OPEN_SUCCESS = 1000;
	public static final int RESULT_OPEN_FAIL = 1001;
	public static final int RESULT_ERRO_CLOSE = 1002;
	public static final int RESULT_ERRO_SENDCMD = 1003;
	public static final int RESULT_ERRO_READ = 1004;
	
	/**
	 * Serial device that init opens through PartsManager.
	 */
	private static final String PRINTER_DEVICE = "/dev/ttyHSL1";

	// 复位成默认值
	private static final byte[] RESET_DEFAULT_PARAMETER = getByteArray(0x1B, 0x40);
	// POWER ON输出
	private static final byte[] PRINTER_POWER_ON = getByteArray(0x17, 0x17, 0x00, 0x05, 0x9A, 0x02, 0x03, 0x01, 0x06);
	// POWER OFF输出
	private static final byte[] PRINTER_POWER_OFF = getByteArray(0x17, 0x17, 0x00, 0x05, 0x9A, 0x02, 0x03, 0x00, 0x06);
	// 打印RETURN输出
	private static final byte[] PRINTER_KEYS = getByteArray(0x17, 0x17, 0x00, 0x04, 0xFE, 0xF1, 0xF1, 0xE0);
	// 打印INIT输出
	private static final byte[] PRINTER_INIT = getByteArray(0x1B, 0x40);

	// 打印文字色度设置
	private static final byte[] PRINTER_TEXT_CHROMA = getByteArray(0x1B, 0x73, 0x2B, 0x32);
	// 打印图片色度设置
	private static final byte[] PRINTER_IMG_CHROMA = getByteArray(0x1B, 0x73, 0x2B, 0x16);
	// 打印缓存图片色度设置
	private static final byte[] PRINTER_IMG_CACHE_CHROMA = getByteArray(0x1B, 0x73, 0x2B, 0x12);

	// 打印并换行0x0A
	private static final byte[] WRAP_PRINT = getByteArray(0x0A);
	// 居左0x1B 0x61 0x00
	private static final byte[] LEFT = getByteArray(0x1B, 0x61, 0x00);
	// 居中0x1B 0x61 0x01
	private static final byte[] MIND = getByteArray(0x1B, 0x61, 0x01);
	// 居右0x1B 0x61 0x02
	private static final byte[] RIGHT = getByteArray(0x1B, 0x61, 0x02);
	// 打印缓冲区的图像数据
	private static final byte[] IMAGE = getByteArray(0x0D);
	// 打印并进纸
	private static final byte[] LINE_FEED = getByteArray(0x1B, 0x64, 0x01);
	// 倍宽
	private static final byte[] LARGE = getByteArray(0x1B, 0x58, 0x02);

	private static final byte[] LINE_FEED4 = getByteArray(0x1B, 0x64, 0x06);
	private static final byte[] LINE_FEED8 = getByteArray(0x1B, 0x64, 0x08);
	
	// 波特率指令
	private static final byte[] BAUD_RATE_U = getByteArray(0x1B, 0xBC, 0x00);
	// 波特率指令
	private static final byte[] BAUD_RATE_P = getByteArray(0xEA, 0x0B);
	// 打印条形码字符位置
	private static final byte[] CODE_BOTTOM = getByteArray(0x1B, 0x4D, 0x02);
	// 打印条形码前缀
	private static final byte[] CODE_ENA13 = getByteArray(0x1D, 0x6B, 0x43, 13);
	// 打印机状态查询0X1B0x76
	private static final byte[] GET_STATE = getByteArray(0x1B, 0x76);

	// 图片指令行：1B 2A m nL nH
	private static final byte[] IMAGECMD = getByteArray(0x00, 0x1B, 0x2A, 0x01);
	// 图片指令行：1B 2A m nL nH
	private static final byte[] IMAGECMD24 = getByteArray(0x00, 0x1B, 0x2A, 0x21);

	// 打开条码扫描器供电
	private static final byte[] OPEN_BARCODE_DEVICE = getByteArray(0x17, 0x17, 0x00, 0x05, 0x9A, 0x02, 0x04, 0x01, 0xA1); 
	// 关闭条码扫描器供电
	private static final byte[] CLOSE_BARCODE_DEVICE = getByteArray(0x17, 0x17, 0x00, 0x05, 0x9A, 0x02, 0x04, 0x00, 0xA1);
	
	// 打开条码扫描器第二路供电
	private static final byte[] OPEN_BARCODE_DEVICE_2 = getByteArray(0x17, 0x17, 0x00, 0x05, 0x9A, 0x02, 0x05, 0x01, 0xA1); 
	// 关闭条码扫描器第二路供电
	private static final byte[] CLOSE_BARCODE_DEVICE_2 = getByteArray(0x17, 0x17, 0x00, 0x05, 0x9A, 0x02, 0x05, 0x00, 0xA1);

	// 启动扫描
	private static final byte[] ENABLE_BARCODE_SCAN =  getByteArray(0x17, 0x17, 0x00, 0x05, 0x9A, 0x00, 0x05, 0x01, 0xA1);
	// 停止扫描
	private static final byte[] DISABLE_BARCODE_SCAN =  getByteArray(0x17, 0x17, 0x00, 0x05, 0x9A, 0x00, 0x05, 0x00, 0xA1);
	
	//开启扫描
	private static final byte[] SCAN_BARCODE = getByteArray(0x17, 0x17, 0x00, 0x04, 0x7A, 0x03, 0x01, 0x82);
	
	// 切换为高速模式
	private static final byte[] BAUD_RATE_HIGHT =  getByteArray(0x17, 0x17, 0x00, 0x05, 0x9A, 0x00, 0x04, 0x09, 0x06);
	// 切换为低速模式
	private static final byte[] BAUD_RATE_LOW =  getByteArray(0x17, 0x17, 0x00, 0x05, 0x9A, 0x00, 0x04, 0x06, 0x06);
	// LED 控制
	private static final byte[] LED_CONTROL_2_F =  getByteArray(0x17, 0x17, 0x00, 0x04, 0xF0, 0x00, 0x02, 0x10, 0x10, 0x00);

	//扫描器上电检测返回错误代码定义
	public static final int BARCODE_ERRO_INIT = 1000;
	/**
	 * These values overlap the RESULT_ codes (1000 to 1004), so a receiver tells them apart by the
	 * callback they arrive on; scanBarcode sends BARCODE_ERRO_SCAN to onReceiveErro.
	 */
	public static final int BARCODE_ERRO_NOTREADY = 1001;
	public static final int BARCODE_ERRO_BUSY = 1002;
	public static final int BARCODE_ERRO_SCAN = 1003;
	public static final int BARCODE_ERRO_CLOSE = 1004;
	
	//对外USB口充电
	public static final byte[] ENABLE_VBUS = getByteArray(0x17, 0x17, 0x00, 0x05, 0x9A, 0x02, 0x08, 0x01, 0xA1);
	/**
	 * Sent by DeviceChargePhone_On and DeviceChargePhone_Off.
	 */
	public static final byte[] DISABLE_VBUS = getByteArray(0x17, 0x17, 0x00, 0x05, 0x9A, 0x02, 0x08, 0x00, 0xA1);
	
	/**
	 * Request written by getDeviceLevel; its reply header is checked there.
	 */
	private static final byte[] DEVICE_POWER_LEVEL = getByteArray(0x17, 0x17, 0x00 , 0x04, 0x9A , 0x01, 0x02, 0x05);

	/**
	 * Wait in milliseconds last computed by write(String) or writeLine.
	 */
	private int time = 0;
	private static final int BLACK = 0xFF000000;
	/**
	 * Only an exact opaque white pixel (0xFFFFFFFF) becomes a blank dot in the bitmap converters;
	 * any other value, including transparent or near-white, prints as a dot.
	 */
	private static final int WITER = 0xFFFFFFFF;

	/**
	 * Null until init and again after close; methods that write to the port need it set.
	 */
	private PartsManager mUartManager = null;

	PrinterCallback mCallback;
	/**
	 * Bytes 2 and 3 hold the size multiplier written by setTextSize; printText sends this command
	 * only when byte 2 is at least 2.
	 */
	private byte[] printer_font_size = getByteArray(0x1B, 0x58, 0x01, 0x01);
	/**
	 * Byte 3 is replaced by setTextChroma; text, bitmap and cached-bitmap prints send this array
	 * before their data.
	 */
	private byte[] printer_chroma = getByteArray(0x1B, 0x73, 0x2B, 0x32);
	/**
	 * printText sends character spacing only when it is at least 1, but always sends line spacing
	 * (5 unless changed).
	 */
	private int printer_char_distance = 0;
	private int printer_line_distance = 5;
	/**
	 * 0 = left, 1 = center, 2 = right; alignHorizontal consumes it and resets it to 0, so a
	 * setting lasts for one print only.
	 */
	private int alignLeftMindRight = 0;

	private static PriteriaAC3508Control mInstance = null;

	private PriteriaAC3508Control() {
	};

	/**
	 * Creates the shared instance on first call and returns the same object afterwards, since the
	 * private constructor is called only here.
	 */
	public static PriteriaAC3508Control getInstance() {
		if (mInstance == null) {
			mInstance = new PriteriaAC3508Control();
		}
		return mInstance;
	}

	/**
	 * Non-static inner class, so creating one needs an enclosing PriteriaAC3508Control instance.
	 */
	public class NoPaperException extends Exception {
		public NoPaperException(String msg) {
			super(msg);
		}
	}

	/**
	 * Replaces any earlier callback; init replaces it too.
	 */
	public void addCallBack(PrinterCallback cb) {
		mCallback = cb;
	}

	/**
	 * onReceiveResult gets RESULT_ codes from init and close, onReceiveErro gets
	 * BARCODE_ERRO_SCAN, and onBarcodeReceiveResult gets the scanned bytes.
	 */
	public interface PrinterCallback {
		public void onReceiveResult(int result);

		public void onReceiveErro(int error);

		public void onReceiveLogs(String logs);

		public void onBarcodeReceiveResult(byte[] result);
	}

	/**
	 * Opens the port, then writes four power and LED commands. After each write it waits and reads
	 * a reply, and a positive byte count counts as one acknowledgment. It reports
	 * RESULT_OPEN_SUCCESS after a further 500 ms when at least two of the four replied (for
	 * example, replies only to power-on and LED give 2), and RESULT_OPEN_FAIL otherwise or on any
	 * exception. The sleeps space each write from its read.
	 */
	public void init(PrinterCallback cb) {
		mCallback = cb;
		int success_cnt = 0; 
		try {
			sleepThread(100);
			timer = new Timer();
			mUartManager = new PartsManager();
			// The result is only logged; the writes below run whether or not it succeeded.
			boolean succed = mUartManager.init(PRINTER_DEVICE);
			Log.d(TAG, "mUartManager init succed = " + succed);
			
			sleepThread(100);
			// 打开打印供电
			mUartManager.write(PRINTER_POWER_ON);
			sleepThread(20);
			// getInstance() returns this same object; only the byte count of the reply is used,
			// not its content.
			int ret = getInstance().readPowerOnControlReturn();
			if(ret > 0) success_cnt++;
			
			sleepThread(30);
			// LED 控制
			mUartManager.write(LED_CONTROL_2_F);
			sleepThread(20);
			ret = getInstance().readPowerOnControlReturn();
			if(ret > 0) success_cnt++;
			
			sleepThread(30);
			//扫描器上电
			mUartManager.write(OPEN_BARCODE_DEVICE);
			sleepThread(30);
			ret = getInstance().readPowerOnControlReturn();
			if(ret > 0) success_cnt++;
			
			sleepThread(30);
			//扫描器第二路上电
			mUartManager.write(OPEN_BARCODE_DEVICE_2);
			sleepThread(30);
			ret = getInstance().readPowerOnControlReturn();
			if(ret > 0) success_cnt++;

			sleepThread(30);
			// Reset command sent before the result is reported, so the printer starts from default
			// parameters.
			init_printer();

			if(success_cnt >=2 ){
				sleepThread(500);
				mCallback.onReceiveResult(RESULT_OPEN_SUCCESS);
			}else{
				mCallback.onReceiveResult(RESULT_OPEN_FAIL);
			}

		} catch (Exception e) {
			mCallback.onReceiveResult(RESULT_OPEN_FAIL);
		}
	}

	/**
	 * 读打印机忙状态 当前状态：0x11 = Ready；0x13 = busy
	 * 
	 * @return -1 = error 0 = Ready 1= busy
	 */
	public int isBusy() {
		// The buffer starts zeroed, so an empty read leaves byte 0 at 0 and gives -1; only byte 0
		// decides the result, and all 32 bytes are logged.
		int ret = -1;
		byte[] bytes = new byte[32];
		mUartManager.read_mini(bytes);

		if (bytes[0] == 0x11) {
			ret = 0; // ready
		} else if (bytes[0] == 0x13) {
			ret = 1; // busy
		}

		for (int i = 0; i < 32; i++) {
			Log.d(TAG, "isBusy:" + bytes[i]);
		}
		return ret;
	}

	/**
	 * An interrupt is caught and printed; the sleep ends early and the method returns normally.
	 */
	private void sleepThread(long time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打印EAN13条形码
	 * 
	 * @param num
	 *            条码数字
	 * @throws IOException
	 * @throws NoPaperException
	 */
	public void printCodeENA13(String num) throws IOException, NoPaperException {
		// Sends the text position command, then the fixed CODE_ENA13 prefix followed by one byte
		// per char (its low 8 bits). For example, "6901234567892" appends 0x36 0x39 0x30 and so
		// on. The digit count is not checked here.
		write(CODE_BOTTOM);// 打印条形码字符位置
		char[] chars = num.toCharArray();
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) (chars[i]);
		}
		byte[] target = concat(CODE_ENA13, bytes);
		write(target);
	}

	/**
	 * 更改波特率
	 * 
	 * @param low
	 *            ：true改回低速；false切换高速
	 * @return 指令是否发送成功
	 */
	public boolean changeBaudRate(boolean low) {
		// Waits 100 ms, then writes the command; true only means the write returned without
		// throwing, since no reply is read.
		try {
			Thread.sleep(100);
			mUartManager.write(low ? BAUD_RATE_LOW : BAUD_RATE_HIGHT);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 读取文件中的数字字符，按十六进制拼接成字符串
	 */
	public String readFile(String path) {
		FileInputStream f_read = null;
		// A single read of at most 10 bytes; a shorter file leaves the rest zero, and zero is
		// below '0', which ends the loop below.
		byte[] data = new byte[10];
		int i = 0;
		try {
			f_read = new FileInputStream(path);
			f_read.read(data);
		} catch (Exception e) {
			Log.e(TAG, "Failed to read data", e);
			return null;
		} finally {
			try {
				f_read.close();
			} catch (Exception e) {
				Log.e(TAG, "Failed to close file after read", e);
			}
		}
		// Each byte is reduced by '0' and printed as hex. Reading stops at the first byte below
		// '0' or after the 10 bytes read, so "12\n" gives "12". A file that cannot be read
		// gives null.
		String mstring = String.format("%x", data[0] - 48);
		while (true) {
			i++;
			if (i == data.length || data[i] < 48) {
				return mstring;
			}
			// A byte above '9' also gives hex output, e.g. 'A' (65) gives 65 - 48 = 17, which is
			// written as "11".
			mstring = mstring + String.format("%x", data[i] - 48);
		}
	}

	/**
	 * 扫描条码，结果通过回调返回
	 */
	public void scanBarcode() {
		// Replies come in packets of up to 192 bytes, and result holds six of them. The method
		// enables scanning, triggers a scan and reads. A fifth byte of 0x7B marks barcode data
		// after a 5-byte header. Without it, the trigger and read are retried up to 10 times. A
		// short packet yields lenth - 6 payload bytes, dropping the header and one trailing byte.
		// A full 192-byte packet is followed by up to four more reads until a short one arrives.
		// Scanning is always disabled before the callback fires.
		byte[] buffer = new byte[192];
		byte[] result = new byte[1152];
		try {
			mUartManager.write(ENABLE_BARCODE_SCAN);
			sleepThread(50);
			mUartManager.write(SCAN_BARCODE);
			sleepThread(50);
			int total_lenth = 0;
			int lenth = mUartManager.read_mini(buffer);
			// A reply under 5 bytes skips parsing, and an empty array is delivered.
			if (lenth >= 5) {
				// 第5字节为0x7B表示返回了条码数据
				if (buffer[4] != 0x7B) {
					sleepThread(50);
					// 未返回数据时重试
					for (int i = 0; i < 10; i++) {
						mUartManager.write(SCAN_BARCODE);
						sleepThread(50);
						lenth = mUartManager.read_mini(buffer);
						if (buffer[4] == 0x7B) {
							if (lenth == 192) {
								// The first full packet drops only its 5-byte header; the
								// following full packets are kept whole, and the last short one
								// drops its final byte.
								int real_lenth = lenth - 5;
								System.arraycopy(buffer, 5, result, 0, real_lenth);
								total_lenth = real_lenth;
								// 数据超过一包时继续读取后续包
								for (int j = 1; j < 5; j++) {
									lenth = mUartManager.read_mini(buffer);
									if (lenth == 192) {
										real_lenth = lenth;
									} else {
										real_lenth = lenth - 1;
									}
									System.arraycopy(buffer, 0, result, total_lenth, real_lenth);
									total_lenth += real_lenth;
									if (lenth < 192) {
										break;
									}
								}
								break;
							}
							// Short single packet, e.g. 20 bytes read: 14 payload bytes are copied
							// from buffer[5] to buffer[18].
							int real_lenth = lenth - 6;
							System.arraycopy(buffer, 5, result, 0, real_lenth);
							total_lenth = real_lenth;
							break;
						}
						sleepThread(100);
					}
				} else if (lenth == 192) {
					int real_lenth = lenth - 5;
					System.arraycopy(buffer, 5, result, 0, real_lenth);
					total_lenth = real_lenth;
					// 数据超过一包时继续读取后续包
					for (int j = 1; j < 5; j++) {
						lenth = mUartManager.read_mini(buffer);
						if (lenth == 192) {
							real_lenth = lenth;
						} else {
							real_lenth = lenth - 1;
						}
						System.arraycopy(buffer, 0, result, total_lenth, real_lenth);
						total_lenth += real_lenth;
						if (lenth < 192) {
							break;
						}
					}
				} else {
					int real_lenth = lenth - 6;
					System.arraycopy(buffer, 5, result, 0, real_lenth);
					total_lenth = real_lenth;
				}
			}
			// total_lenth stays 0 when no 0x7B packet arrived, so the callback gets an empty array
			// rather than an error.
			byte[] final_result = new byte[total_lenth];
			System.arraycopy(result, 0, final_result, 0, total_lenth);
			mUartManager.write(DISABLE_BARCODE_SCAN);
			sleepThread(100);
			mCallback.onBarcodeReceiveResult(final_result);
		} catch (Exception e) {
			e.printStackTrace();
			mUartManager.write(DISABLE_BARCODE_SCAN);
			sleepThread(100);
			mCallback.onReceiveErro(BARCODE_ERRO_SCAN);
		}
	}

	/**
	 * 检测单片机供电供电是否正常
	 * @return 读取到的字节数
	 */
	public int readPowerOnControlReturn() {
		// Returns the number of bytes read, or 0 if the read threw; the bytes themselves are
		// discarded.
		byte[] buffer = new byte[10];
		int lenth = 0;
		try {
			lenth = mUartManager.read_mini(buffer);
		} catch (Exception e) {
			Log.d(TAG, "readPowerOnControlReturn Failed..");
		}
		return lenth;
	}
	
	/**
	 * 打开扫描器供电
	 */
	public void OpenBarcodeDevicePower(){
		// Same two power-on writes as in init, with the replies read and ignored.
		mUartManager.write(OPEN_BARCODE_DEVICE);
		sleepThread(30);
		getInstance().readPowerOnControlReturn();
		sleepThread(30);
		mUartManager.write(OPEN_BARCODE_DEVICE_2);
		sleepThread(30);
		getInstance().readPowerOnControlReturn();
	}
	
		
	/**
	 * 关闭扫描器供电
	 */
	public void CloseBarcodeDevicePower(){
		// Powers off in reverse order of power-on; no replies are read.
		mUartManager.write(CLOSE_BARCODE_DEVICE_2);
		sleepThread(30);
		mUartManager.write(CLOSE_BARCODE_DEVICE);
		sleepThread(30);
	}
		
	/**
	 * 获取单片机电池电量
	 * @return 电量值（buffer[11]为0时加1000），未读到数据返回-1，返回头不符返回-2
	 */
	public int getDeviceLevel(){

		// buffer[4] is compared through its "%02x" text because a Java byte is signed: 0x9B is
		// stored as -101, and Formatter prints it as "9b". buffer[9] is also signed, so readings
		// above 127 come back negative. For example, buffer[9] = 80 with buffer[11] = 0 returns
		// 1080.
		byte[] buffer = new byte[32];
		mUartManager.write(DEVICE_POWER_LEVEL);
		sleepThread(10);
		int length = mUartManager.read_mini(buffer);

		String mstring = String.format("%02x", buffer[4]);
		
		if ((12 == buffer[3]) && (mstring.equals("9b")) && (1 == buffer[5]) && (2 == buffer[6]))//检测返回头
		{
                        if (buffer[11] == 0)
                        {
				return buffer[9] + 1000;
			} 
			else 
			{
				return buffer[9];
			}
		} 
		else 
		{
			if (length == 0) 
			{
                                Log.e(TAG,"getDeviceLevel return -1");
				return -1;
			} 
			else 
			{
				return -2;
			}
		}
	}
	
	/**
	 * 为手机或者iPad充电模式开启
	 * @return 成功失败
	 */
	public Boolean DeviceChargePhone_On(){
		// True when any reply bytes were read; the content is not checked.
		byte[] buffer = new byte[10];
		mUartManager.write(ENABLE_VBUS);
		sleepThread(20);
		int length = mUartManager.read_mini(buffer); 
		if(length != 0)
			return true;
		else
			return false;
	}

	/**
	 * 为手机或者iPad充电模式关闭
	 * @return 成功失败
	 */
	public Boolean DeviceChargePhone_Off(){
		byte[] buffer = new byte[10];
		mUartManager.write(DISABLE_VBUS);
		sleepThread(20);
		int length = mUartManager.read_mini(buffer);
		if(length != 0)
			return true;
		else
			return false;
	}
	
	
	/**
	 * 初始化打印机状态
	 */
	
	public void init_printer() {		
		mUartManager.write(PRINTER_INIT);//打印机复位
	}

	
	/*
	 * 释放资源
	 */
	public void close() {

		// Does nothing when the port is not open, so a second close is harmless. It cancels the
		// timer, powers off printer and scanner, and pauses 200 ms before releasing the port.
		try {
			if(mUartManager != null){
				timer.cancel();
				//关闭打印机以及扫码供电
				mUartManager.write(PRINTER_POWER_OFF);
				CloseBarcodeDevicePower();//为扫描器关闭电源
				sleepThread(200);
				mUartManager.release();
				mUartManager = null;
			}		
		} catch (Exception e) {
			e.printStackTrace();
			mCallback.onReceiveResult(RESULT_ERRO_CLOSE);
		}
	}

	/**
	 * Sends the command in 1024-byte chunks. For 2500 bytes, count is 2 and the chunks are 0–1024,
	 * 1024–2048 and 2048–2500. For an exact multiple such as 2048, the last pass writes an empty
	 * array, and an empty command produces one empty write.
	 */
	private void write(byte[] command) throws IOException, NoPaperException {
		Log.d(TAG, " mUartManager.write(command);");
		byte[] buffer = null;

		int maxLenth = 1024;
		int count = command.length / maxLenth;
		for (int i = 0; i <= count; i++) {
			if (i < count) {
				buffer = Arrays
						.copyOfRange(command, i * maxLenth, (i + 1) * maxLenth);
			} else {
				buffer = Arrays.copyOfRange(command, i * maxLenth,
						command.length);
			}
			mUartManager.write(buffer);
		}
	}

	/**
	 * Appends the text plus a newline, creating the file if absent; an IOException is logged, not
	 * thrown.
	 */
	private void writeSdcard(String input) {
		File file = new File("sdcard/Download/printdata.txt");
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			BufferedWriter writer = new BufferedWriter(new FileWriter(file,
					true));
			writer.write(input + "\n");
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("printlog", "input = " + input, e);
		}

	}

	/**
	 * The text is encoded as GBK, and the wait grows by 50 ms for each full 32 bytes. For example,
	 * 70 bytes gives 200 + 50 * 2 = 300 ms. A newline print command follows the wait.
	 */
	public void writeLine(String line) throws IOException, NoPaperException {
		int lenth = line.getBytes("GBK").length;
		time = 200 + 50 * (lenth / 32); // 根据字符长度确定打印等待时间， 每行32个字符
		write(line.getBytes("GBK"));
		sleepThread(time);
		wrapPrint();
	}

	/**
	 * Same as writeLine without the trailing newline command; characters GBK cannot encode are
	 * replaced by getBytes.
	 */
	public void write(String line) throws IOException, NoPaperException {
		int lenth = line.getBytes("GBK").length;
		time = 200 + 50 * (lenth / 32); // 根据字符长度确定打印等待时间， 每行32个字符
		write(line.getBytes("GBK"));
		sleepThread(time);
	}

	/**
	 * Sends the same text before and after the image.
	 */
	public void print(String line, Bitmap bitmap) throws IOException,
			NoPaperException {
		write(line);
		printBitmap(bitmap);
		write(line);
	}

	public void write_en(String line) throws IOException, NoPaperException {
		write(line);
	}

	/**
	 * 走纸1行
	 */
	public void end1() throws IOException, NoPaperException {
		// Written directly, without the 1024-byte chunking.
		mUartManager.write(LINE_FEED); // 打印机走纸
	}

	/**
	 * 走纸6行
	 */
	public void end4() throws IOException, NoPaperException {
		mUartManager.write(LINE_FEED4);
	}

	/**
	 * 走纸8行
	 */
	public void end8() throws IOException, NoPaperException {
		mUartManager.write(LINE_FEED8);
	}

	/**
	 * 打印并换行
	 */
	private void wrapPrint() throws IOException, NoPaperException {
		mUartManager.write(WRAP_PRINT);
	}

	/**
	 * 居左
	 */
	public void alignLeft() {
		alignLeftMindRight = 0;
	}

	/**
	 * 居中
	 */
	public void alignCenter() {
		alignLeftMindRight = 1;
	}

	/**
	 * 居右
	 */
	public void alignRight() {
		alignLeftMindRight = 2;
	}

	// 居左0x1B 0x61 0x00
	// 居中0x1B 0x61 0x01
	// 居右0x1B 0x61 0x02
	private void alignHorizontal() {
		// Value 0 or any other value sends nothing; centering and right alignment send their
		// command and wait 50 ms.
		switch (alignLeftMindRight) {
		case 1:
			mUartManager.write(MIND);
			sleepThread(50);
			break;
		case 2:
			mUartManager.write(RIGHT);
			sleepThread(50);
			break;
		}
		alignLeftMindRight = 0;
	}

	/**
	 * 倍宽
	 */
	public void large() throws IOException, NoPaperException {
		mUartManager.write(LARGE);
	}

	/**
	 * Get byte data
	 * 
	 * @param array
	 * @return
	 */
	private static final byte[] getByteArray(int... array) {
		// Keeps the low 8 bits of each int, e.g. 0x9A becomes (byte) -102 and 300 becomes 44.
		byte[] bytes = new byte[array.length];
		for (int i = 0; i < array.length; i++) {
			bytes[i] = (byte) array[i];
		}
		return bytes;
	}

	/**
	 * Compares only as many bytes as were read with PRINTER_KEYS, so a read of 0 bytes returns
	 * true.
	 */
	public boolean checkPrinterkeys() {

		byte[] temp_keys = new byte[8];
		int lenth = 0;

		lenth = mUartManager.read_mini(temp_keys);
		for (int i = 0; i < lenth; i++) {
			if (temp_keys[i] != PRINTER_KEYS[i]) {
				Log.d(TAG, "checkPrinterkeys :temp_keys[i] != PRINTER_KEYS[i]");
				return false;
			}
		}
		return true;

	}

	/**
	 * 延迟处理
	 */
	Timer timer;

	/**
	 * Queues printBitmap on the timer thread after 500 ms only when isBusy reports busy or error;
	 * when the printer is ready, nothing is printed.
	 */
	private void schedule(final Bitmap bitmap) {
		if (getInstance().isBusy() != 0) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						printBitmap(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NoPaperException e) {
						e.printStackTrace();
					}
				}
			}, 500);
		}
	}

	/**
	 * 设置字符尺寸
	 * 
	 * @param size
	 *            倍数
	 */
	public void setTextSize(int size) {
		// Width and height bytes get the same value, cast to a byte.
		printer_font_size[2] = (byte)size;
		printer_font_size[3] = printer_font_size[2];
	}

	/**
	 * 设置字符间距和行距
	 * 
	 * @param char_distance
	 *            字符间距
	 * @param line_distance
	 *            行间距
	 */
	public void setTextDistance(int char_distance, int line_distance) {
		printer_char_distance = char_distance;
		printer_line_distance = line_distance;
	}

	/**
	 * 设置灰度值
	 * 
	 * @param value
	 *            灰度值
	 */
	public void setTextChroma(int value) {
		// Cast to a byte, so only the low 8 bits of value are sent.
		printer_chroma[3] = (byte)value;
	}

	/**
	 * 该用set方法设置灰度与字符尺寸 无效字符集不可用
	 * 
	 * @param mstring
	 */
	public void printText(String mstring) throws IOException,
			NoPaperException {
		// Every call resets the printer first and then resends alignment, chroma, size, spacing
		// and the text, so the settings live in this object's fields rather than in the printer.
		// The final 300 ms pause follows the wait already done in write(String).
		mUartManager.write(RESET_DEFAULT_PARAMETER);

		sleepThread(50);
		alignHorizontal();

		mUartManager.write(printer_chroma);
		sleepThread(50);

		if (printer_font_size[2] >= 2) {
			mUartManager.write(printer_font_size);
			sleepThread(50);
		}

		if (printer_char_distance >= 1) {
			write(getByteArray(0x1B, 0x20, printer_char_distance));
			sleepThread(50);
		}
		write(getByteArray(0x1B, 0x31, printer_line_distance));
		sleepThread(50);
		write(mstring);
		sleepThread(300);
		return;
	}

	public void printBitmap(Bitmap bitmap)
			throws IOException, NoPaperException {
		// Packs the image into 8-dot bands, one byte per column with the top pixel as the most
		// significant bit. Each band is sent as IMAGECMD plus the width as nL nH, then width data
		// bytes, then a newline print command. Line spacing is set to 0 before the bands. For 384
		// x 100, there are 4800 / 384 = 12 bands, and the last 4 rows are not sent.
		int[] sourceData = getBitmapData(bitmap);
		byte[] data = getByteArray(sourceData);

		mUartManager.write(RESET_DEFAULT_PARAMETER);

		sleepThread(50);
		alignHorizontal();

		mUartManager.write(printer_chroma);
		sleepThread(50);
		write(getByteArray(0x1B, 0x31, 0x0));
		sleepThread(50);

		int sendLen = bitmap.getWidth();

		// Built once, because every band has the same width.
		byte[] ImageCMD = getImageCmd(IMAGECMD, sendLen);
		for (int i = 0; i < data.length / sendLen; i++) {
			byte[] temp = Arrays.copyOfRange(data, i * sendLen, (i + 1)
					* sendLen);
			byte[] stemp = concat(temp, WRAP_PRINT);
			byte[] printData = concat(ImageCMD, stemp);

			Log.v("printlog", i + "  ," + "printData len = " + printData.length);
			write(printData);
		}
		sleepThread(500);
		return;

	}

	/**
	 * Same flow as printBitmap with 24-dot bands of 3 bytes per column. The width still gives nL
	 * nH, but each band carries width * 3 bytes. For 384 x 100, bands are 1152 bytes, 4800 / 1152
	 * = 4 bands cover 96 rows, and 4 rows are not sent.
	 */
	public void printBitmap24(Bitmap bitmap) throws IOException,
			NoPaperException {
		int[] sourceData = getBitmapData24(bitmap);
		byte[] data = getByteArray(sourceData);

		mUartManager.write(RESET_DEFAULT_PARAMETER);

		sleepThread(50);
		alignHorizontal();

		mUartManager.write(printer_chroma);
		sleepThread(50);
		write(getByteArray(0x1B, 0x31, 0x0));
		sleepThread(50);

		int sendLen = bitmap.getWidth() * 3;

		byte[] ImageCMD = getImageCmd(IMAGECMD24, sendLen / 3);
		for (int i = 0; i < data.length / sendLen; i++) {
			byte[] temp = Arrays.copyOfRange(data, i * sendLen, (i + 1)
					* sendLen);
			byte[] stemp = concat(temp, WRAP_PRINT);
			byte[] printData = concat(ImageCMD, stemp);
			write(printData);
		}
		sleepThread(500);
		return;

	}

	@SuppressWarnings("unused")
	private String bytesToHexString(byte[] src) {
		// Two uppercase hex digits per byte, each followed by a space, e.g. {0x0A, -1} gives "0A
		// FF "; null or empty input gives null.
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv).append(" ");
		}
		return stringBuilder.toString().toUpperCase();
	}

	private int[] getBitmapData(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Log.v("printlog", "width = " + width + " ,height = " + height);
		// 获取每个像素点的颜色值
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// 将像素颜色转换为打印机的点数
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] == WITER) {
				pixels[i] = 0;
			} else {
				pixels[i] = 1;
			}
		}

		return get8BitData(pixels, width, height);

	}

	/**
	 * 返回对应的十进制值
	 * 
	 * @param src
	 * @return
	 */
	private int binaryToDecimal(int[] src) {
		// Reads the array most significant bit first, e.g. {1,0,0,0,0,0,0,1} gives 129; the double
		// from Math.pow is narrowed back to int by +=.
		int result = 0;
		for (int i = 0; i < src.length; i++) {
			result += src[i] * Math.pow(2, src.length - i - 1);
		}
		return result;
	}

	/**
	 * The value for band i and column j goes to index i * width + j, built from rows i*8 to i*8+7
	 * of that column. Rows past the last full band stay unread, and their slots remain 0.
	 */
	private int[] get8BitData(int[] source, int width, int height) {
		int[] targData = new int[width * height / 8];
		Log.v("printlog", "width = " + width + " ,height/8 = " + height / 8);
		for (int i = 0; i < height / 8; i++) {
			for (int j = 0; j < width; j++) {
				int[] temp = new int[8];
				//将每8个浓缩成一个数据
				for (int k = 0; k < 8; k++) {
					temp[k] = source[(k + i * 8) * width + j]; //把每次的横坐标不变
				}
				targData[i * width + j] = binaryToDecimal(temp);
			}
		}
		return targData;
	}

	private int[] getBitmapData24(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Log.v("printlog", "width = " + width + " ,height = " + height);
		// 获取每个像素点的颜色值
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// 将像素颜色转换为打印机的点数
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] == WITER) {
				pixels[i] = 0;
			} else {
				pixels[i] = 1;
			}
		}
		return get24BitData(pixels, width, height);
	}

	/**
	 * Band i and column j fill three bytes at 3 * (i * width + j), where k = 0 holds the top 8
	 * rows of the 24.
	 */
	private int[] get24BitData(int[] source, int width, int height) {
		int[] target = new int[width * height / 8];
		for (int i = 0; i < height / 24; i++) {
			for (int j = 0; j < width; j++) {
				for (int k = 0; k < 3; k++) {
					int[] temp = new int[8];
					for (int m = 0; m < 8; m++) {
						temp[m] = source[(i * 24 + k * 8 + m) * width + j];
					}
					target[3 * (i * width + j) + k] = binaryToDecimal(temp);
				}
			}
		}
		return target;
	}

	/**
	 * 返回命令的图像数据字节数 nL nH
	 * 
	 * @param width
	 *            二进制的字节数
	 * @return
	 */
	private byte[] getImageCmd(byte[] CMD, int width) {
		// 根据打印机文档，图片长度=nL+nH*256，只截取最后两位就可以了
		String[] result = new String[2];
		// Left-pads the width to four hex digits and splits them into low and high bytes. For
		// example, 384 becomes "0180", giving nL = 0x80 and nH = 0x01, which are appended to CMD.
		// This holds for widths below 65536.
		String hex = Integer.toHexString(width).toUpperCase();
		StringBuffer sbuff = new StringBuffer();
		int olen = 4 - hex.length();
		for (int i = 0; i < olen; i++) {
			sbuff.append("0");
		}
		sbuff.append(hex);
		result[0] = sbuff.toString().substring(2, 4);
		result[1] = sbuff.toString().substring(0, 2);
		int end[] = new int[2];
		end[0] = Integer.parseInt(result[0], 16);
		end[1] = Integer.parseInt(result[1], 16);
		Log.v("printlog", "end[0] = " + end[0] + "end[1] = " + end[1]);
		return concat(CMD, getByteArray(end));
	}

	/**
	 * New array with first followed by second; neither input is modified.
	 */
	private static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * 缓存图片
	 * 
	 * @param bitmaps
	 * @throws IOException
	 * @throws NoPaperException
	 */
	public void setBitmapCache(Bitmap... bitmaps) throws IOException,
			NoPaperException {
		// Builds one command with the image count, then for each image its width / 8 and height /
		// 8 as two-byte little-endian pairs, followed by its column-ordered data. It is sent in
		// one chunked write. One 384 x 96 image gives 3 + 2 + 2 + 384 * 12 = 4615 bytes, sent as
		// four 1024-byte chunks and one of 519.
		byte[] CMD = getByteArray(0x1C, 0x71, bitmaps.length);
		for (int i = 0; i < bitmaps.length; i++) {
			byte[] data = getByteArray(getCacheData(bitmaps[i]));
			CMD = getImageCmd(CMD, bitmaps[i].getWidth() / 8);
			CMD = getImageCmd(CMD, bitmaps[i].getHeight() / 8);
			CMD = concat(CMD, data);
		}
		write(CMD);
	}

	/**
	 * 打印缓存图片
	 * 
	 * @param index
	 *            缓存图片序号
	 * @throws IOException
	 * @throws NoPaperException
	 */
	public void printCacheBitmap(int index) throws IOException,
			NoPaperException {

		mUartManager.write(RESET_DEFAULT_PARAMETER);

		sleepThread(50);
		alignHorizontal();

		mUartManager.write(printer_chroma);
		sleepThread(50);

		// The index is cast to a byte; chroma and alignment are sent before the print command, as
		// in the other prints.
		byte[] CMD = getByteArray(0x1C, 0x70, index, 0x30, 0x1C, 0x26);
		write(CMD);
	}

	/**
	 * Packs 8-row groups like get8BitData, but in column-major order. All groups of column j sit
	 * together at j * (height / 8) + i, so with height 96 each column takes 12 bytes and column 1
	 * starts at index 12.
	 */
	private int[] getCacheData(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Log.v(TAG, "width = " + width + " ,height = " + height);
		// 获取每个像素点的颜色值
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// 将像素颜色转换为打印机的点数
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] == WITER) {
				pixels[i] = 0;
			} else {
				pixels[i] = 1;
			}
		}
		// 压缩成8bit数据
		int[] target = new int[width * (height / 8)];
		for (int i = 0; i < height / 8; i++) {
			for (int j = 0; j < width; j++) {
				int[] temp = new int[8];
				//将每8个浓缩成一个数据
				for (int m = 0; m < 8; m++) {
					temp[m] = pixels[(i * 8 + m) * width + j];
				}
				target[j * (height / 8) + i] = binaryToDecimal(temp);
			}
		}
		return target;
	}

}
