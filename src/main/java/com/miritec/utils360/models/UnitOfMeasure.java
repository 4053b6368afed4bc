/*
 * The two measurement systems that UnitUtils chooses between by the device's country.
 */
package com.miritec.utils360.models;

public enum UnitOfMeasure {
    METRIC, IMPERIAL
}
