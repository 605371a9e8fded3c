/*
 * Parses a packed buffer of image frames: three fixed header bytes, a frame count byte, then for
 * each frame a four-byte little-endian length followed by that many bytes. Create checks and
 * copies the frames into _ft, and getCount, GetBuffer and GetImage then index them; bytes after
 * the last frame are ignored.
 */
package com.velravik.droidcatalog.DB;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

public class C360
{
	byte[][] _ft=null;
	static byte B0=0x33;
	static byte B1=0x36;
	static byte B2=0x30;
	
	C360() {}
	
	public int getCount() {return (_ft.length);}
	
	public byte[] GetBuffer(int pos) {if (pos<0 || pos>=getCount()) return(null); return(_ft[pos]);}
	
    // Devolver imagen 
	public Bitmap GetImage(int pos)
	{
		byte[] fbuff=GetBuffer(pos);
		if (fbuff==null) return(null);
		return BitmapFactory.decodeByteArray(fbuff, 0, fbuff.length);
	}
	
	public static C360 Create(byte[] buff)
	{
		int blen=buff.length;
		if (blen<10) return(null);

		// Cabecera
		if (buff[0]!=B0 || buff[1]!=B1 || buff[2]!=B2) return(null); 

		// Numero de frames
		int frame_siz=0, ix=4;
		// The count byte is read unsigned: 1 to 255 frames.
		int entries=buff[3] & 0xFF, e1;
		List<byte[]> frames=new ArrayList<byte[]>();
		// Each pass first requires the four length bytes to fit, then requires frame_siz to fit in
		// what remains; with blen 20 and ix 8 after the length, at most 12 bytes are allowed.
		for (e1=0; e1<entries; e1++)
		{
			// Siguiente compacto
			if (ix<0 || ix>blen-4) return(null);
			frame_siz=byteArrayToInt(buff,ix);

			ix+=4;
			if (frame_siz<0 || frame_siz>blen-ix) return(null);
			byte[] fbuff=new byte[frame_siz];
			System.arraycopy(buff, ix, fbuff, 0, frame_siz);
			ix+=frame_siz;
			
			// Añadir a la lista
			frames.add(fbuff);
		}
		
		int count=frames.size();
		if (count==0) return(null);

		// Datos empaquetados
		C360 fp=new C360();
		fp._ft=new byte[count][];
		for (e1=0; e1<count; e1++) fp._ft[e1]=frames.get(e1);
		
		return(fp);
	}
	
	static final int byteArrayToInt(byte[] b, int index)
	{
		// Little-endian order: bytes 0x10, 0x01, 0, 0 give 0x0110, which is 272.
		return (b[index+3] & 0xFF) << 24 |
		       (b[index+2] & 0xFF & 0xFF) << 16 |
		       (b[index+1] & 0xFF & 0xFF) << 8 |
		       (b[index] & 0xFF & 0xFF);
	}
	
}
