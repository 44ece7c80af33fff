/*
 * Tells whether the app runs as a debug build, by either of two independent checks. One masks the
 * debuggable flag from ApplicationInfo. The other tests whether the package is signed with the
 * standard Android debug certificate.
 */
package kr.co.zenrarex.flyingfile.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class DebugUtil {

    public static final int BUILDMODE_PRODUCT_MODE = 0;
    public static final int BUILDMODE_DEVELOPMENT_MODE = 2;

    private static DebugUtil instance;

    public static DebugUtil getInstance(){
        if(instance == null) instance = new DebugUtil();

        return instance;
    }

    /**
     * Masking flags with FLAG_DEBUGGABLE, whose value is 2, yields either 0 or 2. These match
     * BUILDMODE_PRODUCT_MODE and BUILDMODE_DEVELOPMENT_MODE.
     */
    public int getBuildMode(ApplicationInfo appInfo) {
        return appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE;
    }

    public boolean isDebug(Context context){
        // This is the subject name of the debug keystore that the Android SDK generates. A
        // certificate subject equal to it marks a debug-signed build.
        X500Principal DEBUG_DN = new X500Principal("C=US, O=Android, CN=Android Debug");

        try
        {
            // only the first signing certificate is checked
            Signature signature = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES).signatures[0];

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
            X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
            return cert.getSubjectX500Principal().equals(DEBUG_DN);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // An unknown package name, like an unparsable certificate below, is reported as not
            // debug.
            return false;
        }
        catch (CertificateException e)
        {
            return false;
        }
    }
}
