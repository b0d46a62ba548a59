/*
 * Plain stand-in for the maker's real-time filter renderer (not rebuilt): see README.
 */
package com.renvozo.realtime.util;

import android.content.Context;

import com.renvozo.realtime.param.EffectParam;

import java.util.ArrayList;
import java.util.List;

public class MTFilterControl {

    /**
     * The filter list the engine takes: one entry for the asked effect.
     */
    public static List<EffectParam> getFiltersByParam(Context context, EffectParam param) {
        List<EffectParam> filters = new ArrayList<EffectParam>();
        filters.add(param);
        return filters;
    }
}
