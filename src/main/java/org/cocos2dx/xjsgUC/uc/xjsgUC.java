/*
 * Android activity that hosts the Cocos2d-x game, with its native library loaded when the class is
 * initialized. onCreate publishes the activity through instance and STATIC_REF and registers it
 * with UCGameSdk. It then builds the VersionManager that receives update notices and passes the
 * device ID and sub-channel 0 to FenleroCommen. onDestroy exits the SDK before the superclass
 * teardown runs.
 */
package org.cocos2dx.xjsgUC.uc;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import cn.uc.gamesdk.jni.UCGameSdk;

import org.fenlero.commen.FenleroCommen;
import org.fenlero.commen.VersionManager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class xjsgUC extends Cocos2dxActivity {	
	static {
		System.loadLibrary("game");
	}
	
	public static xjsgUC instance = null;
	Cocos2dxGLSurfaceView mGLView;
	public static Context STATIC_REF = null;
	
	public static xjsgUC getInstance() {
		if (null == instance) {
			instance = new xjsgUC();	
		}
		return instance;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        STATIC_REF = this;
        instance = this;
        UCGameSdk.setCurrentActivity(this);
        // Creating VersionManager here installs the static handler that VersionUpdate posts to, so
        // no update notice can be sent before this runs.
        VersionManager.actInstance = new VersionManager(this);
        UCGameSdk.setOrientation(1);
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        FenleroCommen.SetIMEIDevice(tm.getDeviceId());
        FenleroCommen.SetSubChannel(0);
    }
    
    public static Context getContext()
	{
		return STATIC_REF;
	}
        
    protected void onDestroy() {
    	System.out.println("============onDestroy=============");
    	UCGameSdk.exitSDK();
    	super.onDestroy();
        
    }

}
