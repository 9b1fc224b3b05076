/*
 * Empty package-private class with no members.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

class ReservedHolder {
}
