/*
 * Pairs an Interatividade with its resized RectF box.
 */
package com.velverel.TNRMagazine;

import android.graphics.RectF;

class RectInteratividade {
	Interatividade interatividade;
	RectF resizedBox;
}
