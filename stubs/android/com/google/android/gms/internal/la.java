// Stand-in for an obfuscated Google Play services class that the copied ImageManager holds a field of.
package com.google.android.gms.internal;

public final class la {
}
