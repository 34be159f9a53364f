package com.milera.scanexam;

import com.milera.iasnative.IasPlugin;
import com.milera.plugins.photoview.PhotoViewPlugin;
import com.milera.plugins.update.HotUpdatePlugin;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Test
    public void hostCreatesThePluginsFromConfigXml() throws Exception {
        Start.Host host = new Start.Host(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(host.plugin("IasPlugin") instanceof IasPlugin);
        assertTrue(host.plugin("PhotoViewPlugin") instanceof PhotoViewPlugin);
        assertTrue(host.plugin("HotUpdatePlugin") instanceof HotUpdatePlugin);
        assertTrue(host.exec("IasPlugin", "check", new JSONArray()));
        assertFalse(host.exec("IasPlugin", "nothing", new JSONArray()));
    }
}
