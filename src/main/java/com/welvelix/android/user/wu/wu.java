/*
 * Declares an empty public class with no fields or methods.
 */
package com.welvelix.android.user.wu;

public class wu {
}
