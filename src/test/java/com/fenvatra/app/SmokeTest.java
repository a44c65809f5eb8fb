package com.fenvatra.app;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void runs() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("com.fenvatra.app", a.getPackageName());
        assertNotNull(a.getFlutterEngine());
    }
}
