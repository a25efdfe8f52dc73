/*
 * Holds the action names of three app broadcasts and the key of the extra that carries their data;
 * the private constructor keeps it from being instantiated.
 */
package com.talrinia.sdk.utils;

public class Broadcasts {

    public static final String CHECK_CODE_SUCCESS = "com.talrinia.emotions.utils.CHECK_CODE_SUCCESS";
    public static final String SHOW_APP_INFO = "com.talrinia.emotions.utils.SHOW_APP_INFO";
    public static final String UPDATE_SNAPCARDS_LIST = "com.talrinia.emotions.utils.UPDATE_SNAPCARDS_LIST";

    public static final String EXTRA_DATA = "com.talrinia.emotions.utils.EXTRA_DATA";

    private Broadcasts() {
    }

}
