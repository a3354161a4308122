/*
 * Launches the xjsgUC activity under Robolectric and checks what it writes into shared static
 * state: the activity and orientation 1 in UCGameSdk, an instance in VersionManager, the telephony
 * device id and sub-channel 0 in FenleroCommen, plus the static accessors and the exit call on
 * destroy.
 */
package org.cocos2dx.xjsgUC.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.uc.gamesdk.jni.UCGameSdk;

import org.fenlero.commen.FenleroCommen;
import org.fenlero.commen.VersionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class xjsgUCTest {

    /**
     * The device id is set on the shadow TelephonyManager before setup() creates the activity,
     * because the launch test expects launch to copy it into FenleroCommen.
     */
    private ActivityController<xjsgUC> launch() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        return Robolectric.buildActivity(xjsgUC.class).setup();
    }

    @Test
    public void launchHandsTheGameToTheSdkAndCommen() {
        // Seeds values unlike the expected ones, so the assertions below can only pass if this
        // launch wrote them and not an earlier test.
        UCGameSdk.orientation = 0;
        VersionManager.actInstance = null;
        FenleroCommen.mSubChannel = 7;
        xjsgUC activity = launch().get();
        assertSame(activity, UCGameSdk.currentActivity);
        assertEquals(1, UCGameSdk.orientation);
        assertNotNull(VersionManager.actInstance);
        assertEquals("860000000000001", FenleroCommen.mIMEIDevice);
        assertEquals(0, FenleroCommen.mSubChannel);
    }

    @Test
    public void staticCodeReachesTheRunningActivity() {
        xjsgUC activity = launch().get();
        assertSame(activity, xjsgUC.getContext());
        assertSame(activity, xjsgUC.getInstance());
    }

    @Test
    public void closingTheGameExitsTheSdk() {
        ActivityController<xjsgUC> game = launch();
        game.destroy();
        assertTrue(UCGameSdk.exited);
    }
}
