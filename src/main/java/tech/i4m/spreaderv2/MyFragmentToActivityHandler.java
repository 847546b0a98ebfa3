/*
 * Two callbacks: one takes a text message, one a tag with a fragment to open.
 */
package tech.i4m.spreaderv2;

import android.support.v4.app.Fragment;

public interface MyFragmentToActivityHandler {

    void communicate(String msg);
    void openNewFragment(String tag, Fragment fragment);
}
