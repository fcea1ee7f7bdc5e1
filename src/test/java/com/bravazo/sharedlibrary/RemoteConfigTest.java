package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteConfigTest {

    @Test
    public void fallsBackOnDefaultsFromXml() {
        SharedConstants.APPLICATION_CONTEXT = RuntimeEnvironment.getApplication();
        RemoteConfig.remoteConfig().setDefaultsAsync(R.xml.remote_config_defaults);
        Task<Boolean> fetch = RemoteConfig.remoteConfig().fetchAndActivate();
        assertTrue(fetch.isComplete());
        assertFalse(fetch.getResult());

        assertEquals(6000, RemoteConfig.number("max_album_size"));
        assertTrue(RemoteConfig.number("trial_days") > 0);
        assertTrue(RemoteConfig.bool("natural_sort"));
        assertFalse(RemoteConfig.bool("log_sort_violations"));
        assertFalse(RemoteConfig.bool("no_such_key"));
        assertEquals(0, RemoteConfig.number("no_such_key"));
        assertEquals("", RemoteConfig.string("no_such_key"));
        assertNull(RemoteConfig.startupMessage());
    }
}
