/*
 * The ad formats that the server's "ad_type" must name exactly, in upper case.
 */
package com.cysarel.entity;

public enum AdType {
    BANNER, INTERSTITIAL, NATIVE, NATIVE_EXPRESS
}
