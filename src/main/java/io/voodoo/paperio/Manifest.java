/*
 * Holds one permission name as a constant, grouped in a nested class.
 */
package io.voodoo.paperio;

final public class Manifest {

    public static final class permission {

        /**
         * The value begins with this file's package name, io.voodoo.paperio.
         */
        public static final String C2D_MESSAGE = "io.voodoo.paperio.permission.C2D_MESSAGE";

    }
}
