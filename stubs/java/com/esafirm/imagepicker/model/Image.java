// Stand-in for the esafirm image picker library (com.esafirm.imagepicker), which the registry does
// not serve: only the members this app calls.
package com.esafirm.imagepicker.model;

/**
 * A picked image, known by its file path.
 */
public class Image {
    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
