// Stand-in for the Matisse media picker (com.zhihu.matisse): the thumbnail engine. The stand-in's
// grid names its files instead of drawing thumbnails, so the engine has nothing to do.
package com.zhihu.matisse.engine.impl;

/**
 * Unlike Matisse's, it implements no image engine interface.
 */
public class GlideEngine {
}
