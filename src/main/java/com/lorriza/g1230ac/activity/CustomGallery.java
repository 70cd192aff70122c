/*
 * Holds a path, a selection flag, an order and a first-item flag for one gallery entry.
 */
package com.lorriza.g1230ac.activity;

class CustomGallery 
{
	public String sdcardPath;
	public boolean isSelected = false;
	public int order;
	public boolean isFirst = false;
}
