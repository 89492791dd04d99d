// Stand-in for Google Play services' client type under its obfuscated name; d() tells whether it is connected.
package com.google.android.gms.common.api;

public abstract class k {
    public abstract boolean d();
}
