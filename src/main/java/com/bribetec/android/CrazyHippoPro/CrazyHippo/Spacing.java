package com.bribetec.android.CrazyHippoPro.CrazyHippo;

interface Spacing {
    /**
     * Because Config.valueB is not final, this is not a compile-time constant; it is evaluated
     * once, when Spacing is first initialised. The +1 and -1 cancel, so it equals valueB (8 by
     * default).
     */
    int gapWidth = (Config.valueB + 1) - 1;
}
