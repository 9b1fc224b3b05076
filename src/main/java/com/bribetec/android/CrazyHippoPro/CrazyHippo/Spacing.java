package com.bribetec.android.CrazyHippoPro.CrazyHippo;

interface Spacing {
    /**
     * Because Config.gapWidth is not final, this is not a compile-time constant; it is evaluated
     * once, when Spacing is first initialised (8 by default).
     */
    int gapWidth = Config.gapWidth;
}
