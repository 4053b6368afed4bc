package com.miritec.android.ui;

/**
 * Holds the answer of a background check for the screen that started it; null until it arrives.
 */
public class ResultHolder {
    public volatile Boolean result;
}
