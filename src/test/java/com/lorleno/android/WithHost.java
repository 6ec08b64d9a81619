package com.lorleno.android;

import com.lorleno.cloud.Cloud;
import com.lorleno.device.Phone;

import org.junit.After;
import org.junit.Before;

/** Tests that run the app against the cloud and host stand-ins, each from a fresh start. */
public abstract class WithHost {
    protected Cloud cloud;

    @Before public void startTheStandIns() throws Exception {
        cloud = Servers.cloud();
        cloud.host.events.clear();
    }

    @After public void endTheApp() throws Exception {
        Phone.shutdown();
        Phone.run(300);
    }

    /** Whether the host printed a line holding the text since the test began. */
    protected boolean hostSaw(String text) {
        return cloud.host.events.stream().anyMatch(event -> event.contains(text));
    }
}
