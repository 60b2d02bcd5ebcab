/*
 * Holds a constant flag marking this build as the free variant.
 */
package multiple.rename.powerrenamer;

class VERSION {
    public static final boolean FREE = true;
}
