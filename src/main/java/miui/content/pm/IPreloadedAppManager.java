/*
 * Declares an empty public interface with no methods or constants.
 */
package miui.content.pm;

public interface IPreloadedAppManager {}
