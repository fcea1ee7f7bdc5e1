package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IAPTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SharedConstants.APPLICATION_CONTEXT = context;
        RemoteConfig.remoteConfig().setDefaultsAsync(R.xml.remote_config_defaults);
    }

    private void endTrial() {
        long start = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RemoteConfig.number("trial_days")) - 60000;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("first_seen_time", start).commit();
    }

    @Test
    public void freshInstallIsEntitledWhileTrialLasts() {
        IAP.init(context, null, false);
        assertTrue(IAP.isTrial(context));
        assertTrue(IAP.isEntitled(context));
        assertTrue(IAP.trialRemaining(context) > TimeUnit.DAYS.toMillis(RemoteConfig.number("trial_days") - 1));
    }

    @Test
    public void notEntitledAfterTrialDaysEvenWithPaidFlag() {
        endTrial();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IAP.ENTITLEMENT_STANDARD, true).commit();
        assertFalse(IAP.isTrial(context));
        assertFalse(IAP.isEntitled(context));
        assertEquals(0, IAP.trialRemaining(context));
    }

    @Test
    public void recordedPurchaseEntitlesAfterTrial() {
        endTrial();
        IAP.recordPurchase(context, IAP.PRODUCT_LIFETIME);
        assertTrue(IAP.isEntitled(context));
        assertFalse(IAP.isTrial(context));
        assertTrue(IAP.isLifetime(context));
        assertFalse(IAP.isSubscription(context));
    }

    @Test
    public void everyFifthSlideshowShowsPurchaseScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 5; i++) {
            assertFalse(IAP.canShowOnSlideshow(activity));
            IAP.incrementSlideshow(activity);
        }
        assertTrue(IAP.canShowOnSlideshow(activity));
        IAP.showOnSlideshow(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(IAP.canShowOnSlideshow(activity));
    }
}
