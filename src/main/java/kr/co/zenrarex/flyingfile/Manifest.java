/*
 * Defines the custom C2D_MESSAGE permission name as a string constant.
 */
package kr.co.zenrarex.flyingfile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "kr.co.zenrarex.flyingfile.permission.C2D_MESSAGE";
    }
}
