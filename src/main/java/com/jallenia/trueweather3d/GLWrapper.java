package com.jallenia.trueweather3d;

import javax.microedition.khronos.opengles.GL;

/**
 * Lets callers substitute a wrapping GL object for the raw one.
 */
interface GLWrapper {
    /**
     * Wraps a gl interface in another gl interface.
     * @param gl a GL interface that is to be wrapped.
     * @return either the input argument or another GL object that wraps the input argument.
     */
    GL wrap(GL gl);
}
