/*
 * Declares an empty abstract class, so subclasses inherit no members.
 */
package app.session;

public abstract class SessionBase {}
