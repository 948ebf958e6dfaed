/*
 * Declares an empty public class with no fields or methods.
 */
package com.welvelix.android.user.img;

public class aaa {

}
