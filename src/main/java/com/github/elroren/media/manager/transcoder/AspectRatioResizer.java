/*
 * Shrinks a video frame size to a target width-to-height ratio by trimming only the side that is
 * too long, so the result is the largest frame of that ratio that fits inside the input.
 */
package com.github.elroren.media.manager.transcoder;

import com.otaliastudios.transcoder.common.ExactSize;
import com.otaliastudios.transcoder.common.Size;
import com.otaliastudios.transcoder.resize.Resizer;

public class AspectRatioResizer implements Resizer {

    private final float aspectRatio;

    public AspectRatioResizer(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    @Override
    public Size getOutputSize(Size input) {
        // Only ExactSize carries a known width and height, so any other Size is rejected before
        // the ratio can be computed.
        if (!(input instanceof ExactSize)) {
            throw new RuntimeException("InputSize parameter must be ExactSize");
        }
        ExactSize inputExactSize = (ExactSize) input;
        float currentAspectRatio = (float) inputExactSize.getWidth() / inputExactSize.getHeight();
        // For example, 1920x1080 with a target of 1.0 gives a current ratio of about 1.78, so the
        // width becomes round(1080 * 1.0) = 1080, giving 1080x1080. 1080x1920 instead takes the
        // next branch and becomes 1080x1080 as well.
        if (currentAspectRatio > aspectRatio) {
            // reduce width
            return new ExactSize(Math.round(inputExactSize.getHeight() * aspectRatio),inputExactSize.getHeight());
        } else if (currentAspectRatio < aspectRatio) {
            // reduce height
            return new ExactSize(inputExactSize.getWidth(),Math.round(inputExactSize.getWidth() / aspectRatio));
        } else {
            return inputExactSize;
        }
    }
}
