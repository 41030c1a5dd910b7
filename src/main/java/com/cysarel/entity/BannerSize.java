/*
 * Banner sizes: two fixed width-by-height sizes and one smart size.
 */
package com.cysarel.entity;

public enum BannerSize {
    BANNER_320x50, BANNER_728x90, SMART_BANNER
}
