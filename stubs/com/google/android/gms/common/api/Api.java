/*
 * Stand-in for Google Play services' API token, which is not served here. It only names an API.
 */
package com.google.android.gms.common.api;

public final class Api {
}
