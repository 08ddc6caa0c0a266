// Stand-in for flexbox (com.google.android.flexbox), whose support-library build is not served
// here. The direction FlexboxLayoutManager lays its items in.
package com.google.android.flexbox;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface FlexDirection {

    /** Left to right, lines from top to bottom. */
    int ROW = 0;
}
