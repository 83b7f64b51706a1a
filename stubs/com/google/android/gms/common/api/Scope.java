/*
 * Stand-in for Google Play services' access scope, which is not served here. It only names a scope.
 */
package com.google.android.gms.common.api;

public final class Scope {
}
