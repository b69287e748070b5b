/*
 * Checks the output sizes of the two transcoder resizers on ExactSize inputs. AspectRatioResizer
 * crops the longer side to reach its ratio, and FractionResizer scales both sides to even numbers,
 * rejecting fractions out of range.
 */
package com.github.elroren.media.manager.transcoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.otaliastudios.transcoder.common.ExactSize;
import com.otaliastudios.transcoder.common.Size;

import org.junit.Test;

/** The sizes the resizers' comments state. */
public class ResizerTest {

    static void assertSize(int width, int height, Size size) {
        assertEquals(width, ((ExactSize) size).getWidth());
        assertEquals(height, ((ExactSize) size).getHeight());
    }

    @Test
    public void aspectRatioCropsTheLongerSide() {
        AspectRatioResizer square = new AspectRatioResizer(1f);
        assertSize(1080, 1080, square.getOutputSize(new ExactSize(1920, 1080)));
        assertSize(1080, 1080, square.getOutputSize(new ExactSize(1080, 1920)));
        // 640x480 already has ratio 4/3, so it passes through unchanged.
        assertSize(640, 480, new AspectRatioResizer(4f / 3).getOutputSize(new ExactSize(640, 480)));
    }

    @Test
    public void fractionScalesToEvenSides() {
        // 1290 × 0.3 = 387 and 730 × 0.3 = 219; both are odd, so each comes out one lower, at 386
        // and 218.
        assertSize(386, 218, new FractionResizer(0.3f).getOutputSize(new ExactSize(1290, 730)));
        assertSize(1290, 730, new FractionResizer(1f).getOutputSize(new ExactSize(1290, 730)));
        // Both 0 and 1.5 throw, so zero and values above 1 are rejected.
        assertThrows(IllegalArgumentException.class, () -> new FractionResizer(0f));
        assertThrows(IllegalArgumentException.class, () -> new FractionResizer(1.5f));
    }
}
