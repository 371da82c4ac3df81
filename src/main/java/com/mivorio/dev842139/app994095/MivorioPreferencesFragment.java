package com.mivorio.dev842139.app994095;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * a() is overridden with an empty body, so nothing runs here.
     */
    @Override
    public final void a() {
    }

}
