/*
 * Adds nothing to CameraModel and behaves the same as its parent.
 */
package com.renvozo.camera.filter;

import com.renvozo.camera.model.CameraModel;

public class FilterModel extends CameraModel {

}
