/*
 * Declares an empty public class named hello with no members.
 */
package com.polites.android;

public class hello{

}
