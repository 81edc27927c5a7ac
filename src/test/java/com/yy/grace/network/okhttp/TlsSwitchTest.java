/*
 * Checks that the global TLS 1.3 switch controls the Conscrypt provider: when the switch is on as
 * OkhttpStack first loads, Conscrypt goes first in the provider list, and a call made after the
 * switch is turned off leaves it removed.
 */
package com.yy.grace.network.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yy.grace.Grace;
import com.yy.grace.GraceTestBase;

import java.security.Security;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Its own sandbox (the extra instrumented package), so OkhttpStack loads here for the first time. */
@Config(instrumentedPackages = "com.yy.grace.network.okhttp")
public class TlsSwitchTest extends GraceTestBase {

    @Test
    public void tlsV13SwitchPlacesOrRemovesConscrypt() throws Exception {
        // Removing it first shows that the class load is what installs it.
        Security.removeProvider("Conscrypt");
        Grace.getGlobalConfig().setEnableTlsV1_3(true);
        // Class.forName runs the static initializer of OkhttpStack.
        Class.forName(OkhttpStack.class.getName());
        assertEquals("Conscrypt", Security.getProviders()[0].getName());

        Grace.getGlobalConfig().setEnableTlsV1_3(false);
        server.enqueue(new MockResponse().setBody("ok"));
        assertEquals("ok", grace.newCall(this.<String>to("/").build()).execute());
        assertNull(Security.getProvider("Conscrypt"));
    }
}
