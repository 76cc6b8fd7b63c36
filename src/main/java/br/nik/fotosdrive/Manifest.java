/*
 * Holds a custom permission name as a string constant in a nested class.
 */
package br.nik.fotosdrive;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION
                = "br.nik.fotosdrive.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
