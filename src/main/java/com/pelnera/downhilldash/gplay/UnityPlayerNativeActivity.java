package com.pelnera.downhilldash.gplay;

import android.content.Intent;
import android.os.Bundle;

import com.pelnera.facebook.FacebookManager;
import com.pelnera.gaia.NativeHandler;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity: it starts Gaia and hands activity results on to Facebook.
 */
public class UnityPlayerNativeActivity extends UnityPlayerActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NativeHandler.initInstance(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		FacebookManager.onActivityResult(requestCode, resultCode, data);
	}
}
