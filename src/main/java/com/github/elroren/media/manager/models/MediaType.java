/*
 * Source-retained IntDef that restricts annotated ints to the MediaStore image and video type
 * constants; checked only by lint, never at runtime.
 */
package com.github.elroren.media.manager.models;

import android.provider.MediaStore;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({
        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
})
public @interface MediaType {
}
