// Stand-in for the ads banner size; `g` is the size the app asks for.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize g = new AdSize();
}
