/* Stand-in for the Baidu panorama SDK (a street-view renderer that is not to be had here): shows the position it is set to. */
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PanoramaView extends TextView {
	public PanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPanorama(double longitude, double latitude) {
		setText(latitude + "," + longitude);
	}
}
