/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package org.milara.equals.equationscalc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.milara.equals.permission.C2D_MESSAGE";
    }
}
