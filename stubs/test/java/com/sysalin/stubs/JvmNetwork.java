// Stand-in for the device's name lookup on an Android network: Robolectric's Network has none on
// this JVM (InetAddress.getAllByNameOnNet is missing), so connections opened through a Network
// resolve their host through the JVM's InetAddress instead. Registered for every run in
// robolectric.properties.
package com.sysalin.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class JvmNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
