/*
 * Runs under Robolectric and calls each static helper of zzj$$ExternalSyntheticApiModelOutline0
 * once, checking the platform objects they return.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.media.MediaCodec;
import android.media.metrics.TrackChangeEvent;

import dalvik.system.DelegateLastClassLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first commit's API-level helper builds its platform objects. */
@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest {

    @Test
    public void helpersBuildTheirPlatformObjects() {
        // The pattern returned for (1, 9) must report 1 encrypt block and 9 skip blocks.
        MediaCodec.CryptoInfo.Pattern pattern = zzj$$ExternalSyntheticApiModelOutline0.m(1, 9);
        assertEquals(1, pattern.getEncryptBlocks());
        assertEquals(9, pattern.getSkipBlocks());

        ClassLoader parent = getClass().getClassLoader();
        // The loader must keep the test's own class loader as its parent.
        DelegateLastClassLoader loader = zzj$$ExternalSyntheticApiModelOutline0.m("", parent);
        assertSame(parent, loader.getParent());

        // The three builders must build non-null objects once their fields are set, and the track
        // change event must keep the video track type.
        assertNotNull(zzj$$ExternalSyntheticApiModelOutline0.m().setNetworkType(2).build());
        assertNotNull(zzj$$ExternalSyntheticApiModelOutline0.m_2().setException(new IllegalStateException()).setErrorCode(3).build());
        assertNotNull(zzj$$ExternalSyntheticApiModelOutline0.m_3().setState(2).build());
        TrackChangeEvent event = zzj$$ExternalSyntheticApiModelOutline0.m(TrackChangeEvent.TRACK_TYPE_VIDEO).build();
        assertEquals(TrackChangeEvent.TRACK_TYPE_VIDEO, event.getTrackType());
        // These two helpers pass as long as they return without throwing.
        zzj$$ExternalSyntheticApiModelOutline0.m_4();
        zzj$$ExternalSyntheticApiModelOutline0.m$1();
    }
}
