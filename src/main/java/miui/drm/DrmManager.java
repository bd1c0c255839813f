/*
 * Declares an empty public class with no fields or methods.
 */
package miui.drm;

public class DrmManager {}
