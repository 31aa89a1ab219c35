package com.calranor.OnyxEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class OnyxActivityTest {

    private ActivityController<OnyxActivity> controller;
    private OnyxActivity activity;

    @Before
    public void setUp() {
        EngineLog.clear();
        controller = Robolectric.buildActivity(OnyxActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void onCreateSetsTheStaticsAndFindsNoIdsModule() {
        assertSame(activity, OnyxActivity.getActivity());
        assertSame(activity, OnyxActivity.getOnyxActivity());
        assertSame(activity.getApplicationContext(), OnyxActivity.getAppContext());
        assertNotNull(OnyxActivity.getRootView());
        assertEquals("msdk_branch", activity.getChannelID());
        assertEquals("invalid", activity.getIdsUserId());
    }
}
