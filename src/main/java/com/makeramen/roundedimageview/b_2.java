package com.makeramen.roundedimageview;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source retention only, so these constants leave no annotation at runtime.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface b_2 {
    int w0 = 0;
    int x0 = 1;
    int y0 = 2;
    int z0 = 3;
}
