package com.polites.android;

import android.app.Activity;
import android.os.Bundle;

/** The example: shows the image file whose path the Intent carries as "path". */
public class ExampleActivity extends Activity {
	GestureImageByFile mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImage = new GestureImageByFile(this);
		setContentView(mImage);
		mImage.setImagePath(getIntent().getStringExtra("path"));
	}
}
