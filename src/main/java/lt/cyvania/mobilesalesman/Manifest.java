/*
 * Declares the app's custom permission names as string constants, each prefixed with the
 * application package name.
 */
package lt.cyvania.mobilesalesman;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "lt.cyvania.mobilesalesman.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE = "lt.cyvania.mobilesalesman.permission.MAPS_RECEIVE";
    }
}
