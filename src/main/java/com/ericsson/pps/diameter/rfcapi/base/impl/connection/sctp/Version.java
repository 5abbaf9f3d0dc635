/*
 * Reads two version strings once from a text file on the system class path: the first line becomes
 * the package version and the second the SCTP version.
 */
package com.ericsson.pps.diameter.rfcapi.base.impl.connection.sctp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public abstract class Version {
    private static String mySctpVersion = null;
    private static String myCSDKPackageVersion = null;

    public static String getCSDKPackageVersion() {
        if (myCSDKPackageVersion == null)
            loadVersionInfo();
        return myCSDKPackageVersion;
    }

    public static String getSctpVersion() {
        if (mySctpVersion == null)
            loadVersionInfo();
        return mySctpVersion;
    }

    protected static void loadVersionInfo() {
        // A missing resource or a read failure sets both values to "Not Available"; being
        // non-null, that value stops further loads.
        URL systemResource = ClassLoader.getSystemResource("com/ericsson/pps/diameter/base/impl/connection/sctp/Version.txt");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(systemResource.openStream()))) {
            myCSDKPackageVersion = reader.readLine();
            mySctpVersion = reader.readLine();
        } catch (Exception e) {
            myCSDKPackageVersion = "Not Available";
            mySctpVersion = "Not Available";
        }
    }
}
