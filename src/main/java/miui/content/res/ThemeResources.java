/*
 * Declares an empty public class with no fields or methods.
 */
package miui.content.res;

public class ThemeResources {}
