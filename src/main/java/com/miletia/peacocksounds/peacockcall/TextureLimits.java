package com.miletia.peacocksounds.peacockcall;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout records it on its
 * first draw; 2048 until then, the size every device takes.
 */
final class TextureLimits
{
    static volatile int maxWidth = 2048;
    static volatile int maxHeight = 2048;

    private TextureLimits() {
    }
}
