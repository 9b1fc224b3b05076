package com.bribetec.android.CrazyHippoPro.CrazyHippo;

/**
 * Only the type of an unused field in cGame; it has no members.
 */
final class Widget {
}
