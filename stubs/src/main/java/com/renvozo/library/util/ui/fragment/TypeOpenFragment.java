/*
 * Stand-in for the maker's base library (not available): replacement written from the callers.
 */
package com.renvozo.library.util.ui.fragment;

import android.app.Fragment;

/**
 * The fragment base of the camera fragments.
 */
public class TypeOpenFragment extends Fragment {
}
