/*
 * Decodes edition tile images on a background thread into a map shared with the caller, keyed by
 * tile name. Names queued through addTile are taken newest first. After each decode, onInvalidate
 * fires, and onFinished fires when the queue is empty. setRodando(true) must be called before
 * start, otherwise run exits at once.
 */
package com.velverel.TNRMagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Stack;

public class TilesWorker extends Thread {

	public Callbacks callbacks;
	private String path_bitmaps;
	private boolean rodando=false;
	private Stack<String> pilhaTiles = new Stack<String>();
	private HashMap<String, Bitmap> tileBitmaps;
	
	public TilesWorker(Context context, Edicao e, HashMap<String, Bitmap> bitmaps)
	{		
		tileBitmaps = bitmaps;
		path_bitmaps = e.pathDirectory(context)+"/";
	}
	
	public void cancelThread()
	{
		pilhaTiles.clear();
	}
	
	public synchronized void setRodando(boolean r)
	{
		rodando = r;
	}
	
	public synchronized void addTile(String tilename)
	{
		// A name already queued is not pushed again, so it keeps its place in the stack.
		if(!pilhaTiles.contains(tilename)) pilhaTiles.push(tilename);
	}
	
	@Override
	public void run() {												
		while(rodando)
		{
			try {									
				String tilename = pilhaTiles.pop();
				// The file name is the tile name reversed plus ".jpg", so "abc" loads "cba.jpg"
				// from the edition directory.
				String _tilename = new StringBuffer(tilename).reverse().toString() + ".jpg";
				Bitmap bm = RobustBitmap.decodeBitmap(path_bitmaps +_tilename, 1);
				// The put and the empty check run under the map's lock, which other code can also
				// hold while reading tiles.
				synchronized (tileBitmaps){
					tileBitmaps.put(tilename, bm);
					if(pilhaTiles.size() == 0 && callbacks != null)
					{
						callbacks.onFinished();
					}
				}
				if(callbacks != null) callbacks.onInvalidate();				
			} catch (EmptyStackException e) {
				// An empty stack waits on this object's monitor until notified, unless a tile came in
				// meanwhile. An interrupt ends the loop.
				synchronized (this) {
					try {
						if (pilhaTiles.isEmpty()) this.wait();
					} catch (InterruptedException e1) {
						Log.i("velverel", "thread interrompida");
						break;
					}
				}
			}
		}
	}

}
