package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;

public class MileageCount extends Activity {
}
