package com.github.elroren.media.manager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the int that ThumbnailUtils hands to Bitmap.compress as its quality, a percentage from 0 to
 * 100. SOURCE retention means only lint sees this; any int value reaches the code at run time.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface CompressFormat {
}
