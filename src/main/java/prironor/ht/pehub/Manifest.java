/*
 * Holds permission names as string constants in a nested permission class, so code can refer to
 * them by field.
 */
package prironor.ht.pehub;

public final class Manifest {

    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
    public static final String INSTALL_PACKAGES = "android.permission.INSTALL_PACKAGES";
}
}
