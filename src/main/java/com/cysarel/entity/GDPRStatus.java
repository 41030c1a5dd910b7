/*
 * Consent states: personalized, non-personalized, or not known.
 */
package com.cysarel.entity;

public enum GDPRStatus {
    PERSONALIZED, NON_PERSONALIZED, UNKNOWN
}
