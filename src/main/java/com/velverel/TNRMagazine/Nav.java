/*
 * Pairs a position with whether it applies to landscape orientation.
 */
package com.velverel.TNRMagazine;

class Nav {
	
	public int pos;
	public boolean is_landscape;
	
	public Nav(int p, boolean l) {
		pos = p;
		is_landscape = l;
	}

}
