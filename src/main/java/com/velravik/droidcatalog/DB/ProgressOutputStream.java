/*
 * Wraps an output stream, or a file that is opened later, and reports the share written so far as
 * a whole percent through LIB.IProgress. Each write goes to the wrapped stream first, then adds
 * its byte count to pos. With the File constructor, open() must be called before any write,
 * because outputStream stays null until then.
 */
package com.velravik.droidcatalog.DB;

import android.content.Context;

import com.velravik.droidcatalog.LIB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {

	/**
	 * pos starts at ini_pos, so a resumed transfer counts the bytes already held. A last_por of -1
	 * makes the first computed percent always get reported.
	 */
	long last_por=-1,max=0,pos=0;
	OutputStream outputStream=null;
	File file=null;
	LIB.IProgress handler;
	boolean closed;
	Context context=null;
	
	public ProgressOutputStream(OutputStream outputStream,Context context,long ini_pos,long max,LIB.IProgress handler) {
		super();
		this.outputStream = outputStream;
		this.handler=handler;
		this.last_por=-1;	this.max=max;	this.pos=ini_pos;
		this.context=context;
		closed = false;
	}

	/**
	 * The file is opened only by open(), so a 304 reply leaves the cached file as it is.
	 */
	public ProgressOutputStream(File file,Context context,long ini_pos,long max,LIB.IProgress handler) {
		this((OutputStream)null,context,ini_pos,max,handler);
		this.file=file;
	}

	public boolean open() {
		if (file==null) return true;
		try
		{
			outputStream=new FileOutputStream(file);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	public void SetMaxIfNull(long len) {
		if (max<=0) max=len;
	}

	@Override
	public void write(int b) throws IOException {
		outputStream.write(b);
		incrementCounterAndUpdateDisplay(1);
	}
	
	@Override
	public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		outputStream.write(buffer, byteOffset, byteCount);
		incrementCounterAndUpdateDisplay(byteCount);
	}

	@Override
	public void close() throws IOException {
		// Calls after the first do nothing, and a file that was never opened is left untouched.
		if (closed || outputStream==null) return;
		closed = true;
		outputStream.flush();
		outputStream.close();
	}
	
	void incrementCounterAndUpdateDisplay(int param) {
		if (param>0 && handler!=null)
		{
			pos+=param;
			// Without a known size (0 or -1) no percent is reported.
			if (max<=0) return;
			// A report is sent only when the integer percent changes: with max 2048, pos 512 gives
			// 25, and the next report comes at 26.
			int por=(int)(pos*100/max);
			if (por!=last_por)
			{
				last_por=por;
				handler.onProgress(context,por);
			}
		}
	}
}
