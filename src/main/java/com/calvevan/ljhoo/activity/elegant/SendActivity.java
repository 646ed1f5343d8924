/*
 * Screen activity that only runs the base activity's creation step and sets no layout or behaviour
 * of its own.
 */
package com.calvevan.ljhoo.activity.elegant;

import android.os.Bundle;

import com.calvevan.ljhoo.common.AbstractActivity;

public class SendActivity extends AbstractActivity {
      
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}

}
