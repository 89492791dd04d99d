/*
 * A final class with no methods that only holds fields: two static, the rest per-instance,
 * including three raw maps.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.la;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {
   static final Object a = new Object();
   /**
    * Static and raw, so all instances share one unchecked set.
    */
   static HashSet b = new HashSet<>();
   Context c;
   Handler d;
   ExecutorService e;
   la g;
   b_2 f;
   Map h;
   Map i;
   Map j;
}
