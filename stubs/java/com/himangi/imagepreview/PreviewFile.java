// Stand-in for the himangi image preview library (com.himangi.imagepreview), which the registry
// does not serve: only the members this app calls.
package com.himangi.imagepreview;

import java.io.Serializable;

/**
 * One image of the preview: its URL and a description shown under it.
 */
public class PreviewFile implements Serializable {
    private final String imageURL;
    private final String imageDescription;

    public PreviewFile(String imageURL, String imageDescription) {
        this.imageURL = imageURL;
        this.imageDescription = imageDescription;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getImageDescription() {
        return imageDescription;
    }
}
