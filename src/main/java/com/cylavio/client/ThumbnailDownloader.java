/*
 * Fetches one board's thumbnail over HTTP and stores it in the app's private files as
 * "<board_id>.thumbnail.png", next to "<board_id>.ts" holding the timestamp given to
 * setModifyTimestamp. That timestamp must be set before download, since it is written together
 * with the image; getModifyTimestamp reads it back later. Once both files are written, the
 * listener receives the image's absolute path.
 */
package com.cylavio.client;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class ThumbnailDownloader { 
  OnThumbnailDownloadedListener mListener;
  /**
   * Written to the .ts file only when a download writes the image; 0 until set.
   */
  int modify_ts;
  WeakReference<Context> refcxt;
  interface OnThumbnailDownloadedListener{
	  void onDownloaded(Context cxt,String filePath,long board_id);
  }
  
  long board_id;
  public ThumbnailDownloader(Context cxt,long board_id){
	  refcxt = new WeakReference<Context>(cxt);
	  this.board_id=board_id;
  }
  public void setModifyTimestamp(int ts){
	  modify_ts=ts;
  }
  
	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException{
		   byte[] buffer = new byte[1024]; // Adjust if you want
		   int bytesRead;
		   while ((bytesRead = input.read(buffer)) != -1)
		   {
		       output.write(buffer, 0, bytesRead);
		   }
		}
  
  public void download(OnThumbnailDownloadedListener listener){
	 mListener= listener;
	 HTTP.request(
	    		String.format("controller=board&action=get_thumbnail&board_id=%d",board_id)
	    		,new HTTP.OnConnectedListener(){
				@Override
				public void processStream(InputStream in) {
					Context cxt= refcxt.get();
					// Nothing to save for once the screen is gone.
					if (cxt == null)
						return;
					
					//書き込み先のアプリケーション領域
					
					try {
						FileOutputStream out=null;
						FileOutputStream outts=null;
						// The first byte is read ahead to tell an error reply, 0xff, from image
						// data; it is written back below as the image's first byte.
						int first=in.read();
						if (first==0xff){
							// error
							return;
						}
						// For board 42 the files are "42.thumbnail.png" and "42.ts"; MODE_PRIVATE
						// replaces any earlier copy.
						out= cxt.openFileOutput(String.format("%d.thumbnail.png", board_id), Context.MODE_PRIVATE);
						outts= cxt.openFileOutput(String.format("%d.ts", board_id), Context.MODE_PRIVATE);

						if (out!=null){
							out.write(first);
							copyStream(in,out);
							out.close();
							DataOutputStream doutts= new DataOutputStream(outts);
							doutts.writeInt(modify_ts);
							doutts.close();
							outts.close();
						}
						String filePath = cxt.getFilesDir().getAbsolutePath() + File.separator
								+ String.format("%d.thumbnail.png", board_id);
						if (mListener != null) {
							mListener.onDownloaded(cxt, filePath, board_id);
						}
						

					} catch (FileNotFoundException e) {
						
						e.printStackTrace();
					} catch (IOException e) {
						
						e.printStackTrace();
					}
					
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	    });
  }
  
  /**
   * Returns 0 when the context is gone, no .ts file exists, or reading fails; otherwise the int
   * stored by the last completed download.
   */
  int getModifyTimestamp(){
	  if (refcxt.get()!=null){
			try {
				String filename=String.format("%d.ts", board_id);
				String fullpath= refcxt.get().getFilesDir().getAbsolutePath() 
						+ File.separator + filename;
				
				File tsFile= new File(fullpath);
				if (!tsFile.exists()){
					return 0;
				}
				FileInputStream fts= refcxt.get().openFileInput(filename);
				DataInputStream dts= new DataInputStream(fts);
				try {
					return dts.readInt();
				} finally {
					fts.close();
				}
			} catch (FileNotFoundException e) {
				
			} catch (IOException e) {
				e.printStackTrace();
			}
	  }
	  return 0;
  }
}
