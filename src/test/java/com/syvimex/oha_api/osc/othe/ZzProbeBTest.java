package com.syvimex.oha_api.osc.othe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// TEMPORARY probe (cloudfix): default sandbox, calling every stand-in native method.
@RunWith(RobolectricTestRunner.class)
public class ZzProbeBTest {
    @Test
    public void nativesLink() throws Exception {
        ZzProbeATest.all();
    }
}
