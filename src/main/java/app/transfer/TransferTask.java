/*
 * Declares an empty public class with no fields or methods.
 */
package app.transfer;

public class TransferTask {}
