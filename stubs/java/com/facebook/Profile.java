// Stand-in of the Facebook SDK (sign-in): plain replacement so the SDK's code runs without it.
package com.facebook;

/** The signed-in user's public profile, as ProfileTracker names it. */
public class Profile {
}
