/*
 * Keeps a list choice as an int in shared preferences while the list logic still works with
 * strings, converting on each write and read; the summary shows the selected entry's label instead
 * of its raw value.
 */
package com.albelor.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import java.util.Objects;

/**
 * IntListPreference is a simple ListPreference which stores an
 * integer only.
 */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntListPreference(Context context){
        super(context);
    }

    /**
     * null stores nothing and returns false; a value that is not a decimal integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    protected boolean persistString(String value) {
        if (value == null) {
            return false;
        }

        int intVal = Integer.parseInt(value);
        return persistInt(intVal);
    }

    /**
     * Checking the key first lets an unset preference fall back to the caller's default rather
     * than reading back "0".
     */
    protected String getPersistedString(String defaultReturnValue) {
        if (!Objects.requireNonNull(getSharedPreferences()).contains(getKey())) {
            return defaultReturnValue;
        }

        int defaultValue = 0;
        int intVal = getPersistedInt(defaultValue);

        return String.valueOf(intVal);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        setSummary(value);
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The passed summary is ignored; the current entry's label is shown, so setValue's
        // argument only triggers the refresh.
        super.setSummary(getEntry());
    }

}
