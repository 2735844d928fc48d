/*
 * Callback contract for asynchronous work, with untyped result and error payloads.
 */
package it.priritor.cregrest.Services;

public interface OnTaskCompleted {
    void onTaskCompleted(Object result);
    void onTaskError(Object error);
    void onTaskStarted();
}
