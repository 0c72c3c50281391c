/*
 * Stand-in for the ad library's AdRequest, which is not served here: a plain request object.
 */
package com.google.android.gms.ads;

public final class AdRequest {}
