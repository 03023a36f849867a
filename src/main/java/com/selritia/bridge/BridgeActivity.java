/*
 * Reads up to five string extras from the starting intent and joins the non-empty ones into one
 * comma-separated "name=value" string. It starts this package's AppEntry activity with that string
 * as the intent data, then closes itself.
 */
package com.selritia.bridge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class BridgeActivity extends Activity {
	private final static String TAG="Bridge";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"桥梁打开了");
		// The layout is found by name at run time rather than through R; getIdentifier returns 0
		// when no layout has that name.
		int layoutId=this.getResources().getIdentifier("birge_main", "layout", this.getPackageName());
		setContentView(layoutId);
	
		String username=this.getIntent().getStringExtra("username");
		String encodePassword=this.getIntent().getStringExtra("encodePassword");
		String salt=this.getIntent().getStringExtra("salt");
		String key=this.getIntent().getStringExtra("key");
		String platformKey=this.getIntent().getStringExtra("platformKey");
		
		String query="";
		// Only username opens the string without a comma. Each later field appends ",name=value",
		// so username "a" plus salt "s" gives "username=a,salt=s".
		if(getEnabled(username)){
			query="username="+username;
		}
		if(getEnabled(encodePassword)){
			query+=",encodePassword="+encodePassword;
		}
		if(getEnabled(salt)){
			query+=",salt="+salt;
		}
		if(getEnabled(key)){
			query+=",key="+key;
		}
		if(getEnabled(platformKey)){
			query+=",platformKey="+platformKey;
		}
		
		Log.d(TAG, getPackageName());
		//以拼好的参数启动本包的AppEntry
		Intent intent=new Intent();
		intent.setData(Uri.parse(query));
		// The flag starts the activity in a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName cmp=new ComponentName(this.getPackageName(), this.getPackageName()+".AppEntry");
		intent.setComponent(cmp);
		startActivity(intent);
		// Finishing right away means the bridge leaves no screen of its own on the back stack.
		this.finish();
	}
	
	/**
	 * True only for a non-null, non-empty string.
	 */
	private boolean getEnabled(String param)
	{
		if(param==null)
			return false;
		else if(param.length()==0)
			return false;
		else
			return true;
	
	}

}
