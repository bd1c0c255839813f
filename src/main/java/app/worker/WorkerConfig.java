/*
 * Declares an empty public class with no fields or methods.
 */
package app.worker;

public class WorkerConfig {}
