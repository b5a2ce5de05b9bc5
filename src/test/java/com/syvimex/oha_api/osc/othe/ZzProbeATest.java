package com.syvimex.oha_api.osc.othe;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.syvimex.OHA.WebCtrl.AliyunUiOssCtrl;
import com.syvimex.oha_api.utility.DroidShellCtrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

// TEMPORARY probe (cloudfix): a sandbox of its own, calling every stand-in native method.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"org.example.probe"})
public class ZzProbeATest {
    static String call(Class<?> c, Object o, String m) throws Exception {
        Method x = c.getDeclaredMethod(m);
        x.setAccessible(true);
        return (String) x.invoke(o);
    }

    static void all() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("PROBE loader " + ZzProbeATest.class.getClassLoader());
        DroidShellCtrl.loadLib(app, "tens");
        DroidShellCtrl.loadLib(app, "SecurityAPI");
        DroidShellCtrl.loadLib(app, "SecurityAPI");
        assertEquals("placeholder-key-id", call(ohaAliyunOssCtrlNew.class, null, "getKeyId"));
        assertEquals("placeholderaccount", call(ohaAzureCtrl.class, null, "getAccName"));
        AliyunUiOssCtrl ui = new AliyunUiOssCtrl(app);
        new AliyunUiOssCtrl(app);
        assertEquals("placeholder-secret", call(AliyunUiOssCtrl.class, ui, "getSecretId"));
    }

    @Test
    public void nativesLink() throws Exception {
        all();
    }
}
