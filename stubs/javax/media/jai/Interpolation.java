/*
 * Stand-in for the JAI class of the same name (the library is not available from a registry).
 * Carries the Java2D interpolation used by the "scale" operation.
 */
package javax.media.jai;

import java.awt.RenderingHints;

public class Interpolation {

	public static final int INTERP_BICUBIC = 2;

	private final Object renderingHint;

	private Interpolation(Object renderingHint) {
		this.renderingHint = renderingHint;
	}

	public static Interpolation getInstance(int type) {
		// Only the bicubic code is accepted in this stub; JAI also gives instances for its
		// nearest, bilinear and second bicubic codes.
		if (type != INTERP_BICUBIC) {
			throw new IllegalArgumentException("interpolation " + type);
		}
		return new Interpolation(RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	Object getRenderingHint() {
		return renderingHint;
	}
}
