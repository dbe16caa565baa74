/*
 * Stand-in for the image picker library (com.lzy.imagepicker), which no registry here serves:
 * only the crop shape that the app names. The stand-in picker does not crop.
 */
package com.lzy.imagepicker.view;

public class CropImageView {
    public enum Style {
        RECTANGLE
    }
}
