/*
 * Image view that remembers whether a background drawable is set and which data index it was last
 * given. setThumbnailImage sets the background from a drawable, or clears it when null, and
 * updates the flag; both values are read back through the getters.
 */
package com.lorriza.g1230ac.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ThumbnailView extends ImageView {

	private boolean bSetImage = false;
	private int dataIndex = 0;
	
	public ThumbnailView(Context context) {
		super(context);
		this.bSetImage = false;
	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.bSetImage = false;
	}

	public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.bSetImage = false;
	}
	
	public void setThumbnailImage(int dataIndex, Drawable draw){
		this.dataIndex = dataIndex;
		
		if(draw == null){
			// Resource ID 0 removes any background.
			this.setBackgroundResource(0);
			this.bSetImage = false;
		}
		else{
			this.setBackgroundDrawable(draw);
			this.bSetImage = true;
		}
	}
	
	public boolean getSetImage(){
		return this.bSetImage;
	}

	public int getDataIndex(){
		return this.dataIndex;
	}
}
