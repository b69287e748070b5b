/*
 * Scales a video frame size down by a fixed fraction and rounds each side to an even number of
 * pixels, rejecting any input size that is not exact.
 */
package com.github.elroren.media.manager.transcoder;

import com.otaliastudios.transcoder.common.ExactSize;
import com.otaliastudios.transcoder.common.Size;
import com.otaliastudios.transcoder.resize.Resizer;

public class FractionResizer implements Resizer {

    private final float fraction;

    public FractionResizer(float fraction) {
        // A value of 1 keeps the size, apart from the even rounding below. Zero or negative values
        // would give empty or negative sizes.
        if (fraction <= 0 || fraction > 1)
            throw new IllegalArgumentException("Fraction must be > 0 and <= 1");
        this.fraction = fraction;
    }

    @Override
    public Size getOutputSize(Size input) {
        if (!(input instanceof ExactSize)) {
            throw new RuntimeException("InputSize parameter must be ExactSize");
        }

        ExactSize inputExactSize = (ExactSize) input;

        int width, height;
        width = Math.round(fraction*inputExactSize.getWidth());
        height = Math.round(fraction*inputExactSize.getHeight());

        // Make sure dimensions are even
        if (width % 2 != 0) width--;
        // For example, a fraction of 0.5 on 1281x721 rounds to 641x361, and dropping one from each
        // odd side gives 640x360.
        if (height % 2 != 0) height--;

        return new ExactSize(width, height);
    }

}
