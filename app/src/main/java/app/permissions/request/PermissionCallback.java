/*
 * Lets the activity resume or abandon a permission request held back while its rationale shows.
 */
package app.permissions.request;

/**
 * A pending permission request handed to the activity when a rationale is due: proceed asks the
 * system for the permissions, cancel drops the request.
 */
public interface PermissionCallback {

    void proceed();

    void cancel();
}
