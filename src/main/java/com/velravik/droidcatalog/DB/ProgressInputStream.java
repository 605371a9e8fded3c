/*
 * Wraps an InputStream and reports reading progress as a whole percentage of max to an IProgress
 * callback. The count starts at ini_pos. Both read overrides forward to the wrapped stream and
 * pass their return value to the counter, which ignores end of stream (-1) and zero. The callback
 * runs only when the percentage changes.
 */
package com.velravik.droidcatalog.DB;

import android.content.Context;

import com.velravik.droidcatalog.LIB;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {

	long last_por=-1,max=0,pos=0;
	InputStream inputStream;
	LIB.IProgress handler;
	boolean closed;
	Context context=null;
	
	public ProgressInputStream(InputStream inputStream,Context context,long ini_pos,long max,LIB.IProgress handler) {
		super();
		this.inputStream = inputStream;
		this.handler=handler;
		this.last_por=-1;	this.max=max;	this.pos=ini_pos;
		this.context=context;
		closed = false;
	}

	@Override
	public int read() throws IOException {
		int ret = inputStream.read();
		incrementCounterAndUpdateDisplay(ret);
		return ret;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int ret = inputStream.read(buffer, byteOffset, byteCount);
		incrementCounterAndUpdateDisplay(ret);
		return ret;
	}

	@Override
	public void close() throws IOException {
		super.close();
		// The wrapped stream is closed here, and a second close throws.
		if(closed) throw new IOException("already closed");
		closed = true;
		inputStream.close();
	}
	
	/**
	 * For example, with max 2000 and pos 0, a 500-byte read gives 25 and reports 25. A further 10
	 * bytes still gives 25, so nothing is reported. last_por starts at -1, so the first counted
	 * read always reports.
	 */
	void incrementCounterAndUpdateDisplay(int param) {
		if (param>0 && handler!=null)
		{
			pos+=param;
			int por=(int)(pos*100/max);
			if (por!=last_por)
			{
				last_por=por;
				handler.onProgress(context,por);
			}
		}
	}
}
