/*
 * Empty subclass giving video screens their own FilterModel type.
 */
package com.renvozo.camera.mediaRecorder.filter;

import com.renvozo.camera.filter.FilterModel;

public class FilterVideoModel  extends FilterModel {
}
