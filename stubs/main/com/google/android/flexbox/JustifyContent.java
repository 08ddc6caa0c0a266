// Stand-in for flexbox (com.google.android.flexbox), whose support-library build is not served
// here. Where FlexboxLayoutManager puts the items of a line along it.
package com.google.android.flexbox;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface JustifyContent {

    /** Items packed at the start of the line. */
    int FLEX_START = 0;
}
