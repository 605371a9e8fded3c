/*
 * Stand-in written for this project for the Bixolon printer SDK, which no package registry
 * serves. It holds only the members that DB/ExBixolonPrinter.java calls and answers through the
 * given Handler the way the device does (connected, print complete); it is not the SDK.
 */
package com.bixolon.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BixolonPrinter {

	static final int MESSAGE_STATE_CHANGE=1;
	static final int STATE_CONNECTED=2;
	static final int MESSAGE_PRINT_COMPLETE=8;
	static final int MESSAGE_USB_DEVICE_SET=10;

	Context context;
	Handler handler;
	/** Last text printed. */
	String text=null;

	public BixolonPrinter(Context context, Handler handler, Looper looper) {
		this.context=context;
		this.handler=handler;
	}

	public void disconnect() {
	}

	/**
	 * USB: reports the attached devices (msg 10); the caller then connects the first one. With no
	 * device attached it reports the connection itself.
	 */
	public void connect() {
		Set<UsbDevice> set=new HashSet<UsbDevice>();
		UsbManager um=(UsbManager)context.getSystemService(Context.USB_SERVICE);
		if (um!=null && um.getDeviceList()!=null) set.addAll(um.getDeviceList().values());
		handler.obtainMessage(MESSAGE_USB_DEVICE_SET, set).sendToTarget();
		if (set.isEmpty()) Connected();
	}

	public void connect(String address) {
		Connected();
	}

	public void connect(String host, int port, int timeout) {
		Connected();
	}

	public void connect(UsbDevice device) {
		Connected();
	}

	void Connected() {
		handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, 0).sendToTarget();
	}

	/**
	 * Only keeps the text and reports print complete at once; unlike the SDK, nothing reaches a
	 * printer.
	 */
	public void printText(String text, int alignment, int attribute, int size, boolean getResponse) {
		this.text=text;
		handler.obtainMessage(MESSAGE_PRINT_COMPLETE).sendToTarget();
	}

	public void lineFeed(int lines, boolean getResponse) {
	}

	public void cutPaper(boolean getResponse) {
	}
}
